package selvoza.core.graphics;

import selvoza.annotation.SelvozaClass;
import selvoza.annotation.SelvozaInternalMember;

import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;
import processing.opengl.PJOGL;

/**
 * Sketch window that starts itself from the constructor and passes processing's draw loop on to
 * Selvoza.
 */
@SelvozaClass
@SelvozaInternalMember
class JApp extends PApplet implements JColor {

	// CONSTRUCTORS
	
	public JApp(Runnable setup) {
		// Width and height of -1 select full screen in init().
		this(-1, -1, P2D, setup);
	}
	
	public JApp(final String renderer, Runnable setup) {
		this(-1, -1, renderer, setup);
	}
	

	public JApp(int width, int height, Runnable setup) {
		this(width, height, P2D, setup);
	}
	
	public JApp(int width, int height, String renderer, Runnable setup) {
		init(width, height, renderer, setup);
	}
	
	private String renderer = P2D;
	/**
	 * Static, so a second JApp overwrites the size of the first.
	 */
	private static int w, h;
	private boolean fullScreen = false;
	private boolean pixelArt = false;
	private Runnable onSetup = null;
	
	private final void init(int winWidth, int winHeight,
			String renderer, Runnable setup) {
		// Selvoza.parent is set before runSketch so the engine can reach this applet during settings
		// and setup.
		Selvoza.parent = this;
		
		// Must run inside the constructor chain, since it reads the caller from the stack.
		callerClassName = internalGetCallerClassName();
		
		w = winWidth;
		h = winHeight;
		onSetup = setup;
		
		// Only both -1 means full screen; a single -1 is passed to size() unchanged.
		if (w == -1 && h == -1) {
			fullScreen = true;
		}

		this.renderer = renderer;

		// Starts the sketch at once, so every field settings() reads must be set before this line.
		runSketch();
	}

	
	
	// PUBLIC METHODS
	
	public final JApp pixelArt() {
		pixelArt = true;
		
		// OpenGL only
		if (g != null && g.isGL()) {
			((PGraphicsOpenGL)g).textureSampling(3);
		}
		
		return this;
	}
	
	@Override
	public final void settings() {
		// Full screen on display 1 with the chosen renderer.
		if (!fullScreen)
			size(w, h, renderer);
		else fullScreen(renderer, 1);

		// With the OpenGL renderers the icon has to be set here, before the surface exists.
		if ((renderer.equals(P2D) || renderer.equals(P3D))
			&& Selvoza.getIconFilename() != null) {
			// Impostazione icona: in setup non va con OpenGL
			PJOGL.setIcon(new String[]{Selvoza.getIconFilename()});
		}
	}

	@Override
	public void setup() {
		// Impostazione icona: in setup non va con OpenGL
		if (!renderer.equals(P2D) && !renderer.equals(P3D) && Selvoza.getIconFilename() != null) {
			getSurface().setIcon(loadImage(Selvoza.getIconFilename()));
		}
		
		// Impostazione TITLE
		getSurface().setTitle(Selvoza.getTitle());
		
		// Sets a renderer hint on 2D canvases before any drawing.
		if (g.is2D()) g.hint(DISABLE_TEXTURE_MIPMAPS);
		// Runs here because g is not created until setup, so an earlier pixelArt() call cannot reach
		// the OpenGL sampling.
		pixelArt();
		
		Selvoza.start(this);
		
		// Selvoza.start must come first; the user setup runs last so it can override these
		// defaults.
		Selvoza.setBlackFrame(true);

		background(0);
		
		// setup richiesto dall'utente e passato per costruzione
		if (onSetup != null) onSetup.run();
	}
	
	
	/**
	 * Clearing ESC keeps processing from closing the window on that key.
	 */
	@Override
	public void keyPressed() {
		// Impedremo la chiusura automatica del programma sul click di ESCAPE
		// (cioè il comportamento automatico di chiusura del programma da tastiera)
		if (key == ESC) key = 0;
	}
	

	@Override
	public final void draw() {
		// Questo attiva il passaggio di comandi 
		// di draw() dall'architettura interna
		// di processing a quella di SELVOZA.
		
		// Clears to opaque black every frame before the engine draws.
		background(-16777216);

		Selvoza.draw();
	}
	
	
	
	
	private String callerClassName;
	public final String getCallerCalssName() {
		return callerClassName;
	}
	
	/*
	 * Metodo che ritorna il nome della classe che ha
	 * chiamato il costruttore JApp.
	 */
	private final String internalGetCallerClassName() {
		String result = null;
		try {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// The first frame past getStackTrace outside JApp and Selvoza is the caller, whichever
			// constructor or start method it went through. Any failure leaves the result null.
			int index = 1;
			while (stackTraceElements[index].getClassName().equals(JApp.class.getName())
					|| stackTraceElements[index].getClassName().equals(Selvoza.class.getName()))
				index++;
			result = stackTraceElements[index].getClassName();
		} catch(Exception e) {}
		
		// Keeps only the simple name after the last '.' or '$', e.g. "a.b.Outer$Inner" becomes
		// "Inner".
		if (result != null && (result.contains(".") || result.contains("$"))) {
			int initIndex = Math.max(result.lastIndexOf("."), result.lastIndexOf("$"));
			result = result.substring(initIndex + 1);
		}
		
		return result;
	}
	
	
	
}

package selvoza.core.graphics;

import selvoza.annotation.SelvozaClass;
import selvoza.annotation.SelvozaInternalMember;

import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;
import processing.opengl.PJOGL;

@SelvozaClass
@SelvozaInternalMember
class JApp extends PApplet implements JColor{

  public JApp(Runnable setup) {
    // Width and height of -1 mean full screen; see init.
    this(-1, -1, "processing.opengl.PGraphics2D", setup);
  }

  public JApp(String renderer,  Runnable setup) {
    this(-1, -1, renderer, setup);
  }

  public JApp(int width, int height, Runnable setup) {
    this(width, height, "processing.opengl.PGraphics2D", setup);
  }

  public JApp(int width, int height, String renderer, Runnable setup) {
    init(width, height, renderer, setup);
  }

  private String renderer = "processing.opengl.PGraphics2D";
  
  private static int w;
  private static int h;

  private boolean fullScreen = false;

  private boolean pixelArt = false;
  
  private Runnable onSetup = null;
  
  private String callerClassName;

  private final void init(int winWidth, int winHeight, String renderer, Runnable setup) {
    // Selvoza.parent is set before runSketch so the engine can reach this applet during settings
    // and setup.
    Selvoza.parent = this;
    this.callerClassName = internalGetCallerClassName();
    JApp.w = winWidth;
    JApp.h = winHeight;
    this.onSetup = setup;

    // Full screen applies only when both sizes are -1; one -1 alone is passed to size() unchanged.
    if (w == -1 && h == -1) {
      fullScreen = true;
    }

    this.renderer = renderer;

    // Starts Processing, which calls settings() and then setup() on this instance.
    runSketch();
  }
  
  public final JApp pixelArt() {
    this.pixelArt = true;
    if (this.g != null && this.g.isGL()) {
      ((PGraphicsOpenGL) this.g).textureSampling(3);
    }
    return this;
  }

  @Override
  public final void settings() {

    if (!fullScreen) {
      size(w, h, renderer);
    } else {
      fullScreen(renderer, 1);
    }

    // OpenGL renderers need the icon set through PJOGL during settings; other renderers set it on
    // the surface in setup.
    if ((renderer.equals("processing.opengl.PGraphics2D") || renderer.equals("processing.opengl.PGraphics3D")) && Selvoza.getIconFilename() != null) {
      PJOGL.setIcon(Selvoza.getIconFilename());
    }

  }

  @Override
  public void setup() {
    if (!renderer.equals("processing.opengl.PGraphics2D") && !renderer.equals("processing.opengl.PGraphics3D") && Selvoza.getIconFilename() != null) {
      getSurface().setIcon(loadImage(Selvoza.getIconFilename()));
    }
    getSurface().setTitle(Selvoza.getTitle());
    
    if(g.is2D()){
      g.hint(8);
    }    
    
    // Runs here because g is not created until setup, so an earlier pixelArt() call cannot reach
    // the OpenGL sampling.
    pixelArt();
    
    // The user callback runs last, after the engine has started and the first frame is cleared.
    Selvoza.start(this);
    Selvoza.setBlackFrame(true);
    background(0);
    if(onSetup != null){
      onSetup.run();
    }
  }

  @Override
  public void keyPressed() {
    // keep ESC from closing the sketch
    if(key == ESC) key = 0;
  }  
  
  @Override
  public final void draw() {
    // Clears to opaque black every frame before the engine draws.
    background(0xFF000000);
    Selvoza.draw();
  }

  public final String getCallerCalssName() {
    return callerClassName;
  }

  private final String internalGetCallerClassName() {
    String result = null;

    try {
      StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

      // Index 5 depends on the exact constructor chain down to this method; a different call path
      // picks the wrong frame, and a short stack leaves the result null.
      result = stackTraceElements[5].getClassName();
    }
    catch (Exception e) {

    }

    // Keeps only the simple name, for example "a.b.Game$Inner" becomes "Inner".
    if (result != null && (result.contains(".") || result.contains("$"))) {
      int initIndex = max(result.lastIndexOf("."), result.lastIndexOf("$"));

      result = result.substring(initIndex+1);
    }

    return result;
  }
}

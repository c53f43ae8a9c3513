package selvoza.core.graphics;

import selvoza.annotation.SelvozaClass;
import selvoza.compiler.JCaller;
import selvoza.core.locale.JLocale;
import selvoza.core.time.JTimedEvent;
import selvoza.core.variable.JVar;
import selvoza.exception.SelvozaException;
import selvoza.jlab.loader.GameLoader;
import selvoza.performance.JPerformance;
import selvoza.subtitles.SubtitlesRenderer;
import selvoza.util.OSUtils;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.data.XML;
import processing.opengl.PGraphicsOpenGL;
import processing.opengl.PJOGL;

/**
 * Selvoza Engine : 
 * <code>Selvoza</code> is a 2D game engine in Java, 
 * based on processing.
 *
 * @see selvoza.core.graphics.JRoom
 * @see selvoza.core.graphics.JObj
 */
@SelvozaClass
public final class Selvoza extends JVar implements JColor
{
	
	/**
	 * Selvoza version.
	 */
	public static final String VERSION = "0.16.0alpha";
	
	/**
	 * User name.
	 */
	private static final String AUTHOR = "Jane Doe";
	
	
	/**
	 * Default room used by the application.
	 */
	static JRoom defaultRoom;
	
	/**
	 * Default object used by the application.
	 */
	static JObj defaultObj;
	
	/**
	 * PApplet containing all the code.
	 */
	static PApplet parent;
	
	/**
	 * Generic variable allocate statically.
	 * If you need to use a static variable use this one.
	 */
	public static JVar jvar = new JVar();
	
	/**
	 * Actual room which is rendering, null when created.
	 */
	static JRoom currentRoom;
	
	/**
	 * If the application has been started, false when created, 
	 * reset to false by stop().
	 */
	static boolean isStarted;
	
	private static Consumer<PGraphics> renderingFilter;
	
	
	/**
	 * Window title.
	 */
	private static String title;
	
	/**
	 * Default title.
	 */
	private static final String DEFAULT_TITLE = "selvoza_application";
	
	/**
	 * The filename of the window icon.
	 */
	private static String iconFilename = null;
	
	private static PGraphics canvas;
	
	/**
	 * Whether the black frame is drawn.
	 */
	private static boolean hasBlackFrame = false;
	
	private static JPerformance performance;
	
	/**
	 * Creator credit.
	 */
	final static String CREATOR = "Copyright (c) 2017-2018, Jane Doe A.K.A. Example Dev";
	
	private static GameLoader loader;
	
	private static boolean isDebug;
	
	/**
	 * Off-screen canvas used when a custom resolution is set.
	 */
	private static PGraphics renderingCanvas;
	
	private static boolean showSubtitiles = false;
	
	private static JRoom subtitlesRoom;
	
	private static SubtitlesRenderer subtitlesRenderer;
	
	
	/**
	 * Printed once when the class is first loaded.
	 */
	static
	{
		PApplet.println("|---- Using Selvoza Engine " + Selvoza.VERSION + " ----|");
	}
	
	
	/**
	 * Constructs a new <code>Selvoza</code>.
	 * 
	 * @param parent the PApplet calling this method
	 */
	private Selvoza (PApplet parent)
	{
		start(parent);
	}
	
	
	/**
	 * Constructs a new <code>Selvoza</code>.
	 * For Selvoza's use only.
	 */
	private Selvoza ()
	{
		   // For Selvoza's use only
	}
	
	
	/**
	 * Sets the title of the Application, by default is the name of the 
	 * main class of the project. Can be called only once.
	 * 
	 * @param title title for replace the default window name
	 */
	public static final void setTitle (String title)
	{
		// Only the first non-null title is fixed; passing null leaves the title unset so it can be
		// set again.
		if (Selvoza.title != null)
			exception("The app is already titled:" + Selvoza.title +
					         "\n.Cannot assign a new title to the application." +
					         " Selvoza.setTitle() can be called only once");
		
		Selvoza.title = title;
	}
	
	
	/**
	 * Gets the title of the application, by default is the name of the main
	 * class of the project in lowercase
	 * 
	 * @return title				The title of the application
	 */
	public static final String getTitle ()
	{
		if (title != null)
			return title;
		
		return generateTitleFromProject();
	}
	
	
	/**
	 * Generates the application's title using the parent.
	 * 
	 * @return title				The title of the application
	 */
	private static final String generateTitleFromProject ()
	{
		// With no parent yet there is no main class to name the app, so the title is null.
		if (parent == null)
			return null;
		
		String mainClass;
		
		if (parent instanceof JApp)
			mainClass = ((JApp) parent).getCallerCalssName();
			
		else
			mainClass = parent.getClass().getName();
		
		// The class name is lowercased in full, package included, e.g. "my.Game" becomes
		// "my.game".
		if (mainClass != null)
			return mainClass.toLowerCase();
		
		return DEFAULT_TITLE;
	}
	
	
	/**
	 * Sets the app icon.
	 * If the parent is already set, the icon is applied immediately,
	 * through PJOGL for OpenGL renderers or through the surface otherwise.
	 * 
	 * @param iconFilename icon
	 */
	public static final void setIconFilename (String iconFilename)
	{
		Selvoza.iconFilename = iconFilename;
		
		if (parent != null && iconFilename != null)
		{
			// OpenGL renderers take the icon through PJOGL; other renderers take an image on the
			// surface. Without a parent the name is only stored.
			if (parent.sketchRenderer().equals("processing.opengl.PGraphics2D")
					    || parent.sketchRenderer().equals("processing.opengl.PGraphics3D"))
				PJOGL.setIcon(new String[]
				{ iconFilename });
			
			else if (parent.getSurface() != null)
				parent.getSurface().setIcon(parent.loadImage(iconFilename));
		}
	}
	
	
	/**
	 * Gets the filename for the app icon
	 * 
	 * @return relative icon filename
	 */
	public static final String getIconFilename ()
	{
		return iconFilename;
	}
	
	
	/**
	 * Static method to start a game given a parent applet, 
	 * initializing the default room and object.
	 * If no room is current yet, the default room becomes the current one.
	 * 
	 * @param parentSketch the applet hosting and rendering the game
	 * @return The Default Room
	 */
	public static synchronized JRoom start (PApplet parentSketch)
	{
		// exception() always throws, so a second start without stop() leaves the running session
		// untouched.
		if (isStarted)
			exception(
					
					"Selvoza has already been started. To start a new Session o Selvoza with a new PApplet first use Selvoza.stop().");
			
		isStarted = true;
		parent = parentSketch;
		// A fresh subtitles renderer is created on every start.
		subtitlesRenderer = new SubtitlesRenderer();
		
		// Defaults are built before the black frame flag and current room are set, since the
		// current room falls back to defaultRoom.
		initDefaults();
		setBlackFrame(true);
		// A room chosen before start is kept; only an empty slot is filled with the default room.
		if (currentRoom == null)
			currentRoom = defaultRoom;
			
		return defaultRoom;
	}
	
	
	/**
	 * Stops the Selvoza's instance to be run again with a different applet.
	 */
	public static synchronized void stop ()
	{
		isStarted = false;
		parent = null;
		currentRoom = null;
		
		if (defaultRoom != null)
			defaultRoom = null;
		// The default object lives in the default room, so the next start makes a new one.
		defaultObj = null;
			
	}
	
	
	/**
	 * To start a new Room in your game.
	 * 
	 * @param firstRoom The room to be starting with
	 * @return the first room in touch
	 * 
	 * @deprecated to change a room use Selvoza.changeRoom(JRoom newRoom), 
	 * see also Selvoza.getCurrentRoom()
	 */
	@Deprecated
	public static final synchronized JRoom startRoom (JRoom firstRoom)
	{
		return changeRoom(firstRoom);
	}
	
	
	/**
	 * Changes the current room with the passed one.
	 * 
	 * @param nextRoom the room to be set as the current one
	 * 
	 * @return the actual room in touch
	 */
	public static final JRoom changeRoom (JRoom nextRoom)
	{
		// A null room is rejected and the current room stays as it was.
		if (nextRoom != null)
			currentRoom = nextRoom;
			
		else
			exception("Errore nella changeRoom(), nextRoom non puo' essere null");
			
		return currentRoom;
	}
	
	
	/**
	 * To change the currentRoom with an already defined room.
	 * 
	 * @param roomID the ID of the room to show
	 * @deprecated not use room ID!
	 */
	@Deprecated
	public static final void changeRoom (String roomID)
	{
		changeRoom(getRoom(roomID));
	}
	
	
	/**
	 * To get the total amount of rooms defined in your game.
	 * 
	 * @return always 0
	 * @deprecated no longer supported
	 */
	@Deprecated
	public static final int getRoomCount ()
	{
		return 0;
	}
	
	
	/**
	 * Gets the current used room.
	 * 
	 * @return the current room
	 */
	public static JRoom getCurrentRoom ()
	{
		return currentRoom;
	}
	
	
	/**
	 * To set an Icon to your Application.
	 * 
	 * @param iconPath
	 */
	public static final void setIcon (String iconPath)
	{
		if (getParent() == null)
			exception("Selvoza non started, try to add Selvoza.start(this) in your " + "setup method");
			
		if (getParent().g.isGL())
			PJOGL.setIcon(new String[]
			{ iconPath });
			
		else
			getParent().getSurface().setIcon(getParent().loadImage(iconPath));
		
	}
	
	
	/**
	 * Init all default objects.
	 */
	private static final void initDefaults ()
	{
		initTestRoom(parent);
		
		initDefaultObj();
	}
	
	
	/**
	 * Init default object.
	 * 
	 * @return default object
	 */
	private static final JObj initDefaultObj ()
	{
		// The default object is created once, then killed at once, so it exists without taking
		// part in the game.
		if (defaultObj == null)
		{
			defaultObj = new JObj(2F, 2F, getTestRoom());
			defaultObj.kill();
		}
		
		return defaultObj;
	}
	
	
	/**
	 * Init default room for the parent PApplet.
	 * 
	 * @param parent
	 * @return default room
	 */
	
	static final JRoom initTestRoom (PApplet parent)
	{
		if (defaultRoom == null)
		{
			// JTestRoom.instance assigns defaultRoom.
			JTestRoom.instance(parent);
			defaultRoom.set("defaultRoom");
		}
		
		return defaultRoom;
	}
	
	
	/**
	 * Gets default JRoom.
	 * 
	 * @return default JRoom
	 */
	public static final JRoom getTestRoom ()
	{
		return defaultRoom;
	}
	
	
	/**
	 * Gets the default JRoom.
	 * 
	 * @return the JRoom warehouse
	 */
	public static final JRoom getWarehouse ()
	{
		return defaultRoom;
	}
	
	
	/**
	 * To get the total amount of rooms n your game.
	 * The default room is not calculated in the conuter.
	 * 
	 * @return the amount of rooms n your game
	 * @deprecated
	 */
	@Deprecated
	public static final int getNumberOfRooms ()
	{
		// The count from JRoom includes the default room, which is excluded here; e.g. 4 rooms
		// give 3.
		return JRoom.getNumberOfRooms() - 1;
	}
	
	
	/**
	 * Closes all instances in the default room
	 * 
	 * @deprecated use    Selvoza.getTestRoom().close();
	 */
	@Deprecated
	public static final void close ()
	{
		if (defaultRoom != null)
			defaultRoom.close();
			
		else
			warning("No room found, try to declare one or write: Selvoza.start(this);  in your setup method");
			
	}
	
	
	/**
	 * Closes only visible instances in the default room
	 * 
	 * @deprecated use    Selvoza.getTestRoom().closeVisible();
	 */
	@Deprecated
	public static final void closeVisible ()
	{
		if (defaultRoom != null)
			defaultRoom.closeVisible();
			
		else
			warning("No room found, try to declare one or write: Selvoza.start(this);  in your setup method");
			
	}
	
	
	/**
	 * Sets the gravity for the physics engine.
	 * 
	 * @param gravity
	 * @deprecated use    Selvoza.getTestRoom().setGravity(float gravity);
	 */
	@Deprecated
	public static final void setGravity (float gravity)
	{
		getTestRoom().setGravity(gravity);
	}
	
	
	/**
	 * It's possibile disable the record of mouse event.
	 * 
	 * @param mouseInteraction
	 * 
	 * @deprecated use    Selvoza.getTestRoom().setMouseInteraction(mouseInteraction);
	 */
	@Deprecated
	public static final void setMouseInteraction (boolean mouseInteraction)
	{
		defaultRoom.setMouseInteraction(mouseInteraction);
	}
	
	
	/**
	 * Gets Obj at passed mouse position.
	 * 
	 * @param x
	 * @param y
	 * @return the returned Obj
	 * @deprecated use  Selvoza.getTestRoom().getObjAt(x, y);
	 */
	@Deprecated
	public static final JObj getObjAt (float x, float y)
	{
		return defaultRoom.getObjAt(x, y);
	}
	
	
	/**
	 * Gets Obj at the actual mouse position.
	 * 
	 * @return the returned Obj
	 * @deprecated use Selvoza.getTestRoom().getUnderMouse()
	 */
	@Deprecated
	public static final JObj getUnderMouse ()
	{
		return defaultRoom.getUnderMouse();
	}
	
	
	@Deprecated
	public static final void shakeCamera (float seconds)
	{
		defaultRoom.camera.shake(seconds);
	}
	
	
	/**
	 * Shakes the current JRoom
	 * 
	 * @param seconds
	 * @deprecated use Selvoza.getCamera().shake(seconds);
	 */
	@Deprecated
	public static final void shake (float seconds)
	{
		getCurrentRoom().shake(seconds);
	}
	
	
	/**
	 * Gets JCamera of the current JRoom
	 * 
	 * @return the camera of the current JRoom
	 * @deprecated use getCurrentRoom().getCamera()
	 */
	@Deprecated
	public static final JCamera getCamera ()
	{
		return getCurrentRoom().getCamera();
	}
	
	
	/**
	 * Gets JMouse instance of the default JRoom
	 * 
	 * @return the mouse of the default room
	 * 
	 * @deprecated use getTestRoom().getMouse();
	 */
	@Deprecated
	public static final JMouse getMouse ()
	{
		return getTestRoom().getMouse();
	}
	
	
	/**
	 * Sets the zoom of the default room.
	 * 
	 * @param zoomValue the zoom value
	 * 
	 * @deprecated use Selvoza.getTestRoom().setZoom(zoomValue);
	 */
	@Deprecated
	public static final void setZoom (float zoomValue)
	{
		defaultRoom.setZoom(zoomValue);
	}
	
	
	/**
	 * Gets the actual zoom of the default room.
	 * 
	 * @return zoom value
	 * 
	 * @deprecated use Selvoza.getTestRoom().getZoom();
	 */
	@Deprecated
	public static final float getZoom ()
	{
		return defaultRoom.getZoom();
	}
	
	
	/**
	 * Zooms progressively in or out the default room from the actual zoom to the passed value
	 * based on the seconds passed.
	 * 
	 * @param zoomValue the zoom value
	 * @param seconds the time needed to zoom to the final value
	 * 
	 * @deprecated use Selvoza.getTestRoom().zoom(zoomValue, seconds);
	 */
	@Deprecated
	public static final void zoom (float zoomValue, float seconds)
	{
		defaultRoom.zoom(zoomValue, seconds);
	}
	
	
	/**
	 * Zooms progressively in or out the default room from the actual zoom to the passed value
	 * 
	 * @param zoomValue the zoom value
	 * 
	 * @deprecated use Selvoza.getTestRoom().zoom(zoomValue);
	 */
	@Deprecated
	public static final void zoom (float zoomValue)
	{
		defaultRoom.zoom(zoomValue);
	}
	
	
	/**
	 * Test if the default room is actually zooming
	 * 
	 * @deprecated use Selvoza.getTestRoom().isZooming();
	 */
	@Deprecated
	public static final boolean isZooming ()
	{
		return defaultRoom.isZooming();
	}
	
	
	/**
	 * Stops zooming
	 * 
	 * @deprecated use Selvoza.getTestRoom().stopZoom();
	 */
	@Deprecated
	public static final void stopZoom ()
	{
		defaultRoom.stopZoom();
	}
	
	
	/**
	 * To show an alert in the Java console.
	 * 
	 * @param msg
	 */
	public static final void warning (String msg)
	{
		System.err.println("WARNING: " + msg);
	}
	
	
	/**
	 * Throws a SelvozaException with the passed message.
	 * 
	 * @param msg
	 */
	public static final void exception (String msg)
	{
		throw new SelvozaException(msg);
	}
	
	
	/**
	 * Sets the current rendering graphics for the Selvoza game.
	 * 
	 * Is also possibile to set a single given room canvas, using 
	 * JRoom.setCanvas(PGraphics). 
	 * 
	 * @param canvas the new graphics to set
	 */
	public static final void setCanvas (PGraphics canvas)
	{
		Selvoza.canvas = canvas;

		// Setting any canvas other than the off-screen one drops the off-screen canvas, so draw()
		// stops scaling into the window; setting null drops it too.
		if (canvas != renderingCanvas)
			renderingCanvas = null;

	}
	
	
	/**
	 * Gets the current rendering graphics
	 * 
	 * @return the current graphics or null if using the applet
	 */
	public static final PGraphics getCanvas ()
	{
		return canvas;
	}

	public static final void setRenderingFilter (Consumer<PGraphics> renderingFilter)
	{
		Selvoza.renderingFilter = renderingFilter;
	}

	private static final void applyRenderingFilter (PGraphics graphics)
	{
		if (renderingFilter != null && graphics != null)
			renderingFilter.accept(graphics);

	}
	
	
	/**
	 * Draws a room
	 * 
	 * @param room
	 */
	public static final void draw (JRoom room)
	{
		// exception() always throws, so a null room never reaches the drawing steps below.
		if (room == null)
			exception("cannot draw a null room");
			
		PGraphics usedCanvas = null;
		
		// The off-screen canvas must be opened before the room draws into it and closed only after
		// subtitles are added, or those draw calls go nowhere.
		if (renderingCanvas != null)
			renderingCanvas.beginDraw();

		PGraphics oldCanvas = null;
		
		// A global canvas overrides the room's own canvas just for this frame; the room's canvas
		// is saved so it can be put back afterwards.
		if (canvas != null)
		{
			oldCanvas = room.getCanvas();
			room.setCanvas(canvas);
		}
			
		room.draw();

		// Read after the room has drawn, so subtitles and the filter target the canvas actually
		// used this frame.
		usedCanvas = room.getCanvas();

		renderSubtitles(usedCanvas);

		// Restores the room's own canvas, so setting Selvoza.setCanvas never permanently rebinds a
		// room.
		if (canvas != null)
			room.setCanvas(oldCanvas);
		
		// While nothing or only the default room is current, the first room drawn becomes the
		// current one.
		if (getCurrentRoom() == null || getCurrentRoom() == getTestRoom())
			changeRoom(room);
		
		if (renderingCanvas != null)
		{
			// The image is placed by its centre, so the window's imageMode is saved and restored
			// to leave the sketch's own drawing unaffected.
			int oldImageMode = getParent().g.imageMode;
			getParent().g.imageMode(PConstants.CENTER);

			renderingCanvas.endDraw();

			float renderingScale = getCanvasScale();
			float renderingWidth = renderingCanvas.width * renderingScale;
			float renderingHeight = renderingCanvas.height * renderingScale;

			// The filter runs after endDraw, on the finished frame, before it is copied to the
			// window.
			applyRenderingFilter(usedCanvas);

			// Centre of the window; >>1 halves the integer size, e.g. 1920 gives 960.
			getParent().image(renderingCanvas, getParent().g.width>>1, getParent().g.height>>1, renderingWidth, renderingHeight);
			
			getParent().g.imageMode(oldImageMode);
		}
	}
	

	/**
	 * Uniform scale that fits the off-screen canvas inside the window without distortion; the
	 * smaller axis ratio wins. Example: a 1920x1200 window and 640x360 canvas give min(3, 3.33) =
	 * 3, so the frame is 1920x1080 with bands above and below. Without an off-screen canvas the
	 * scale is 1.
	 */
	static final float getCanvasScale ()
	{
		if (renderingCanvas == null)
			return 1;

		return Math.min(getParent().g.width / ((float) renderingCanvas.width),
						getParent().g.height / ((float) renderingCanvas.height));	
	}
	
	
	/**
	 * Draws the current room if it has the passed ID, otherwise
	 * sets the room with the passed ID as the current one.
	 * 
	 * @param roomID the ID of the room to draw
	 */
	@Deprecated
	public static final void draw (String roomID)
	{
		// getRoom always returns null, so with no current room this warns and returns.
		if (currentRoom == null)
		{
			currentRoom = getRoom(roomID);
			
			if (currentRoom == null)
			{
				warning("No room found");
				return;
			}
		}
		
		// A non-matching ID replaces the current room with getRoom's result, which is null.
		if (currentRoom.equalsTo(roomID))
			draw(currentRoom);
		
		else
			currentRoom = getRoom(roomID);
		
	}
	
	
	/**
	 * Draws current room
	 */
	public static final void draw ()
	{
		draw(currentRoom);
	}
	
	
	/**
	 * Return the JRoom with the passed ID.
	 * 
	 * @param roomID the ID of the JRoom to search
	 * @return always null
	 *
	 * @see selvoza.core.graphics.JRoom#set(String)
	 * 
	 * 
	 * @deprecated Dont use Room ID!
	 */
	@Deprecated
	public static final JRoom getRoom (String roomID)
	{
		return null;
	}
	
	
	/**
	 * Recursive function for get JRooms from layers.
	 * 
	 * @param ID the room id
	 * @param list the layers to search
	 * @return the found room, or the default room if none matches
	 * @deprecated
	 */
	@Deprecated
	private static final JRoom getRoomRecursion (String ID, List<JRoom> list)
	{
		// The default room doubles as the not-found value, so a match that is the default room
		// itself is indistinguishable from no match.
		if (list == null || list.size() == 0)
			return defaultRoom;
			
		for (JRoom room : list)
		{
			if (room.equalsTo(ID))
				return room;
				
			JRoom possibleReturn = getRoomRecursion(ID, room.getLayers());
			
			// Stops at the first match found depth-first in a room's layers.
			if (possibleReturn != defaultRoom)
				return possibleReturn;
				
		}
		
		return defaultRoom;
	}
	
	
	/**
	 * Invokes onRemove() method of the passed JRoom
	 * 
	 * @param room the room to remove
	 * @deprecated use JRoom::onRemove()
	 */
	@Deprecated
	public static final void removeRoom (JRoom room)
	{
		room.onRemove();
	}
	
	
	/**
	 * Invokes JRoom::remove() method of the passed JRoom
	 * 
	 * @param room the room to remove
	 * @deprecated use JRoom::remove() 
	 */
	@Deprecated
	public static final void remove (JRoom room)
	{
		room.remove();
	}
	
	
	/**
	 * Does nothing.
	 * @deprecated 
	 */
	@Deprecated
	public static final void clearRooms ()
	{
		return; 
	}
	
	/**
	 * Does nothing.
	 * @deprecated 
	 *
	 */
	@Deprecated
	public static final void add (JRoom room)
	{
		
	}
	
	
	/**
	 * To get if the room passed is present in the set.
	 * 
	 * @param room the room to test
	 * 
	 * @deprecated You can use: roomObj.isRemoved();
	 */
	@Deprecated
	public static final boolean containsRoom (JRoom room)
	{
		return false;
	}
	
	
	public final void add (JObj obj)
	{
		getTestRoom().add(obj);
	}
	
	
	/**
	 * Sets if Selvoza have to draw the default black frame. 
	 * @param blackFrame
	 */
	public static final void setBlackFrame (boolean blackFrame)
	{
		hasBlackFrame = blackFrame;
	}
	
	
	public static final boolean hasBlackFrame ()
	{
		return hasBlackFrame;
	}
	
	
	/**
	 * Draw black frame around the current rendered room
	 * 
	 * @deprecated
	 */
	@Deprecated
	private static void blackFrame ()
	{
		blackFrame(getCurrentRoom());
	}
	
	
	/**
	 * Paints black bands over the canvas outside the room's view, centring the view. Example: an
	 * 800-wide canvas with a 600-wide view gives cX = 100, a left band 0..100 and a right band
	 * 700..800.
	 */
	static void blackFrame (JRoom room)
	{
		if (room == null)
			exception("Selvoza.blackFrame(JRoom) had received a null room");
			
		if (room.getParent() == null)
			exception("JRoom has a null PApplet parent");
			
		PGraphics canvas = room.getCanvas();
		float cWidth = getRoomWidthOnParent(room);
		float cHeight = getRoomHeightOnParent(room);
		float cX = getHorizontalBlackBorderWeight(room);
		float cY = getVerticalBlackBorderWeight(room);
		// pushStyle/popStyle keep the fill, stroke and rectMode set here from leaking into later
		// drawing.
		canvas.pushStyle();
		// In 3D the bands could be hidden behind scene depth, so depth testing is off while they
		// are drawn; the negated hint later turns it back on.
		if (canvas.is3D())
			canvas.hint(PConstants.DISABLE_DEPTH_TEST);
		canvas.rectMode(PConstants.CORNER);
		canvas.noStroke();
		canvas.fill(0);
		
		// left border
		canvas.rect(0, 0, cX, canvas.height);
		
		// right border
		canvas.rect(cX + cWidth, 0, cX, canvas.height);
		
		// top border
		canvas.rect(0, 0, canvas.width, cY);
		
		// bottom border
		canvas.rect(0, cY + cHeight, canvas.width, cY);
		
		if (canvas.is3D())
			canvas.hint(-PConstants.DISABLE_DEPTH_TEST);
			
		canvas.popStyle();
	}
	
	
	/**
	 * Calculates room width on parent PApplet.
	 * 
	 * @param room the room
	 * @return room width on PApplet parent
	 */
	private static final float getRoomWidthOnParent (JRoom room)
	{
		return room.roomToScreen(room.getViewWidth());
	}
	
	
	/**
	 * Calculates height of the room on parent PApplet.
	 * 
	 * @param room the room 
	 * @return room height on PApplet parent
	 */
	private static final float getRoomHeightOnParent (JRoom room)
	{
		return room.roomToScreen(room.getViewHeight());
	}
	
	
	/**
	 * Half of the unused width, since the view is centred; negative if the view is wider than the
	 * canvas.
	 */
	static final float getHorizontalBlackBorderWeight (JRoom room)
	{
		return (room.getCanvas().width - getRoomWidthOnParent(room)) / 2F;
	}
	
	
	static final float getVerticalBlackBorderWeight (JRoom room)
	{
		return (room.getCanvas().height - getRoomHeightOnParent(room)) / 2F;
	}
	
	
	/**
	 * Gets the default object.
	 * 
	 * @return the default object
	 */
	public static final JObj getDefaultObj ()
	{
		return initDefaultObj();
	}
	
	
	public static PApplet getParent ()
	{
		return parent;
	}
	
	
	/**
	 * Starts a Selvoza App using the renderer specified by the user.
	 * 
	 * <pre>
	 * public static void main(String[] args) 
	 * {
	 *     Selvoza.start("P2D", JLab::setup);
	 * }
	 * 
	 * public static void setup() 
	 * {
	 *     new JObj(0, 0);
	 * }
	 * </pre>
	 * 
	 * @param renderer Render used for all the application
	 * @param setup	The Selvoza setup method
	 * 
	 * @return selvozaApp
	 */
	public static final JApp start (String renderer, Runnable setup)
	{
		return new JApp(renderer, setup);
	}
	
	
	/**
	 * Constructs a new <code>SelvozaApp</code>
	 * 
	 * @param width			Width of the app windows
	 * @param height		Height of the app windows
	 * @param renderer		Renderer of the app windows
	 * @param setup			The selvoza setup methos
	 */
	public static final void start (int width, int height, String renderer, Runnable setup)
	{
		new JApp(width, height, renderer, setup);
	}
	
	
	/**
	 * Constructs a new <code>SelvozaApp</code>
	 * 
	 * @param width			Width of the app windows
	 * @param height		Height of the app windows
	 * @param setup			The selvoza setup methos
	 */
	public static final void start (int width, int height, Runnable setup)
	{
		new JApp(width, height, setup);
	}
	
	
	public static final void resize (int width, int height)
	{
		// No-op before start or after stop.
		if (parent != null)
			parent.getSurface().setSize(width, height);
	}
	
	
	/**
	 * To get information about the system memory.
	 * @return the percentage of free memory
	 */
	public static final double memory ()
	{
		Runtime r = Runtime.getRuntime();
		
		// Free memory as a percentage of the heap currently allocated, not of the maximum heap;
		// e.g. 50 MB free of 200 MB gives 25.0.
		return 100 * ((double) r.freeMemory() / r.totalMemory());
	}
	
	
	/**
	 * To get information if the application is executed on Android.
	 * @return true if is executed on Android
	 */
	public static final boolean isAndroid ()
	{
		return OSUtils.isAndroid();
	}
	
	
	/**
	 * To get information if the application is executed on Android.
	 * 
	 * @param parent a PApplet
	 * @return true if is executed on Android
	 * @deprecated use Selvoza.isAndroid();
	 */
	@Deprecated
	public static final boolean isAndroid (PApplet parent)
	{
		return OSUtils.isAndroid();
	}
	
	
	public static final void performance ()
	{
		// Each call replaces the previous monitor with one bound to the current parent.
		performance = new JPerformance(getParent());
	}
	
	
	public static final JPerformance getPerformance ()
	{
		return performance;
	}
	
	
	public static final <E> E call (Object obj, String method, Object... params)
	{
		return JCaller.call(obj, method, params);
	}
	
	
	@Deprecated
	public static final void runLater (float seconds, Object obj, String method, Object... params)
	{
		JTimedEvent.runLater(seconds, obj, method, params);
	}
	
	
	/**
	 * Runs a Function on the current room after the given time interval
	 * 
	 * @param seconds		The amount of seconds the function must
	 * 						wait before the execution
	 * @param function		The function to run
	 * @return the result of the current room's runLater, or null
	 * 						if there is no current room
	 */
	public static final JRoom runLater (float seconds, Runnable function)
	{
		// Returns null rather than throwing when no room is current.
		if (getCurrentRoom() == null)
			return null;
		
		return getCurrentRoom().runLater(seconds, function);
	}
	
	
	public static final GameLoader getLoader ()
	{
		return loader;
	}
	
	
	/**
	 * start must run first so parent is set before the loader reads the file against it; a second
	 * call throws from start.
	 */
	public static final JRoom start (PApplet parent, String jmlFilePath)
	{
		start(parent);
		loader = GameLoader.load(jmlFilePath, parent);
		loader.startGame();
		
		return getCurrentRoom();
	}
	
	
	public static final void load (String jmlFilePath)
	{
		loader = GameLoader.load(jmlFilePath, parent);
	}
	
	
	public static final void load (XML jml)
	{
		loader = GameLoader.load(jml, parent);
	}
	
	
	public static final void setDebug (boolean debugging)
	{
		isDebug = debugging;
	}
	
	
	public static final boolean isDebug ()
	{
		return isDebug;
	}

	/**
	 * Sets the rendering resolution. The game is drawn onto an off-screen
	 * canvas of this size, which is then scaled to fit the window.
	 * If the resolution matches the display size no off-screen canvas is used.
	 * 
	 * @param resolutionWidth
	 * @param resolutionHeight
	 */
	public static final void setResolution (int resolutionWidth, int resolutionHeight)
	{
		if (getParent() == null)
			exception("null parent, in order to make Selvoza.setResolution works, yuo must "
						      + "have intialized Selvoza, try to call Selvoza.start(this) in your setup() method");
		
		if (resolutionWidth <= 0 || resolutionHeight <= 0)
			exception("resolution width and height must be > 0");

		// A resolution equal to the display needs no scaling, so the off-screen canvas is dropped
		// and setCanvas(null) below leaves drawing to the applet.
		if (resolutionWidth == getParent().displayWidth 
				&& resolutionHeight == getParent().displayHeight)
			renderingCanvas = null;

		else
		{
			// The off-screen canvas uses the same renderer family as the applet, P3D, P2D or the
			// default, so it can be drawn onto the applet's graphics.
			if (getParent().g.isGL())
			{
				if (getParent().g.is3D())
					renderingCanvas = getParent().createGraphics(
													resolutionWidth, resolutionHeight, 
													PConstants.P3D);

				else
				{
					// Mipmaps are turned off for the 2D OpenGL canvas, so the scaled-up frame is
					// sampled from the base texture only.
					renderingCanvas = getParent().createGraphics(
													resolutionWidth, resolutionHeight, 
													PConstants.P2D);
		
					((PGraphicsOpenGL) renderingCanvas).textureSampling(3);
					((PGraphicsOpenGL) renderingCanvas).hint(PConstants.DISABLE_TEXTURE_MIPMAPS);
				}
			}
			
			else
				renderingCanvas = getParent().createGraphics(resolutionWidth, resolutionHeight);

		}

		// Always routed through setCanvas, so the global canvas and the off-screen canvas stay the
		// same object.
		setCanvas(renderingCanvas);
	}
	
	
	/**
	 * Gets the horizontal resolution value of the current canvas.
	 * The resolution with and height is set with Selvoza.setResolution(int, int)
	 * 
	 * @return horizontal resolution value
	 */
	public static final int getResolutionWidth()
	{
		// Without a custom canvas the resolution is the applet's size.
		if (getCanvas() == null)
			return getParent().width;
		
		return getCanvas().width;
	}
	
	
	/**
	 * Gets the vertical resolution value of the current canvas.
	 * The resolution with and height is set with Selvoza.setResolution(int, int)
	 * 
	 * @return vertical resolution value
	 */
	public static final int getResolutionHeight ()
	{
		if (getCanvas() == null)
			return getParent().height;
		
		return getCanvas().height;
	}

	public static final SubtitlesRenderer getSubtitlesRenderer ()
	{
		return subtitlesRenderer;
	}

	public static final void showSubtitles ()
	{
		showSubtitiles = true;
	}

	public static final void hideSubtitles ()
	{	
		showSubtitiles = false;
	}

	/**
	 * Runs after the room has drawn, so subtitles land on top of the game image on the same
	 * canvas.
	 */
	private static final void renderSubtitles (PGraphics canvas)
	{
		if (showSubtitiles)
		{
			// The room is created at the resolution current on first use; later frames resize it
			// instead, so a resolution change after the first frame is still followed.
			if (subtitlesRoom == null)
				subtitlesRoom = new SubtitlesRoom();

			else
				subtitlesRoom.setSize(getResolutionWidth(), getResolutionHeight());
			
			subtitlesRoom.setCanvas(canvas);
			subtitlesRoom.draw();
		}
	}

	/**
	 * Internal room that draws only the subtitles, sized to the current resolution and pointed
	 * each frame at the canvas the game room just drew on.
	 */
	private final static class SubtitlesRoom extends JRoom
	{
		SubtitlesRoom()
		{
			super(Selvoza.getResolutionWidth(), Selvoza.getResolutionHeight());
		}

		@Override
		public void graphics()
		{
			if (Selvoza.subtitlesRenderer != null)
				Selvoza.subtitlesRenderer.render(getCanvas());
		}

	}

	/**
	 * Sets the game locale from now on.
	 * 
	 * @param language the locale of the game
	 */
	public static final void setLanguage(Locale language)
	{
		JLocale.setLanguage(language);
	}
	public static final void setDefaultLanguage(Locale language)
	{
		JLocale.setDefaultLanguage(language);
	}

	public static Locale getLanguage()
	{
		return JLocale.getLanguage();
	}

	public static Locale getDefaultLanguage()
	{
		return JLocale.getDefaultLanguage();
	}

}

package selvoza.core.graphics;

import com.yworks.util.annotation.Obfuscation;

import selvoza.annotation.SelvozaClass;
import selvoza.annotation.SelvozaInternalMember;
import selvoza.annotation.SelvozaMethod;
import selvoza.compiler.JCaller;
import selvoza.core.async.Task;
import selvoza.core.async.TaskQueue;
import selvoza.core.behavior.BehaviorCompatibleEntity;
import selvoza.core.behavior.JRoomLifeCycle;
import selvoza.core.behavior.LifeCycleHandler;
import selvoza.core.graphics.matrix.Matrix;
import selvoza.core.graphics.matrix.TransformMatrix;
import selvoza.core.input.ControlHandler;
import selvoza.core.input.Input;
import selvoza.core.input.Inputs;
import selvoza.core.input.JController;
import selvoza.core.loading.Loader;
import selvoza.core.physics.Body;
import selvoza.core.physics.RaycastResult;
import selvoza.core.physics.World;
import selvoza.core.time.JRoomTimer;
import selvoza.core.time.JTimer;
import selvoza.core.variable.JVar;
import selvoza.tile.JTileMap;
import selvoza.util.WeakMethodRegister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.event.MouseEvent;
import processing.opengl.PGraphicsOpenGL;

@SelvozaClass
public class JRoom extends JVar implements Cloneable, JRoomLifeCycle, JConstants, JColor, Iterable<JObj>, Inputs,
	BehaviorCompatibleEntity<JRoom, JRoomLifeCycle> {
	// constructors
	/**
	 * Creates a room with specified width and height that can contain JObj (objects).
	 * 
	 * Default camera is created. Default world is also created without walls
	 * 
	 * @param width   width in pixel of the room
	 * @param height  height in pixel of the room
	 * @param parent  PApplet that links the code to the processing window.
	 */
	public JRoom(float width, float height, PApplet parent) {
		if (parent != null)
			init(width, height, parent);
		else
			Selvoza.exception(
				"No parent found, try to write: Selvoza.start(this);  in your Application setup method or to pass your PApplet as a parameter to JRoom constructor");
		mouse = new JMouse(this);
	}

	/**
	 * Creates a room with specified width and height that can contain drawable
	 * objects (JObjs).
	 * 
	 * Default camera is created. Default world is also created without walls
	 * 
	 * @param width  width in pixels
	 * @param height height in pixels
	 */
	public JRoom(float width, float height) {
		this(width, height, Selvoza.getParent());
	}

	/**
	 * Creates a room that can contain JObj (objects with shape, image, animation
	 * and more).
	 * 
	 * It uses the master PApplet as a parent, if it is not specified first,
	 * exception will be thrown.
	 * 
	 * PApplet width and height are used as the room size. Default world is also
	 * created without borders
	 */
	public JRoom() {
		// Without a PApplet the size defaults to 100x100, and the constructor then raises the
		// missing-parent exception.
		this(Selvoza.getParent() != null ? Selvoza.getParent().width : 100,
			Selvoza.getParent() != null ? Selvoza.getParent().height : 100, Selvoza.getParent());
	}

	/**
	 * Creates a room with window parent width and height that can contain JObj
	 * (objects with shape, image, animation and more).
	 * 
	 * Default world is also created without borders
	 * 
	 * @param parent PApplet that links the code to the processing window
	 */
	public JRoom(PApplet parent) {
		this(parent != null ? parent.width : 100, parent != null ? parent.height : 100, parent);
	}

	/**
	 * The room receives pre, post and mouseEvent from the PApplet through the inner Methods
	 * object.
	 */
	final void registerMethods() {
		weakMethodRegisterManager = WeakMethodRegister.register(getParent(), processingMethods.methods, "pre", "post",
			"mouseEvent");
	}

	private void init(float width, float height, PApplet parent) {
		processingMethods = new ProcessingMethods();
		initFinalizer();
		initFade();

		this.width = width;
		this.height = height;
		setParent(parent);

		// only 1 times
		if (DEFAULT_FONT == null)
			DEFAULT_FONT = getParent().createFont("Lucida Sans", 16);

		setPhysics(true);
		// set up data structures
		all = new ArrayList<JObj>(128);

		// initialize the world to empty
		world = Physics.createWorld();
		// The world spans from (-width, -height) with a size of three times the room, so bodies
		// can leave the visible area by one room size on each side.
		world.create(this, -width, -height, 2 * width, 2 * height, parent);
		world.setAutoClearForces(false);
		world.setGrabbable(false);
		world.setGravity(0, 0);
		gravity = new PVector();
		setFrequency(1);

		// initialize default objs to empty
		camera = new JCamera(this);

		setMouseInteraction(false);
		autoRemoveTimer.reset();
		changeTimer.reset();
		set("JRoom");
		addBasics();

		// Layers do not register, because their parent forwards these callbacks to them.
		if (!isLayer())
			registerMethods();
	}

	// LOADING MANAGEMENT

	private boolean isLoadingEnabled = false;
	private boolean loadingCalled = false;
	private boolean loaded = false;

	public final void enableLoading() {
		isLoadingEnabled = true;
	}

	public final void disableLoading() {
		isLoadingEnabled = false;
	}

	public final boolean isLoadingEnabled() {
		return isLoadingEnabled;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * Adds a new loading task. If loading is enabled and the room is not loaded
	 * yet, the task is given to the loader; otherwise it is queued in the room's
	 * event loop.
	 * 
	 * @param task The new loading task that will be executed later.
	 */
	public void addLoadingTask(Task task) {
		// Once the room is loaded, or when loading is disabled, the task goes to the room's task
		// queue instead and runs at the next event loop.
		if (isLoadingEnabled() && !isLoaded())
			Loader.getInstance().addTask(() -> {
				task.execute();
				// The event loop runs after each loader task, so work queued by the task itself,
				// such as objects it adds, is handled without waiting for a step.
				handleEventLoop();
			});
		else
			async(task);
	}

	/**
	 * Runs on every draw. The first call queues room setup as a loading task. After that, loaded
	 * becomes true once loader progress reaches exactly 1.
	 */
	private void handleLoading() {
		if (!loadingCalled) {
			loadingCalled = true;
			setupLoading();
		}
		if (!isLoaded())
			loaded = Loader.getInstance().getProgress() == 1;
		// The loader runs after the progress check, so loaded turns true one frame after the final
		// task completes.
		Loader.getInstance().run();
	}

	private void loadingGraphicsManager() {
		getCanvas().pushStyle();
		getCanvas().pushMatrix();
		canvasCornerModes();
		callBehavior(b -> b.loadingGraphics());
		getCanvas().popMatrix();
		getCanvas().popStyle();
	}

	/**
	 * Room setup goes through addLoadingTask. With loading enabled it runs on the loader;
	 * otherwise it is queued on the task queue.
	 */
	private final void setupLoading() {
		addLoadingTask(() -> {
			handleRoomsSetup();
		});
	}

	/**
	 * Not called by the room; override <code>loadingGraphics()</code> to
	 * implement a loading screen.
	 */
	@Override
	@Deprecated
	@SelvozaMethod
	public void loading() {
	}

	/**
	 * Override the following builtin method: <code>loadingGraphics</code> to
	 * implement a loading screen. Processing styles already applied.
	 */
	@Override
	@SelvozaMethod
	public void loadingGraphics() {
		getCanvas().background(-16777216);
		getCanvas().fill(-1);
		getCanvas().textAlign(CENTER, CENTER);
		getCanvas().textSize(getWidth() / 20);
		getCanvas().text("Loading: " + (int)(Loader.getInstance().getProgress() * 100) + "%", getWidth() / 2,
			getHeight() / 2);
	}

	boolean isGraphicsDisplayedWhenLoading = false;

	/**
	 * Display room graphics while the room is loading instead of the loading
	 * screen.
	 */
	public final void displayGraphicsWhenLoading() {
		isGraphicsDisplayedWhenLoading = true;
	}

	public final boolean isGraphicsDisplayedWhenLoading() {
		return isGraphicsDisplayedWhenLoading;
	}

	// callbacks
	private void canvasCornerModes() {
		getCanvas().imageMode(CORNER);
		getCanvas().rectMode(CORNER);
		getCanvas().shapeMode(CORNER);
	}

	/**
	 * Called once before the room first runs
	 */
	@Override
	@SelvozaMethod
	public void setup() {
	}

	/**
	 * Called every simulation step before the objects are updated.
	 */
	@Override
	@SelvozaMethod
	public void stepScript() {
	}

	/**
	 * Called every simulation step after objects are updated
	 */
	@Override
	@SelvozaMethod
	public void postStepScript() {
	}

	/**
	 * Called once per frame after stepScript
	 */
	@Override
	@SelvozaMethod
	public void frameScript() {
	}

	/**
	 * Called once per frame after postStepScript
	 */
	@Override
	@SelvozaMethod
	public void postFrameScript() {
	}

	/**
	 * Called at the end of the simulation of the current frame.
	 */
	@Override
	@SelvozaMethod
	public void after() {
	}

	/**
	 * @deprecated use <code>stepScript()</code> instead
	 */
	@Override
	@Deprecated
	@SelvozaMethod
	public void before() {
	}

	/**
	 * Called before the objects are drawn every frame
	 */
	@Override
	@SelvozaMethod
	public void graphics() {
	}

	/**
	 * Called after the objects are drawn every frame
	 */
	@Override
	@SelvozaMethod
	public void aboveGraphics() {
	}

	/**
	 * Called when the mouse is pressed
	 */
	@Override
	@SelvozaMethod
	public void click() {
	}

	/**
	 * Called when mouse is pressed
	 */
	@Override
	@SelvozaMethod
	public void mousePressed() {
	}

	/**
	 * Called every simulation step while the mouse is pressed
	 */
	@Override
	@SelvozaMethod
	public void onClick() {
	}

	/**
	 * Called every simulation step while the mouse is not pressed
	 */
	@Override
	@SelvozaMethod
	public void noClick() {
	}

	/**
	 * Called when a mouse press is released.
	 */
	@Override
	@SelvozaMethod
	public void endClick() {
	}

	/**
	 * Called when a mouse press is released.
	 */
	@Override
	@SelvozaMethod
	public void mouseReleased() {
	}

	@Override
	@SelvozaMethod
	public void drag() {
	}

	/**
	 * Called when a mouse click is released.
	 */
	@Override
	@SelvozaMethod
	public void clickAction() {
	}

	private boolean setupExecuted = false;
	private PGraphics backgroundCanvas;

	@Override
	public boolean isSetup() {
		return setupExecuted;
	}

	/**
	 * Setup runs only once per room. Pending tasks run before the setup callback so work queued
	 * earlier is done first. Layers are always visited, so a layer added later still gets set up.
	 * Synchronized like handleEventLoop, which loading threads run while the game thread may be
	 * here adding the objects of setup.
	 */
	private final synchronized void handleRoomsSetup() {
		if (!isSetup()) {
			setupExecuted = true;
			taskQueue.execute();
			callBehavior(b -> b.setup());
		}
		for (JRoom layer : layers)
			layer.handleRoomsSetup();
	}

	@SuppressWarnings("deprecation")
	private final void handleObjsSetup() {
		for (JObj obj : all)
			obj.handleSetup();
	}

	/**
	 * Change the size of the room on the fly. The physics quality and precision is
	 * kept the same. All objects on the room are moved to the same location and
	 * keep their size.
	 * 
	 * @param width  new width of the room in pixels
	 * @param height new height of the room in pixels
	 */
	public final void setSize(float width, float height) {
		if (this.width == width && this.height == height)
			return;
		this.width = width;
		this.height = height;
		World oldWorld = world;
		oldWorld.clear();
		world = Physics.createWorld();
		world.create(this, -width, -height, 2 * width, 2 * height, getParent());
		world.setGrabbable(false);
		if (!customView)
			setView(width, height);
		recreateWalls();
		for (JObj obj : all) {
			if (obj.toBeUpdated() && obj.isPhysicsUsed())
				addBody(obj);
			obj.move(obj.getX(), obj.getY());
		}
		moveCamera(getWidth() / 2, getHeight() / 2);
		setGravity(getGravityX(), getGravityY());
		if (getCamera() != null)
			getCamera().updateScaling();
	}

	private void recreateWalls() {
		if (bottom != null)
			bottom.editWall(BOTTOM);
		if (top != null)
			top.editWall(TOP);
		if (left != null)
			left.editWall(LEFT);
		if (right != null)
			right.editWall(RIGHT);
	}

	private final void updateSearchMap() {
		searchMap.clear();
		for (JObj obj : all)
			searchMap.put(obj.getString(), obj);
		for (JRoom layer : layers)
			layer.updateSearchMap();
	}

	/**
	 * Sets the canvas on which the background is drawn when rendering
	 */
	public final JRoom setBackgroundCanvas(PGraphics backgroundCanvas) {
		this.backgroundCanvas = backgroundCanvas;
		return this;
	}

	public final PGraphics getBackgroundCanvas() {
		return backgroundCanvas;
	}

	/**
	 * The offscreen canvas is sized to the view in screen pixels and created again only when that
	 * size changes.
	 */
	private final void updateBackgroundCanvas() {
		int roomViewCanvasWidth = (int)roomToScreen(getViewWidth());
		int roomViewCanvasHeight = (int)roomToScreen(getViewHeight());
		if (backgroundCanvas == null || backgroundCanvas.width != roomViewCanvasWidth
			|| backgroundCanvas.height != roomViewCanvasHeight) {
			backgroundCanvas = getParent().createGraphics(roomViewCanvasWidth, roomViewCanvasHeight, getRenderer());
			if (backgroundCanvas.isGL())
				((PGraphicsOpenGL)backgroundCanvas).textureSampling(3);
		}

	}

	/**
	 * Chooses the OpenGL 2D renderer when the main canvas is 3D or OpenGL, and the Java2D renderer
	 * otherwise.
	 */
	private final String getRenderer() {
		String renderer = "processing.awt.PGraphicsJava2D";
		if (getCanvas().is3D() || getCanvas() instanceof PGraphicsOpenGL)
			renderer = "processing.opengl.PGraphics2D";
		return renderer;
	}

	private JBackground background;

	/**
	 * Sets the room's background
	 * 
	 * @param background the background to be set
	 */
	public final JRoom setBackground(JBackground background) {
		this.background = background;
		this.background.setRoom(this);
		return this;
	}

	/**
	 * @see JRoom#setBackground(JBackground)
	 * @param images new background layers
	 */
	public final JRoom setBackground(PImage... images) {
		return setBackground(new JBackground(images));
	}

	public final JRoom setBackground(String... imagePaths) {
		return setBackground(new JBackground(imagePaths));
	}
	
	public final JRoom setBackground(String fileName) {
		return setBackground(new PImage[]{getParent().loadImage(fileName)});
	}

	/**
	 * @see JRoom#setBackground(JBackground)
	 * @param color new background color
	 */
	public final JRoom setBackground(int color) {
		return setBackground(new JBackground(color));
	}

	public final void removeBackground() {
		if (background != null)
			background.setRoom(null);
		background = null;
	}

	public final JBackground getBackground() {
		return background;
	}

	private void updateBackground() {
		if (background != null && !isLayer()) {
			background.update();
		}
	}

	/**
	 * The main canvas has to end its draw before the offscreen background canvas can draw. It is
	 * then started again, and push/pop keep its style and matrix across the switch. The depth mask
	 * is off in 3D so the background does not hide later drawing.
	 */
	private void displayBackground() {
		if (background != null && !isLayer()) {
			updateBackgroundCanvas();
			if (getCanvas().is3D())
				getCanvas().hint(DISABLE_DEPTH_MASK);
			getCanvas().push();
			getCanvas().endDraw();
			getBackgroundCanvas().beginDraw();
			getBackgroundCanvas().clear();
			background.draw();
			getBackgroundCanvas().endDraw();
			getCanvas().beginDraw();
			renderBackgroundCanvas();
			getCanvas().pop();
			if (getCanvas().is3D())
				getCanvas().hint(ENABLE_DEPTH_MASK);
		}
	}

	/**
	 * The background is fitted inside the canvas while keeping its aspect ratio. For example, an
	 * 800x600 canvas and a 400x400 background give a scale of min(2, 1.5) = 1.5, so the background
	 * is drawn at 600x600, offset by the black border.
	 */
	private void renderBackgroundCanvas() {
		getCanvas().imageMode(CORNER);
		float renderingScale = Math.min((float)getCanvas().width / getBackgroundCanvas().width,
			(float)getCanvas().height / getBackgroundCanvas().height);
		float renderingWidth = getBackgroundCanvas().width * renderingScale;
		float renderingHeight = getBackgroundCanvas().height * renderingScale;

		getCanvas().translate(Selvoza.getHorizontalBlackBorderWeight(this), Selvoza.getVerticalBlackBorderWeight(this));
		getCanvas().image(getBackgroundCanvas(), 0, 0, renderingWidth, renderingHeight);
	}

	private boolean isVisible = true;

	public final boolean isVisible() {
		return isVisible;
	}

	public final JRoom setVisible(boolean isVisible) {
		this.isVisible = isVisible;
		return this;
	}

	private boolean isLayer = false;
	private boolean isTileLayer;
	private JTileMap tilemap;

	/**
	 * A layer stops receiving pre, post and mouse events directly. Its parent forwards them
	 * instead.
	 */
	public final JRoom asLayer() {
		isLayer = true;
		if (weakMethodRegisterManager != null)
			weakMethodRegisterManager.unregisterAll();
		return this;
	}

	/**
	 * returns true only if asLayer() was previously called
	 * 
	 * @see #asLayer()
	 * @return true if this room is a layer
	 */
	public final boolean isLayer() {
		return isLayer;
	}

	/**
	 * sets the room as a tile layer that draws the given tile map
	 */
	public final JRoom asTileLayer(JTileMap tilemap) {
		if (tilemap == null)
			Selvoza.exception("A null JTileImage was passed to setTileImageLayer");
		this.tilemap = tilemap;
		isTileLayer = true;
		return this;
	}

	public final boolean isTileLayer() {
		return isTileLayer;
	}

	public JTileMap getTileMap() {
		if (!isTileLayer())
			Selvoza.exception(
				"cannot call getTileMap on a non-tilelayer room. Try to call asTileLayer() on this room");
		return tilemap;
	}

	/**
	 * The tile map's frequency is multiplied by this room's frequency for the draw and then
	 * restored, so other users of the map see it unchanged.
	 */
	private void drawTileLayer() {
		if (!isTileLayer())
			return;

		if (getTileMap() == null)
			return;

		float oldMapFrequency = getTileMap().getFrequency();
		getTileMap().setFrequency(oldMapFrequency * getFrequency());
		// draw layer on canvas
		getTileMap().draw(this);
		getTileMap().setFrequency(oldMapFrequency);
	}

	private final ArrayList<JRoom> layers = new ArrayList<JRoom>();
	private JRoom parentRoom;

	/**
	 * Register the layer as a child of this room. An exception is raised if the
	 * given room was not set as a layer
	 * 
	 * @param layer another room to be registered as layer
	 */
	public final void addLayer(JRoom layer) {
		// A null layer is ignored. The room must have been made a layer with asLayer() first. It
		// is detached from any previous parent before its parent is set to this room.
		if (layer == null)
			return;
		if (layer.isLayer()) {
			layers.add(layer);
			if (layer.getParentRoom() != null)
				layer.getParentRoom().removeLayer(layer);
			layer.parentRoom = this;
		} else
			Selvoza.exception("You must call asLayer() on you layer room before adding it as a layer for this room");
	}

	/**
	 * remove all registered layers
	 * 
	 * @see #addLayer(JRoom)
	 */
	@Deprecated
	public final void removeAllLayers() {
		while (getLayers().size() > 0)
			getLayers().get(0).remove();
	}

	/**
	 * Layers being removed have their controllers paused, because they no longer receive pre()
	 * from a parent.
	 */
	public final void removeLayer(JRoom layer) {
		if (layers.contains(layer)) {
			layer.pauseAllControllers();
			layers.remove(layer);
			layer.parentRoom = null;
		}
	}

	public final void removeLayer(String layerID) {
		removeLayer(getLayer(layerID));
	}

	/**
	 * Each layer is detached last to first, so its parent link is cleared and its controllers are
	 * paused.
	 */
	public final void clearLayers() {
		for (int i = layers.size() - 1; i >= 0; i--) {
			JRoom layer = layers.get(i);
			layer.removeFromParentRoom();
		}
		layers.clear();
	}

	/**
	 * Removes this room from its parent rooms if any
	 */
	public final void removeFromParentRoom() {
		if (getParentRoom() != null)
			getParentRoom().removeLayer(this);
	}

	/**
	 * get the rooms registered as layers
	 * 
	 * @see #addLayer(JRoom)
	 * @return a copy of the list of layers
	 */
	public final ArrayList<JRoom> getLayers() {
		return new ArrayList<JRoom>(layers);
	}

	/**
	 * get the layer with the given id
	 * 
	 * @see #addLayer(JRoom)
	 * @return the layer room being searched for, null if there is none
	 */
	public final JRoom getLayer(String roomID) {
		for (JRoom layer : getLayers()) {
			if (layer.getString().equals(roomID))
				return layer;
		}
		return null;
	}

	public final boolean hasLayer(JRoom layer) {
		if (layer != null)
			return layers.contains(layer);
		return false;
	}

	public final boolean hasLayer(String layerID) {
		return getLayer(layerID) != null;
	}

	/**
	 * @deprecated use {@link JRoom#getParentRoom()} instead
	 * @see JRoom#getParentRoom()
	 * @return true if it is a child of this room
	 */
	@Deprecated
	public final boolean isLayerOf(JRoom room) {
		return getParentRoom() == room;
	}

	/**
	 * @deprecated use {@link JRoom#getParentRoom()} instead
	 * @see JRoom#getParentRoom()
	 * @return true if it is a child of this room
	 */
	@Deprecated
	public final boolean isLayerOf(String roomID) {
		JRoom possibleRoom = Selvoza.getRoom(roomID);
		if (possibleRoom != null)
			return getParentRoom() == possibleRoom;
		else
			return false;
	}

	/**
	 * Look for rooms which are parents on this room
	 * 
	 * @return a list of rooms which have this room as a layer
	 * @deprecated use {@link JRoom#getParentRoom()} instead
	 * @see #isLayerOf(JRoom)
	 */
	@Deprecated
	public final ArrayList<JRoom> getLayeredRooms() {
		ArrayList<JRoom> result = new ArrayList<>();
		if (result != null) {
			// look for rooms which contain this room as a layer
			result.add(getParentRoom());
		}
		return result;
	}

	/**
	 * @see #addLayer(JRoom)
	 * @see #hasLayer(JRoom)
	 * @see #getLayers()
	 * @return The room in which this room was added as a layer
	 */
	public final JRoom getParentRoom() {
		return parentRoom;
	}

	/**
	 * @param <T>       The type of room expected
	 * @param roomClass the type of room expected as a class
	 * @return the parent room which is converted to the roomClass requested. Return
	 *         null if there is any casting problem.
	 */
	@SuppressWarnings("unchecked")
	public final <T extends JRoom> T getParentRoom(Class<T> roomClass) {
		if (roomClass == null)
			return null;
		if (roomClass == JRoom.class)
			return (T)parentRoom;
		try {
			return roomClass.cast(parentRoom);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void forEachReadyLayer(Consumer<? super JRoom> action) {
		for (int i = 0; i < layers.size(); i++) {
			JRoom layer = layers.get(i);
			if (layer.isSetup())
				action.accept(layer);
		}
	}

	public final void forEachLayer(Consumer<? super JRoom> action) {
		for (int i = 0; i < layers.size(); i++) {
			JRoom layer = layers.get(i);
			action.accept(layer);
		}
	}

	/**
	 * call this method in the <code>draw()</code> method. It runs and draws this
	 * room and its layers. It must be called in order to run the game.
	 */
	public final void draw() {
		calculateFrameTime();

		isRunning = true;
		forEachReadyLayer(layer -> layer.isRunning = true);
		drawRoom();
		isRunning = false;
		forEachReadyLayer(layer -> layer.isRunning = false);
	}

	/**
	 * The per-frame order matters: loading, search map, setup, on-screen flag, then mouse. The
	 * on-screen flag must be true before any add or remove made during this frame, because that
	 * flag decides whether those changes are queued.
	 */
	void drawRoom() {
		if (getParent() == null)
			Selvoza.exception(
				"No parent found,try to write Selvoza.start(this) in your setup(), or write the parent in the constructor");
		handleLoading();
		updateSearchMap();
		handleRoomsSetup();
		updateIsOnScreenValue();
		updateAllMouses();

		// While loading with graphics hidden, only camera scripts run, as a single frame step, and
		// the loading screen is drawn. No physics or object scripts run.
		if (!isLoaded() && !isGraphicsDisplayedWhenLoading()) {
			stepToDoThisFrame = 1;
			updateCameraScripts();
			// The mouse is refreshed again after camera scripts or simulation, because moving the
			// camera changes the screen-to-room mapping.
			updateAllMouses();
			displayLoading();
		} else {
			compute();
			handleAfter();
			updateAllMouses();
			if (isVisible())
				render();
			scrollManager();
			// The wheel count is consumed once per frame. mouseEvent sets it again on the next
			// wheel event.
			mouseWheelCount = 0;
		}
		handleAutoChange();

		if (hasBlackFrame() || Selvoza.hasBlackFrame())
			blackFrame();

		if (isDebug() || Selvoza.isDebug())
			showRoomDebugInfo();
	}

	/**
	 * isOnScreen is set true here and set false in pre() at the start of each frame. A room not
	 * drawn in a frame therefore reads as off screen, and post() then fires onDisplayEnd once.
	 */
	private void updateIsOnScreenValue() {
		isOnScreen = true;
		// onDisplayBegin fires only on the first frame after a frame in which the room was not
		// drawn.
		if (!wasOnScreen)
			callBehavior(b -> b.onDisplayBegin());
		forEachReadyLayer(layer -> layer.updateIsOnScreenValue());
	}

	private void handleAfter() {
		callBehavior(b -> b.after());
		forEach(obj -> {
			if (obj.isSetup())
				obj.callBehavior(b -> b.after());
		});

		forEachReadyLayer(layer -> layer.handleAfter());
	}

	private void updateScripts() {
		callBehavior(b -> b.stepScript());
		if (stepToDoThisFrame == 1)
			callBehavior(b -> b.frameScript());
		updateAllScripts();
	}

	private void updatePostScripts() {
		callBehavior(b -> b.postStepScript());
		if (stepToDoThisFrame == 1)
			callBehavior(b -> b.postFrameScript());
		updateAllPostScripts();
	}

	/**
	 * Renders the room and its layers on the given PGraphics. The room must be
	 * loaded unless displayGraphicsWhenLoading() was called.
	 */
	public final void render(PGraphics graphics) {
		if (isRemoved)
			return;
		if (graphics == null)
			Selvoza.exception("A null PGraphics was passed to JRoom.render(PGraphics)");
		if (isLoaded() || isGraphicsDisplayedWhenLoading()) {
			PGraphics oldCanvas = getPrimaryCanvas();
			setRenderCanvas(graphics);
			render();
			setRenderCanvas(oldCanvas);
		} else
			Selvoza.exception(
				"You cannot render a room that is not loaded, if you really want it, you can call displayGraphicsWhenLoading();");
	}
	
	/**
	 * Hook called before rendering begins
	 */
	private final void beginRendering(PGraphics graphics) {
		
	}
	
	/**
	 * Hook called after rendering ends
	 */
	private void endRendering(PGraphics graphics) {
		
	}

	/**
	 * Drawing order: background, then graphics(), tile map, objects and aboveGraphics() under the
	 * camera transform, then the fade. Layers are drawn last, so they appear on top of the fade.
	 */
	private final void render() {
		beginRendering();
		camera.updateScaling();
		displayBackground();
		getCanvas().pushMatrix();
		camera.render();
		drawGraphics();
		drawTileLayer();
		drawAll();
		drawAboveGraphics();
		if (isDebug() || Selvoza.isDebug())
			showAllDebugInfo();
		getCanvas().popMatrix();
		endRendering();
		handleFade();
		forEachReadyLayer(layer -> {
			if (layer.isVisible())
				layer.render();
		});
	}

	/**
	 * In 3D, layers draw with the depth test off so they appear over the parent room regardless of
	 * depth.
	 */
	private final void beginRendering() {
		beginRendering(getCanvas());
		if (isLayer() && getCanvas().is3D())
			getCanvas().hint(DISABLE_DEPTH_TEST);
	}

	private final void endRendering() {
		if (isLayer() && getCanvas().is3D())
			getCanvas().hint(ENABLE_DEPTH_TEST);
		endRendering(getCanvas());
	}

	private final void updateCameraScripts() {
		if (getCamera() == null)
			return;

		// update cameras
		camera.setRoomFrequency(getFrequency());
		camera.updateScripts();
		if (stepToDoThisFrame == 1)
			camera.frameScript();
	}

	private final void displayLoading() {
		if (isVisible()) {
			getCanvas().pushMatrix();
			camera.render();
			loadingGraphicsManager();
			getCanvas().popMatrix();
		}
	}

	// Updates all objects variables and scripts
	private final void clearAllPhysicsCaches() {
		forEach(obj -> obj.clearPhysicsCache());
		forEachReadyLayer(layer -> layer.clearAllPhysicsCaches());
	}

	/**
	 * Objects that are not yet set up are skipped. Frame scripts run only on the last step of the
	 * frame, when one step remains.
	 */
	private final void updateAllScripts() {
		forEach(obj -> {
			if (!obj.isSetup())
				return;

			obj.setRoomFrequency(getFrequency());
			obj.updateScripts();
			if (stepToDoThisFrame == 1)
				obj.callBehavior(b -> b.frameScript());
		});
	}

	private final void updateAllPostScripts() {
		forEachUpdatable(obj -> {
			obj.callBehavior(b -> b.postStepScript());
			if (stepToDoThisFrame == 1)
				obj.callBehavior(b -> b.postFrameScript());
		});
	}

	// update all transformation vectors (loc, vel, speed, dim etc)s
	private final void updateAllTransforms() {
		forEach(obj -> obj.updateTransform());
	}

	// draw all objects using the translated visible dimensions
	private final void drawAll() {
		// The frequency is set before rendering so drawing uses the current time scale. Cameras,
		// tile-map-only objects and objects not yet set up are not drawn.
		forEach(obj -> {
			obj.setRoomFrequency(frequency);
			if (!(obj instanceof JCamera) && !obj.isDrawnOnlyOnTileMapLayer() && obj.isSetup())
				obj.render();
		});
	}

	// Update bounds transformations for all objects in the room
	private final void updateAllBoundsTransforms() {
		for (int i = 0; i < all.size(); i++)
			all.get(i).updateBoundsTransforms();
	}

	private final void stepMouseManager() {
		if (getParent().mousePressed)
			onClick(); // when a click is pressed
		else
			noClick(); // when a click is not pressed
	}

	// calls the draw method to show the drawings of this room
	private final void drawGraphics() {
		getCanvas().push();
		canvasCornerModes();
		callBehavior(b -> b.graphics());
		deleteColors();
		getCanvas().pop();
	}

	private final void drawAboveGraphics() {
		getCanvas().push();
		canvasCornerModes();
		callBehavior(b -> b.aboveGraphics());
		deleteColors();
		getCanvas().pop();
	}

	private final void deleteColors() {
		getCanvas().tint(-1);
		getCanvas().noFill();
	}

	// ---------------------------------- physics attributes ---------------------//
	private boolean isPhysicsUsed;

	public final boolean isPhysicsUsed() {
		return isPhysicsUsed;
	}

	public final void setPhysics(boolean usePhysics) {
		this.isPhysicsUsed = usePhysics;
	}

	// step the world simulation into the future
	private boolean simulating = false;

	private final void simulatePhysicsStep() {
		// The world always advances by 1/60 s. Changes in room frequency affect how many steps
		// run, not the size of each step.
		if (isPhysicsUsed()) {
			// tell the world to simulate the physics
			world.step(1 / 60f, getPrecision());

			world.clearForces();
		}

		// reset the updated positions data
		for (int i = 0; i < all.size(); i++)
			all.get(i).updatedTransforms = true;
	}

	boolean isSimulating() {
		return simulating;
	}

	private float fixedTimestepAccumulator_ = 0;
	private float fixedTimestepAccumulatorRatio_ = 0;
	private int stepToDoThisFrame = -1;

	// manages the physics cycle
	private void compute() {
		// reset the step count of this frame
		resetStepToDoThisFrame();

		// The loop body is empty because all the work happens in singleStep().
		while (singleStep())
			;
	}

	private int MAX_FRAME_STEP_COUNT = 5;

	/**
	 * Sets the maximum number of simulation steps executed in one frame.
	 * 
	 * @param maxFrameStepCount maximum number of steps to execute per frame
	 * @return the room on which it was called
	 */
	public final JRoom setMaxFrameStepCount(int maxFrameStepCount) {
		MAX_FRAME_STEP_COUNT = maxFrameStepCount;
		return this;
	}

	// Returns the amount of steps to simulate this frame
	// This will force a max number of steps if lagging
	int getStepToDoThisFrame() {
		if (stepToDoThisFrame > -1)
			return stepToDoThisFrame;

		// compute the total elapsed time since the last call to step
		float frameTime = getFrameTime() / 1000f * getFrequency();
		// add the timestep to the accumulator
		fixedTimestepAccumulator_ += frameTime;
		// compute the number of full timesteps we must procede with
		int nSteps = PApplet.floor(fixedTimestepAccumulator_ / (1 / 60f));
		// remove processed time from the accumulator
		fixedTimestepAccumulator_ -= nSteps * (1 / 60f);

		// After whole steps are removed, the leftover must be less than one step.
		assert fixedTimestepAccumulator_ < 1 / 60f;

		// use the leftover time to determine the interpolation factor
		fixedTimestepAccumulatorRatio_ = fixedTimestepAccumulator_ / (1 / 60f);

		// A frame that stalls for 200 ms yields 12 steps, which the default cap of 5 cuts down.
		stepToDoThisFrame = Math.min(nSteps, MAX_FRAME_STEP_COUNT);
		return stepToDoThisFrame;
	}

	/**
	 * Also resets layers, because each layer caches its own step count.
	 */
	private void resetStepToDoThisFrame() {
		stepToDoThisFrame = -1;
		forEachReadyLayer(layer -> layer.resetStepToDoThisFrame());
	}

	// manages the physics cycle
	private boolean singleStep() {
		int steps = getStepToDoThisFrame();
		if (steps > 0) {
			stepCount++;
			// Caches are cleared at the start of the step so queries made by scripts in this step
			// see current physics data.
			clearAllPhysicsCaches();
			// Queued tasks and pending object setups run before scripts, so objects added during
			// the previous step are set up before they are updated.
			handleEventLoop();
			handleAutoRemove();
			handleInputs();
			updateEverything();

			// The physics step follows the scripts, so forces and velocities set by scripts apply
			// in this same step.
			simulatePhysicsStep();

			updateAllBoundsTransforms();

			// Transforms are saved after the bounds update so the next step can compare against
			// positions at the end of this step.
			saveOldTransforms();

			handleParentObjs();

			stepMouseManager();

			simulating = true;
			stepToDoThisFrame--;
			simulatedTime += 1 / 60f;
		}
		// Read after the decrement. The last step therefore reports false for this room, even
		// though layers may still report true.
		boolean result = stepToDoThisFrame > 0;
		for (int i = 0; i < layers.size(); i++) {
			JRoom layer = layers.get(i);
			if (layer.isSetup())
				result = layer.singleStep() || result;
		}
		return result;
	}

	private final void enableTaskQueue() {
		taskQueue.setAsync(true);
		forEachLayer(layer -> layer.enableTaskQueue());
	}

	private final void disableTaskQueue() {
		taskQueue.setAsync(false);
		forEachLayer(layer -> layer.disableTaskQueue());
	}

	private synchronized void handleEventLoop() {
		taskQueue.execute();
		handleObjsSetup();
		forEach(obj -> obj.handleEventLoop());
	}

	private void updateEverything() {
		updateScripts();

		updateAllTransforms();

		updatePostScripts();
		updateBackground();
	}

	private void handleParentObjs() {
		forEach(obj -> obj.handleParentObj());
	}

	private void saveOldTransforms() {
		forEach(obj -> obj.saveOldTransform());
	}

	private void smoothStates_() {
		// compute the smooth stated based on the accumulator ratio
		float dt = (fixedTimestepAccumulatorRatio_ * (1 / 60f));
		for (Body body : world.getBodies()) {
			JObj obj = body.getObj();
			// Static bodies are skipped and keep whatever smoothed state they already have.
			if (obj.isStatic())
				continue;
			// set the smooth state for each body
			obj.smoothedPosition.set(body.getX() + dt * body.getVelocityX() * 1.0f,
				body.getY() + dt * body.getVelocityY() * 1.0f);
			obj.smoothedAngle = body.getRotation() + dt * body.getAngularVelocity();
		}
	}

	private void resetSmoothStates_() {
		// reset the smooth state of all non static bodies to their current state
		for (Body body : world.getBodies()) {
			JObj obj = body.getObj();
			if (obj.isStatic())
				continue;
			obj.smoothedPosition.set(body.getX(), body.getY());
			obj.smoothedAngle = body.getRotation();
		}
	}

	private long lastSystemTime = 0;
	private long frameTime = 17;

	/**
	 * On the first call lastSystemTime is 0, so frameTime keeps its initial 17 ms instead of the
	 * time since the epoch.
	 */
	private void calculateFrameTime() {
		long currentSystemTime = System.currentTimeMillis();
		if (lastSystemTime != 0)
			frameTime = currentSystemTime - lastSystemTime;
		lastSystemTime = currentSystemTime;
		forEachLayer(layer -> layer.calculateFrameTime());
	}

	long getFrameTime() {
		return frameTime;
	}

	/**
	 * Tells how many times per second the JRoom is being drawn, based on the
	 * duration of the last frame.
	 */
	public float getFrameRate() {
		return 1 / (getFrameTime() / 1000f);
	}

	private boolean hasBlackFrame = false;

	public final void setBlackFrame(boolean blackFrame) {
		hasBlackFrame = blackFrame;
	}

	public final boolean hasBlackFrame() {
		return hasBlackFrame;
	}

	void blackFrame() {
		Selvoza.blackFrame(this);
	}

	// rendering utilities

	/**
	 * <code>forEach(Consumer())</code> will do something to every object that is
	 * part of current room, including mouse and camera. Note that room layers are
	 * not included.
	 * 
	 * @param action the action executed on every object
	 */
	@Override
	public final void forEach(Consumer<? super JObj> action) {
		for (int i = 0; i < all.size(); i++)
			action.accept(all.get(i));
	}

	/**
	 * <code>forEachUpdatable(Consumer())</code> will do something to every object
	 * of current room that is to be updated. Note that the room layers are not
	 * included.
	 * 
	 * @param action the action executed on every updatable object
	 */
	private final void forEachUpdatable(Consumer<? super JObj> action) {
		for (int i = 0; i < all.size(); i++)
			if (all.get(i).toBeUpdated())
				action.accept(all.get(i));
	}

	/**
	 * <code>forEachNotPhysics(Consumer())</code> will do something to every
	 * updatable non-physics object that is part of current room. Note that the
	 * room layers are not included.
	 * 
	 * @param action the action executed on every non-physics object
	 */
	final void forEachNotPhysics(Consumer<? super JObj> action) {
		for (int i = 0; i < all.size(); i++) {
			JObj obj = all.get(i);
			if (!obj.isPhysics() && obj.toBeUpdated())
				action.accept(obj);
		}
	}

	/**
	 * <code>forEachStatic(Consumer())</code> will do something to every updatable
	 * static physics object that is part of current room. Note that the room
	 * layers are not included.
	 * 
	 * @param action the action executed on every static physics object
	 */
	final void forEachStatic(Consumer<? super JObj> action) {
		for (int i = 0; i < all.size(); i++) {
			JObj obj = all.get(i);
			if (obj.isStatic() && obj.isPhysics() && obj.toBeUpdated())
				action.accept(obj);
		}
	}

	/**
	 * <code>forEach(Predicate, Consumer)</code> will do something to objects that
	 * are part of current room and match the specified condition.
	 * 
	 * @param filter the condition
	 * @param action the action executed on every matching object
	 */
	@Deprecated
	public final void forEach(Predicate<? super JObj> filter, Consumer<? super JObj> action) {
		for (int i = 0; i < all.size(); i++)
			if (filter.test(all.get(i)))
				action.accept(all.get(i));
	}

	/**
	 * Call the same method for every object
	 * 
	 * this method is slow as hell, use only for debugging or for quick test
	 * purposes
	 * 
	 * @param callback the callback method to call
	 * @deprecated use <code>forEach(Consumer())</code>instead
	 */
	@Deprecated
	public final void forEach(String callback) {
		// call the method for every object in the game
		for (JObj obj : all)
			Selvoza.call(obj, callback);
	}

	/**
	 * Call the same method for every object
	 * 
	 * this method is slow as hell, use only for debugging or for quick test
	 * purposes.
	 * 
	 * @param callback the callback method to call
	 * @param objs     exceptions objects
	 * @deprecated use <code>forEach(Consumer())</code> instead
	 */
	@Deprecated
	public final void forEachExcept(String callback, JObj... objs) {

		for (JObj obj : all) {
			boolean toCall = true;
			for (JObj param : objs) {
				if (param == obj)
					toCall = false;
			}
			if (toCall)
				Selvoza.call(obj, callback);
		}
	}

	/**
	 * Call the same method for every object
	 * 
	 * this method is slow as hell, use only for debugging or for quick test
	 * purposes.
	 * 
	 * @param callback the callback method to call
	 * @param ids      ids of the exceptions objects
	 * @deprecated use <code>forEach(Consumer())</code> instead
	 */
	@Deprecated
	public final void forEachExcept(String callback, Object... ids) {
		// call the method for every object in the game

		for (JObj obj : all) {
			boolean toCall = true;
			for (Object id : ids) {
				if (obj.equalsTo(id))
					toCall = false;
			}
			if (toCall)
				Selvoza.call(obj, callback);
		}
	}

	private boolean isOnScreen = false;
	private boolean wasOnScreen = false;

	public final boolean isOnScreen() {
		return isOnScreen;
	}

	private boolean isRunning = false;

	/**
	 * Request if the method <code>draw()</code> is executing.
	 * 
	 * @return true while draw() is executing, false otherwise
	 */
	public final boolean isRunning() {
		return isRunning;
	}

	/**
	 * Called when the room starts being displayed.
	 */
	@Override
	@SelvozaMethod
	@Obfuscation(exclude = true)
	public void onDisplayBegin() {
	}

	/**
	 * Called when the room stops being displayed.
	 */
	@Override
	@SelvozaMethod
	@Obfuscation(exclude = true)
	public void onDisplayEnd() {
	}

	private JTimer changeTimer = new JTimer();
	private JRoom nextRoom;

	/**
	 * Used internaly by the engine to change the room at a given time, prefer
	 * calling <code>Selvoza.changeRoom(JRoom)</code> method
	 */
	public final void changeRoom(JRoom nextRoom) {
		Selvoza.changeRoom(nextRoom);
	}

	/**
	 * Changes the room after some time
	 * 
	 * @param nextRoom   the room to change
	 * @param seconds the time in seconds before changing the room
	 */
	public final void changeRoom(JRoom nextRoom, float seconds) {
		// A delay of zero changes room at once. A negative delay is ignored. A pending delayed
		// change is never replaced.
		if (seconds == 0) {
			changeRoom(nextRoom);
		}
		if (seconds < 0)
			return;
		if (!changeTimer.isOn() && changeTimer.getAbsoluteMillis() == 0) {
			changeTimer.restart(seconds);
			this.nextRoom = nextRoom;
		}
	}

	/**
	 * The timer having run, shown by nonzero elapsed time, and then stopped means it has expired.
	 * The timer is reset before the change, so the change happens once.
	 */
	private final void handleAutoChange() {
		changeTimer.setFrequency(getFrequency());
		if (!changeTimer.isOn() && changeTimer.getAbsoluteMillis() != 0) {
			changeTimer.reset();
			changeRoom(nextRoom);
		}
		forEachReadyLayer(layer -> layer.handleAutoChange());
	}

	// ----- TOOLS -------//
	// creates walls around the room
	public final JRoom close() {
		bottom = new JWall(BOTTOM, this);
		top = new JWall(TOP, this);
		left = new JWall(LEFT, this);
		right = new JWall(RIGHT, this);
		return this;
	}

	public final JRoom close(int... sides) {
		for (int side : sides)
			if (side == BOTTOM)
				bottom = new JWall(BOTTOM, this);
			else if (side == TOP)
				top = new JWall(TOP, this);
			else if (side == LEFT)
				left = new JWall(LEFT, this);
			else if (side == RIGHT)
				right = new JWall(RIGHT, this);
		return this;
	}

	public final JRoom closeVisible() {
		close();
		bottom.setVisible(true);
		top.setVisible(true);
		left.setVisible(true);
		right.setVisible(true);
		return this;
	}

	// removes walls from the room
	public final JRoom open(int... walls) {

		for (int wall : walls) {
			switch (wall) {
				case RIGHT:
					forcedRemove(right);
					right = null;
					break;
				case LEFT:
					forcedRemove(left);
					left = null;
					break;
				case TOP:
					forcedRemove(top);
					top = null;
					break;
				case BOTTOM:
					forcedRemove(bottom);
					bottom = null;
					break;
			}

		}
		return this;
	}

	private static final float GRAVITY_SCALE = 500;
	PVector gravity;

	/**
	 * changes the gravity of this room to a specific number value in both x and y
	 * axis
	 * 
	 * @param x the horizontal gravity
	 * @param y the vertical gravity
	 * @return this room after gravity changing
	 */

	public final JRoom setGravity(float x, float y) {
		gravity.set(x, y);
		world.setGravity(gravity.x * GRAVITY_SCALE, gravity.y * GRAVITY_SCALE);
		return this;
	}

	/**
	 * changes the gravity of this room to a specific number value, redirects
	 * gravity to vertical
	 * 
	 * @param newGravity the value of the gravity
	 * @return this room after gravity changing
	 * @deprecated use <code>setGravity(float, float)</code> instead and give 0 to
	 *             any parameter you don't need
	 * 
	 */
	@Deprecated
	public final JRoom setGravity(float newGravity) {
		return setGravity(0, newGravity);
	}
	
	public final JRoom setGravityX(float newGravity) {
		return setGravity(newGravity, getGravityY());
	}

	public final JRoom setGravityY(float newGravity) {
		return setGravity(getGravityX(), newGravity);
	}

	/**
	 * changes the gravity of this room to a specific number value in the desired
	 * direction
	 * 
	 * @param newGravity the value of the gravity
	 * @param newDir     the direction of the gravity force
	 * @return this room after gravity changing
	 */
	@Deprecated
	public final JRoom setGravityFromDir(float newGravity, float newDir) {
		// PI / 2 is added so that a direction of 0 points along +y.
		PVector vect = PVector.fromAngle(newDir + PI / 2);
		vect.setMag(newGravity);
		gravity.set(vect);
		world.setGravity(gravity.x * GRAVITY_SCALE, gravity.y * GRAVITY_SCALE);
		return this;
	}

	/**
	 * rotates gravity by the specified angle in radian
	 * 
	 * @param angle the value to be added to gravity angle
	 * @return this room after gravity changing
	 */
	public final JRoom setGravityAngle(float angle) {
		gravity.rotate(angle);
		world.setGravity(gravity.x * GRAVITY_SCALE, gravity.y * GRAVITY_SCALE);
		return this;
	}

	/**
	 * changes the gravity of this room to a specific direction
	 * 
	 * @param newDir the direction of the gravity force (angle in radians)
	 * @return this room after gravity changing
	 * @deprecated use <code>setGravityAngle()</code> instead
	 */
	@Deprecated
	public final JRoom setGravityDirection(float newDir) {
		PVector vect = PVector.fromAngle(newDir + PI / 2);
		vect.setMag(gravity.mag());
		gravity.set(vect);
		world.setGravity(gravity.x * GRAVITY_SCALE, gravity.y * GRAVITY_SCALE);
		return this;
	}

	public final float getGravity() {
		return gravity.mag();
	}

	public final float getGravityX() {
		return gravity.x;
	}

	public final float getGravityY() {
		return gravity.y;
	}

	public final float getGravityAngle() {
		return gravity.heading();
	}

	final void addBasics() {
		isRemoved = false;
		if (camera != null)
			add(camera);
		if (mouse != null)
			add(mouse);
	}

	/**
	 * @deprecated use <code>add(JObj)</code> instead
	 */
	@Deprecated
	public final JRoom addObj(JObj obj) {
		return forcedAdd(obj);
	}

	public JRoom add(JObj obj) {
		// -1 appends when the add runs; a size taken now would put objects queued in the same step
		// in reverse order.
		return add(obj, -1);
	}

	public JRoom add(JObj... objs) {
		for (JObj obj : objs)
			add(obj);
		return this;
	}

	/**
	 * While the room is drawn, adds are queued and applied at the next event loop, so the object
	 * list does not change during iteration. Otherwise the object is added at once. A null obj is
	 * ignored.
	 */
	public JRoom add(JObj obj, int index) {
		if (obj == null)
			return this;

		if (!isOnScreen())
			forcedAdd(index, obj);
		else
			queuedAdd(index, obj);

		return this;
	}

	/**
	 * The object is detached from its old room and gets its room reference right away, even though
	 * it enters the list only when the queued task runs. If it is added to another room before
	 * then, that later add wins and the task does nothing.
	 */
	final void queuedAdd(int index, JObj obj) {
		if (obj == null)
			return;

		if (obj.getRoom() != null)
			obj.getRoom().removeAndAdd(obj);

		Task addObjTask = () -> {
			if (obj.room == this || obj.room == null)
				executeAdd(index, obj);
		};
		async(addObjTask);
		obj.room = this;
	}

	private JRoom forcedAdd(JObj obj) {
		return forcedAdd(all.size(), obj);
	}

	private JRoom forcedAdd(int index, JObj obj) {
		return executeAdd(index, obj);
	}

	/**
	 * Adding an object twice is a no-op. An index outside 0 to size-1 appends to the end. If the
	 * object belongs to another room, it is taken out of that room first.
	 */
	private final JRoom executeAdd(int index, JObj obj) {
		if (obj == null) {
			Selvoza.warning("A null object was passed to JRoom.add(JObj) function");
			return this;
		}

		if (contains(obj))
			return this;

		if (obj.getRoom() != null && obj.getRoom() != this)
			obj.getRoom().executeRemove(obj);

		obj.setParent(parent);

		if (index < all.size() && index >= 0)
			all.add(index, obj);
		else
			all.add(obj);

		// A later object with the same string replaces the earlier one in the search map.
		searchMap.put(obj.getString(), obj);

		obj.room = this;
		if (obj.isPhysicsUsed)
			addBody(obj);

		obj.setMouseInteraction(getMouseInteraction());

		// set the modifiable objects
		if (!(obj instanceof JWall))
			obj.applyStateBackup();

		obj.setTimersRoom(this);

		obj.updateAutoRemoveOnRoomChange();

		obj.callBehavior(b -> b.onAdd());

		return this;
	}

	/**
	 * Remove the specified object from the current room.
	 * 
	 * @param obj object that is on the room
	 * @deprecated use <code>remove(JObj)</code> instead
	 */
	@Deprecated
	public final void removeObj(JObj obj) {
		remove(obj);
	}

	/**
	 * Remove all objects that makes the condition true
	 * 
	 * @param filter condition for removing
	 */
	public final void removeAll(Predicate<? super JObj> filter) {
		for (JObj obj : applyFilter(all, filter))
			obj.remove();
	}

	// remove all objects from the passed class
	public final void removeAll(Class<? extends JObj> classToDelete) {
		removeAll(obj -> classToDelete.isInstance(obj));
	}

	// remove all objects with the passed general name
	public final void removeAll(String generalName) {
		removeAll(obj -> obj.getGeneralName().equals(generalName));
	}

	// removes the object with the given id
	public final JRoom remove(String objID) {
		return remove(getObj(objID));
	}

	/**
	 * Remove the specified object from the current room.
	 * 
	 * @param obj object that is on the room
	 */
	public final JRoom remove(JObj obj) {
		if (obj == null)
			return this;
		if (!isOnScreen())
			forcedRemove(obj);
		else
			queuedRemove(obj);
		return this;
	}

	/**
	 * Remove the specified objects from the current room.
	 * 
	 * @param objs objects that are on the room
	 */
	public final JRoom remove(JObj... objs) {
		for (JObj obj : objs)
			remove(obj);
		return this;
	}

	/**
	 * Takes the object out of this room without calling onRemove, because it is moving to another
	 * room.
	 */
	private final void removeAndAdd(JObj obj) {
		if (!isOnScreen())
			executeRemove(obj);
		else
			async(() -> executeRemove(obj));
	}

	// Removes the object to the current room
	private final JRoom forcedRemove(JObj obj) {
		if (obj != null && obj.getRoom() == this) {
			obj.callBehavior(b -> b.onRemove());
			executeRemove(obj);
			// Pooled objects go back to the pool when removed, not when they move to another room.
			if (obj.isPoolingEnabled())
				JObjPool.add(obj);
		}
		return this;
	}

	final void queuedRemove(JObj obj) {
		async(() -> forcedRemove(obj));
	}

	// internal function to do the job of removing the object
	final void executeRemove(JObj obj) {
		if (obj == getMouse())
			return;
		if (obj == getCamera())
			return;
		if (obj.getRoom() != this)
			return;

		// save the state backup
		obj.stateBackup();

		all.remove(obj);
		searchMap.remove(obj.getString());
		if (obj.body != null)
			removeBody(obj);

		obj.room = null;
		obj.setSetup(false);
	}

	/**
	 * Removes current room from Selvoza program unless it is running draw()
	 */
	@Deprecated
	public final void remove() {
		if (!isRunning())
			executeRemove();
	}

	/**
	 * Forcefully Removes current room from Selvoza program. It should executed only
	 * when room is in not in draw() mode.
	 */
	@Deprecated
	public final void forcedRemove() {
		executeRemove();
	}

	/**
	 * The test room is never removed. Pending tasks run once and are then dropped. Layers are
	 * removed deepest first, before this room detaches from its own parent. If this was the
	 * current room, the test room becomes current.
	 */
	private final void executeRemove() {
		if (this == Selvoza.getTestRoom())
			return;
		taskQueue.execute();
		taskQueue.clear();
		controls.clear();
		deleteAll();
		clearAllPhysicsCaches();
		for (int i = layers.size() - 1; i >= 0; i--) {
			JRoom layer = layers.get(i);
			layer.executeRemove();
		}
		clearLayers();
		removeFromParentRoom();
		if (Selvoza.currentRoom == this)
			Selvoza.currentRoom = Selvoza.getTestRoom();
		isRemoved = true;
	}

	@Deprecated
	@SelvozaMethod
	public void onRemove() {
	}

	// add a physics body to the world
	void addBody(JObj obj) {
		Body body = obj.body;
		if (body == null)
			return;

		world.addBody(body);
	}

	// internal function to remove a body from the world
	final void removeBody(JObj obj) {
		Body body = obj.body;
		if (body == null)
			return;

		world.removeBody(body);
	}

	/**
	 * Create a new default 2x2 box object in this room.
	 * 
	 * @return the new JObj
	 */
	public JObj createObj() {
		return new JObj(2, 2, this);
	}

	/**
	 * Create a new default box object of width x height in this room.
	 * 
	 * @return the new JObj
	 */
	public JObj createObj(float width, float height) {
		return new JObj(width, height, this);
	}

	/**
	 * Create a new default square object of dim x dim in this room.
	 * 
	 * @return the new JObj
	 */
	public JObj createObj(float dim) {
		return new JObj(dim, dim, this);
	}

	/**
	 * Create a new default box object of width x height at the given position in
	 * this room.
	 * 
	 * @return the new JObj
	 */
	public JObj createObj(float x, float y, float width, float height) {
		return new JObj(x, y, width, height, this);
	}

	/**
	 * Create a new object of the given class with the given constructor
	 * parameters.
	 * 
	 * @param objClass the class of the object to construct
	 * @return the new object
	 */
	@SuppressWarnings("unchecked")
	public <T extends JObj> T createObj(Class<T> objClass, Object... params) {
		return (T)JCaller.newInstance(objClass, params);
	}

	/**
	 * Check if room contains Obj object
	 * 
	 * @param obj the object that is seached for
	 */
	public final boolean contains(JObj obj) {
		return all.contains(obj);
	}

	// Check if room contains Body object
	final boolean containsBody(JObj obj) {
		return world.getBodies().contains(obj.body);
	}

	/**
	 * @deprecated use <code>getObjCount()</code> instead
	 * @return the number of objects minus one
	 */
	@Deprecated
	public final int getNumberOfObj() {
		return all.size() - 1;
	}

	/**
	 * Get the number of objects in the current room. Camera and mouse objects are
	 * NOT be included in the list.
	 * 
	 * @return the number of objects
	 */
	public final int getObjCount() {
		int count = all.size();
		if (getMouse() != null && getMouse().getRoom() == this)
			count--;
		if (getCamera() != null && getCamera().getRoom() == this)
			count--;
		return count >= 0 ? count : 0;

	}

	/**
	 * Get the number of objects that are instance of the given class
	 * 
	 * @param objClass the class to compares with
	 * @return the number of objects
	 */
	public final int getObjCount(Class<? extends JObj> objClass) {
		if (objClass == null)
			return 0;
		int count = 0;
		for (JObj obj : all) {
			if (objClass.isInstance(obj))
				count++;
		}
		return count >= 0 ? count : 0;
	}

	/**
	 * Get the number of objects in the current room with the specified id.
	 * 
	 * @param id object that is seached for
	 * @return the number of objects with the id
	 */
	public final int getObjCount(Object id) {
		if (id == null)
			return 0;
		int count = 0;
		for (JObj obj : all) {
			if (removeID(obj.toString()).equals(id.toString()))
				count++;
		}
		return count >= 0 ? count : 0;

	}

	/**
	 * Strips a trailing underscore and number, so "enemy_12" becomes "enemy". A name without that
	 * suffix is left unchanged.
	 */
	private static final String removeID(String name) {
		return name.replaceFirst("[_][0-9]+$", "");
	}

	/**
	 * Searches the object with the given id in the root room and its layers
	 * 
	 * @param id The id of the desired object
	 * @return the object with the given id, null if there is none
	 */
	public final JObj getObj(String id) {
		return getObj(id, JObj.class);
	}

	/**
	 * @param name            The name of the desired object
	 * @param instanceCounter Number of the object instance to search for
	 * @return the object with the given name and instance number
	 */
	public final JObj getObj(String name, int instanceCounter) {
		return getObj(name + "_" + instanceCounter);
	}

	/**
	 * Searches the object with the given id in the root room and its layers
	 * 
	 * @param id       The id of the desired object
	 * @param objClass the class of the object
	 * @return the object with the given id cast to the given class, null if there
	 *         is none
	 */
	public final <T extends JObj> T getObj(String id, Class<T> objClass) {
		JRoom root = getRootRoom();
		return root.recursiveObjSearch(id, objClass);
	}

	/**
	 * Get the first object of this room that is instance of the given class.
	 * 
	 * @param objClass the class of the object
	 * @return the first matching object, null if there is none
	 */
	public final <T extends JObj> T getObj(Class<T> objClass) {
		return getObj(objClass, null);
	}

	/**
	 * Get the first match of the object contained in this room. The first object
	 * matching the criteria is returned. If there are none, null is returned.
	 * 
	 * @param filter the custom condition
	 * @return the first matching object
	 */

	public final JObj getObj(Predicate<? super JObj> filter) {
		return getObj(JObj.class, filter);
	}

	/**
	 * Get the first match of the object contained in this room. The first object
	 * matching the criteria is returned. If their are none, null is returned.
	 * 
	 * @param objClass the class of the object
	 * @param filter   the custom condition
	 * @return the first matching object
	 */
	public final <T extends JObj> T getObj(Class<T> objClass, Predicate<? super T> filter) {
		List<T> allResults = getAll(objClass, filter);
		return allResults.size() > 0 ? allResults.get(0) : null;
	}

	/**
	 * Looks the id up in this room's search map and then in layers, depth first. The first match
	 * found wins. A match of the wrong class is treated as not found.
	 */
	private final <T extends JObj> T recursiveObjSearch(String id, Class<T> objClass) {
		JObj found = null;
		// check current room objs

		if (id != null)
			found = searchMap.get(id.toString());

		T result;
		if (id != null && found != null) {
			try {
				result = objClass.cast(found);
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		} else
			result = null;

		// check in children rooms
		if (result == null) {
			for (JRoom layer : getLayers()) {
				result = layer.recursiveObjSearch(id, objClass);
				if (result != null)
					return result;
			}
		}
		return result;
	}

	/**
	 * @return the root room (top parent room)
	 */
	public final JRoom getRootRoom() {
		if (getParentRoom() == null)
			return this;
		else
			return getParentRoom().getRootRoom();
	}

	/**
	 * @param roomClass class of the room that is querried
	 * @return the root room (top parent room)
	 */
	@SuppressWarnings("unchecked")
	public final <T extends JRoom> T getRootRoom(Class<T> roomClass) {
		if (getParentRoom(roomClass) == null)
			return (T)this;
		else
			return getParentRoom(roomClass).getRootRoom(roomClass);
	}

	/**
	 * Remove all object in the current room, except the camera and the mouse.
	 */
	public final JRoom clear() {
		// remove all objects from the game

		for (int i = all.size() - 1; i >= 0; i--) {
			JObj obj = all.get(i);
			if (obj != camera && obj != mouse)
				forcedRemove(all.get(i));
		}
		return this;
	}

	/**
	 * Delete all object in the current room, including mouse and camera.
	 */
	private final void deleteAll() {
		// remove all objects from the game
		for (int i = all.size() - 1; i >= 0; i--)
			forcedRemove(all.get(i));
		all.clear();
	}

	static final <T extends JObj> List<T> applyFilter(List<T> collection, Predicate<? super T> filter) {
		return collection.stream().filter(filter).collect(Collectors.toList());
	}

	/**
	 * Get all the object contained in this room.
	 * 
	 * @return a copy of the list of objects of this room
	 */
	public final List<JObj> getAll() {
		return new ArrayList<JObj>(all);
	}

	/**
	 * Get all the object contained in this room that respect the given condition.
	 * 
	 * @return the corresponding list of this room that can be itereted
	 */
	public final <T extends JObj> List<JObj> getAll(Predicate<? super JObj> filter) {
		return applyFilter(all, filter);
	}

	/**
	 * Get all the object contained in this room that are instance of the given
	 * class.
	 * 
	 * @return the corresponding list of this room that can be itereted
	 */
	public final <T extends JObj> List<T> getAll(Class<T> classValue) {
		return getAll(classValue, null);
	}

	/**
	 * Get all the object contained in this room that are instance of the given
	 * class and respect the given condition.
	 * 
	 * @return the corresponding list of this room that can be itereted
	 */
	@SuppressWarnings("unchecked")
	public final <T extends JObj> List<T> getAll(Class<T> classValue, Predicate<? super T> filter) {
		ArrayList<T> result = new ArrayList<T>(all.size());
		for (JObj obj : getAll()) {
			if (classValue.isInstance(obj) && (filter == null || filter.test((T)obj)))
				result.add((T)obj);
		}
		return result;
	}

	/**
	 * Get all the object contained in this room with the given general name
	 * 
	 * @return the corresponding list of this room with same name
	 */
	public final List<JObj> getAll(Object id) {
		ArrayList<JObj> result = new ArrayList<JObj>(all.size());
		for (JObj obj : getAll())
			if (obj.getGeneralName().equals(id.toString()))
				result.add(obj);
		return result;
	}

	/**
	 * To get an object from his id. If no object is found, returns Selvoza
	 * default object to avoid null pointer exception.
	 * 
	 * @deprecated use <code>getObj(String)</code> or
	 *             <code>getObj(String, int)</code> instead
	 * @param objId the wanted id
	 */
	@Deprecated
	public final JObj get(Object objId) {
		for (JObj obj : getAll())
			if (obj.equalsTo(objId))
				return obj;
		return Selvoza.getDefaultObj();
	}

	public final JObj getObjAt(float x, float y) {
		List<JObj> allObjAt = getAllObjsAt(x, y);
		if (allObjAt.size() == 0)
			return Selvoza.getDefaultObj();
		else
			return allObjAt.get(0);
	}

	public final ArrayList<JObj> getAllObjsAt(float x, float y) {
		return getAllObjsAt(x, y, null);
	}

	/**
	 * With physics on, bodies found by the world are checked along with non-physics objects found
	 * by point tests. With physics off, every updatable object is tested by point. The mouse and
	 * cameras are always excluded.
	 */
	public final ArrayList<JObj> getAllObjsAt(float x, float y, Predicate<? super JObj> filter) {
		// returns all the objects that are substantially at the given position
		ArrayList<JObj> result = new ArrayList<>();
		ArrayList<Body> bodies = world.getBodies(x, y, true, 10);

		if (isPhysicsUsed()) {
			for (Body body : bodies)
				if (body != null && body.getObj() != mouse && !(body.getObj() instanceof JCamera)
					&& !body.getObj().isCorpse() && body.getObj().toBeUpdated() && (filter == null || filter
						.test(body.getObj())))
					result.add(body.getObj());

			// test the non-physic objects
			forEachNotPhysics(obj -> {
				if (obj.containsPoint(x, y) && obj != mouse && !(obj instanceof JCamera)
					&& (filter == null || filter.test(obj)))
					result.add(obj);
			});
		} else {
			for (JObj obj : getAll()) {
				if (obj.toBeUpdated() && obj.containsPoint(x, y) && obj != mouse && !(obj instanceof JCamera)
					&& (filter == null || filter.test(obj)))
					result.add(obj);
			}
		}
		return result;
	}

	/**
	 * alternate method to get the object under the actual mouse position. Returns
	 * Selvoza default object if no object is found to avoid null pointer
	 * exceptions.
	 * 
	 * @return the first object under the mouse
	 */
	public final JObj getUnderMouse() {

		if (isOnScreen())
			for (JObj obj : getAllObjsAt(mouseX, mouseY))
				if (obj != Selvoza.getDefaultObj() && obj != getMouse())
					return obj;

		return Selvoza.getDefaultObj();
	}

	// Auto remove method
	@Deprecated
	JTimer autoRemoveTimer = new JTimer();

	/**
	 * Starts the auto remove timer of the room
	 * 
	 * @param seconds the time the room needs to exist
	 */
	@Deprecated
	public final JRoom autoRemove(float seconds) {
		if (seconds < 0)
			return this;
		if (!autoRemoveTimer.isOn() && autoRemoveTimer.getAbsoluteMillis() == 0) {
			autoRemoveTimer.restart(seconds);
			return this;
		}
		return this;
	}

	private final void handleAutoRemove() {
		forEach(obj -> obj.handleAutoRemove());
	}

	/**
	 * Call a method of the game after specified amount of time. You must enter the
	 * time in seconds.
	 * 
	 * @param seconds the time before calling the method
	 * @param method  the name of the callback method
	 * @param params  parameters for the callback function
	 * @deprecated use <code>runLater(float, Runnable)</code> instead
	 */
	@Deprecated
	public final void runLater(float seconds, String method, Object... params) {
		Selvoza.runLater(seconds, this, method, params);
	}

	public final void async(Task task) {
		taskQueue.add(task);
	}

	/**
	 * Re-queues itself on every run until the room is loaded, so the task runs once after loading.
	 */
	public final void asyncLoaded(Task task) {
		taskQueue.add(() -> {
			if (isLoaded())
				task.execute();
			else
				asyncLoaded(task);
		});
	}

	public final void toBackground(JObj obj) {
		async(() -> executeToBackground(obj));
	}

	public final void toForeground(JObj obj) {
		async(() -> executeToForeground(obj));
	}

	/**
	 * Puts the object at index 2. That position is only correct if the camera and the mouse occupy
	 * indexes 0 and 1. Objects not in the room are ignored.
	 */
	private final void executeToBackground(JObj obj) {
		if (!all.remove(obj))
			return;
		// the first two objects are the camera and the mouse
		all.add(2, obj);
	}

	private final void executeToForeground(JObj obj) {
		if (!all.remove(obj))
			return;
		all.add(obj);
	}

	private int precision = 10;

	/**
	 * Sets the precision of the physics simulation. Changing it affects the speed.
	 * 
	 * @param precision the quality of physics simulation, default is 10, values
	 *        below 1 are set to 1
	 * @return the room on which it was called
	 */
	public final JRoom setPrecision(int precision) {
		if (precision > 0)
			this.precision = precision;
		else
			this.precision = 1;
		return this;
	}

	public final int getPrecision() {
		return precision;
	}

	private boolean grabbable;

	/**
	 * Sets whether the objects of the current room can be grabbed with the mouse.
	 * Camera and mouse are not affected.
	 * 
	 * @param newValue true to allow grabbing
	 * @return this room
	 */
	public final JRoom setMouseInteraction(boolean newValue) {
		grabbable = newValue;
		for (JObj obj : all)
			if (!(obj instanceof JCamera) && !(obj instanceof JMouse)
				&& obj != Selvoza.getDefaultObj())
				obj.setMouseInteraction(newValue);
		return this;
	}

	/**
	 * get the grabbable possibility of the current room
	 * 
	 * @return a boolean
	 * @see JRoom#setMouseInteraction(boolean)
	 */
	public final boolean getMouseInteraction() {
		return grabbable;
	}

	/**
	 * get the current room JMouse objet.
	 * 
	 * @return <code>JMouse</code> object
	 */
	public final JMouse getMouse() {
		return mouse;
	}

	public float mouseX;
	public float mouseY;
	public float pmouseX;
	public float pmouseY;
	public final JMouse mouse;
	
	/**
	 * @return the object relative x position of the mouse in the room. You can also
	 *         use the getMouse() method to get the mouse object and call the get
	 *         X() method to get the mouse's position
	 */

	public final float getMouseX() {
		return mouseX;
	}

	/**
	 * @return the object relative y position of the mouse in the room. You can also
	 *         use the getMouse() method to get the mouse object and call the get
	 *         Y() method to get the mouse's position
	 */

	public final float getMouseY() {
		return mouseY;
	}

	/**
	 * @return the previous object relative x position of the mouse in the room.
	 */
	public final float getPreviousMouseX() {
		return pmouseX;
	}

	/**
	 * @return the previous object relative y position of the mouse in the room.
	 */
	public final float getPreviousMouseY() {
		return pmouseY;
	}

	/**
	 * @return true if the mouse is pressed, false otherwise
	 */
	public final boolean isMousePressed() {
		return mousePressed;
	}

	/**
	 * @return true if the room's mouse has moved on the x or y axis
	 */
	public final boolean isMouseMoving() {
		return !(mouseX == pmouseX && mouseY == pmouseY);
	}

	/**
	 * boolean value that states the mouse is pressed or not
	 */
	public boolean mousePressed;

	/**
	 * Window coordinates are scaled to canvas pixels before mapping to room space. For example, a
	 * 400-wide window with an 800-wide canvas gives a scale of 2. NaN results, for instance from a
	 * zero scaling, are replaced with 0.
	 */
	private void updateMouse(float mouseX, float mouseY) {
		// sets the global accessible mouse variables
		mousePressed = getParent().mousePressed;

		float mouseXScale = getCanvas().width / (float)getParent().width;
		float mouseYScale = getCanvas().height / (float)getParent().height;

		pmouseX = screenToRoomX(getParent().pmouseX * mouseXScale);
		pmouseY = screenToRoomY(getParent().pmouseY * mouseYScale);
		this.mouseX = screenToRoomX(mouseX * mouseXScale);
		this.mouseY = screenToRoomY(mouseY * mouseYScale);

		if (Float.isNaN(this.mouseX))
			this.mouseX = 0;
		if (Float.isNaN(this.mouseY))
			this.mouseY = 0;
		if (Float.isNaN(pmouseX))
			pmouseX = 0;
		if (Float.isNaN(pmouseY))
			pmouseY = 0;

		getMouse().updatePosition();
	}

	// Mouse events
	private int mouseWheelCount = 0;

	/**
	 * Used internaly to scroll (zoom)
	 */
	public final int getMouseWheelCount() {
		return mouseWheelCount;
	}

	private void updateAllMouses() {
		updateMouse(getParent().mouseX, getParent().mouseY);
		for (JRoom layer : getLayers())
			layer.updateAllMouses();
	}

	private void layersMouseEvent(MouseEvent event) {
		for (JRoom layer : getLayers())
			layer.processingMethods.methods.mouseEvent(event);
	}

	private final void allMouseEvents(MouseEvent event) {
		forEach(obj -> {
			if (obj.toBeUpdated())
				obj.mouseEvent(event);
		});
	}

	private void layersPre() {
		for (JRoom layer : getLayers())
			layer.processingMethods.methods.pre();
	}

	private void layersPost() {
		for (JRoom layer : getLayers())
			layer.processingMethods.methods.post();
	}

	private JRoom ref = this;

	private class ProcessingMethods {
		Methods methods = new Methods();

		public class Methods {
			/**
			 * Ignores events while the room is not drawn. Errors are caught and printed so that
			 * layers still receive the event afterwards.
			 */
			public void mouseEvent(MouseEvent event) {
				try {
					if (!isOnScreen())
						return;

					switch (event.getAction()) {
						case MouseEvent.PRESS:
							if (isOnScreen()) {
								ref.callBehavior(b -> b.click());
								ref.callBehavior(b -> b.mousePressed());
							}
							// Grabbing starts only if the room allows interaction and the object
							// under the mouse does too. getUnderMouse() returns the default object
							// rather than null when nothing is found.
							if (grabbable && getUnderMouse().getMouseInteraction())
								getMouse().grab();
							break;

						case MouseEvent.RELEASE:
							if (isOnScreen()) {
								ref.callBehavior(b -> b.endClick());
								ref.callBehavior(b -> b.mouseReleased());
								ref.callBehavior(b -> b.clickAction());
							}
							if (grabbable)
								getMouse().release();
							break;

						case MouseEvent.DRAG:
							if (isOnScreen())
								ref.callBehavior(b -> b.drag());
							break;

						case MouseEvent.WHEEL:
							// Stores the wheel count for scrollManager(), which reads it later in
							// the same frame.
							mouseWheelCount = event.getCount();
							break;
					}
					allMouseEvents(event);
				} catch (Exception e) {
					e.printStackTrace();
				}
				layersMouseEvent(event);
			}

			/**
			 * Runs before each frame of the parent PApplet. Controllers are resumed or paused to
			 * follow whether the room was drawn last frame. The flag is then cleared, and drawRoom
			 * sets it again if the room is drawn.
			 */
			public final void pre() {
				if (isOnScreen()) {
					if (areControllerPaused) {
						resumeAllControllers();
						areControllerPaused = false;
					}
				} else if (!areControllerPaused) {
					pauseAllControllers();
					areControllerPaused = true;
				}
				layersPre();
				isOnScreen = false;
			}

			/**
			 * wasOnScreen records this frame's state, so onDisplayEnd fires only on the transition
			 * from drawn to not drawn.
			 */
			public final void post() {

				if (!isOnScreen() && wasOnScreen)
					ref.callBehavior(b -> b.onDisplayEnd());
				wasOnScreen = isOnScreen();
				layersPost();
			}

		}

	}

	private TransformMatrix pointMappingMatrix = Matrix.createTransformMatrix();
	private PVector pointMappingVector = new PVector();

	/**
	 * Converts a length from screen to room units, using the scaling of the
	 * camera
	 * 
	 * @return the converted value
	 */
	public final float screenToRoom(float value) {
		return value / getScaling();
	}

	public final float roomToScreen(float value) {
		return value * getScaling();
	}

	/**
	 * @return the x coordinate mapped from screen to room
	 */
	public final float screenToRoomX(float point) {
		pointMappingVector.x = point;
		pointMappingVector.y = 0;
		applyPointMapping();
		return pointMappingVector.x;
	}

	/**
	 * @return the y coordinate mapped from screen to room
	 */
	public final float screenToRoomY(float point) {
		pointMappingVector.x = 0;
		pointMappingVector.y = point;
		applyPointMapping();
		return pointMappingVector.y;
	}

	/**
	 * @return the x coordinate mapped from room to screen
	 */
	public final float roomToScreenX(float point) {
		pointMappingVector.x = point;
		pointMappingVector.y = 0;
		reversePointMapping();
		return pointMappingVector.x;
	}

	/**
	 * @return the y coordinate mapped from room to screen
	 */
	public final float roomToScreenY(float point) {
		pointMappingVector.x = 0;
		pointMappingVector.y = point;
		reversePointMapping();
		return pointMappingVector.y;
	}

	// prepare the matrix which maps screen points to room points
	void preparePointMapping() {
		preparePointMappingMatrix();
	}

	/**
	 * Builds the screen-to-room matrix: camera position and zoom, centring offsets for window and
	 * canvas size, half the room size, camera scaling, border gap, and window-to-canvas scale. The
	 * reverse is computed too, so the room-to-screen methods use the same transform.
	 */
	private void preparePointMappingMatrix() {
		if (getCamera() == null)
			return;
		getCamera().updateScaling();
		float canvasWidthOnScreen = getCanvas().width * Selvoza.getCanvasScale();
		float canvasHeightOnScreen = getCanvas().height * Selvoza.getCanvasScale();
		pointMappingMatrix.reset();
		pointMappingMatrix.translate(getCamera().getX(), getCamera().getY());
		pointMappingMatrix.scale(1 / getCamera().getZoom());
		pointMappingMatrix
			.translate(-((getParent().width / Selvoza.getCanvasScale() - getCanvas().width) / getCamera()
				.getScaling()) / 2f,
				-((getParent().height / Selvoza.getCanvasScale() - getCanvas().height) / getCamera()
					.getScaling()) / 2f);
		pointMappingMatrix.translate(-getWidth() / 2f, -getHeight() / 2f);
		pointMappingMatrix.scale(1 / getCamera().getScaling());
		pointMappingMatrix.translate(-getHorizontalBorderGap(), -getVerticalBorderGap());
		pointMappingMatrix.scale(getParent().width / canvasWidthOnScreen, getParent().height / canvasHeightOnScreen);

		pointMappingMatrix.computeReverse();
	}

	private void applyPointMapping() {
		pointMappingMatrix.apply(pointMappingVector);
	}

	private void reversePointMapping() {
		pointMappingMatrix.reverse(pointMappingVector);
	}

	/**
	 * For example, an 800-wide canvas, a 400-wide room and a scaling of 1.5 give (800 - 600) / 2 =
	 * 100 on each side.
	 */
	private float getHorizontalBorderGap() {
		return (getCanvas().width - getWidth() * getScaling()) / 2;
	}

	private float getVerticalBorderGap() {
		return (getCanvas().height - getHeight() * getScaling()) / 2;
	}

	/**
	 * get the room width in pixel
	 * 
	 * @return the width of the current room
	 */
	public final float getWidth() {
		return width;
	}

	/**
	 * get the room height in pixel
	 * 
	 * @return the height of the current room
	 */
	public final float getHeight() {
		return height;
	}

	/**
	 * @deprecated instead of using this method, consider using the "screenToRoom()"
	 *             method
	 * @return the scale of the PApplet window over the room size
	 */
	@Deprecated
	public final float getScale() {
		return parent.width / width;
	}

	/**
	 * @return the scaling of the current camera, 1 if there is no camera
	 */
	public final float getScaling() {
		// scale in camera view relative to room size
		if (getCamera() == null)
			return 1;
		return getCamera().getScaling();
	}

	private boolean customView = false;
	private JCameraWall cameraTop;
	private JCameraWall cameraBottom;
	private JCameraWall cameraLeft;
	private JCameraWall cameraRight;

	public final void setView(float viewWidth, float viewHeight) {
		customView = true;
		camera.setSize(viewWidth, viewHeight);
	}

	public final float getFramedWidth() {
		return getCamera().getFramedWidth();
	}

	public final float getFramedHeight() {
		return getCamera().getFramedHeight();
	}

	public final float getViewWidth() {
		return getCamera().isEnabled() ? getCamera().getViewWidth() : getWidth();
	}

	public final float getViewHeight() {
		return getCamera().isEnabled() ? getCamera().getViewHeight() : getHeight();
	}

	/**
	 * A layer without an enabled camera of its own uses its parent's camera.
	 */
	public final JCamera getCamera() {
		if ((camera != null && !camera.isEnabled() || camera == null) && isLayer()
			&& getParentRoom() != null)
			return getParentRoom().getCamera();
		else
			return camera;
	}

	public final void enableCamera() {
		camera.enable();
	}

	public final JRoom disableCamera() {
		if (!isLayer())
			Selvoza.exception("Cannot disable the camera for a room that is not a layer");
		camera.disable();
		return this;
	}

	public final boolean isCameraEnabled() {
		return camera.isEnabled();
	}

	public final JRoom setCamera(JCamera camera) {
		if (camera == null)
			Selvoza.exception("A null JCamera was passed to JRoom.setCamera(JCamera)");
		this.camera = camera;
		return this;
	}

	public final JRoom moveCamera(float x, float y) {
		camera.move(x, y);
		return this;
	}

	public final JRoom moveCamera(JObj obj) {
		if (obj != null)
			moveCamera(obj.getX(), obj.getY());
		return this;
	}

	// lock the camera into its current position
	public final JRoom lockCamera() {
		camera.setLocked(true);
		return this;
	}

	public final JRoom unlockCamera() {
		camera.setLocked(false);
		return this;
	}

	public final JRoom setBlockedCamera(boolean blocked) {
		camera.setBlocked(blocked);
		return this;
	}

	/**
	 * Zooms the camera of this room
	 * 
	 * @param zoomValue the zoom value
	 * @return this room on which the call was executed
	 */
	public final JRoom setZoom(float zoomValue) {
		// zoom in view of the camera
		camera.zoom(zoomValue);
		return this;
	}

	/**
	 * Get the current zoom of the camera binded to this room
	 */
	public final float getZoom() {
		return camera.getZoom();
	}

	/**
	 * Zooms the camera of this room
	 * 
	 * @param zoomValue the zoom value
	 * @return this room on which the call was executed
	 */
	public final JRoom zoom(float zoomValue) {
		// zoom in view of the camera
		camera.zoom(zoomValue);
		return this;
	}

	/**
	 * Zooms the camera of this room over the given time
	 * 
	 * @param zoomValue the zoom value
	 * @param seconds   time in seconds
	 */
	public final void zoom(float zoomValue, float seconds) {
		// zoom seconds in view of the camera
		camera.zoom(zoomValue, seconds);
	}

	/**
	 * Check if the cameraBinded to this room's zooming
	 * 
	 * @return true if the cameraBinded to this room is zooming, false otherwise
	 */
	public final boolean isZooming() {
		return camera.isZooming();
	}

	/**
	 * Stops the zoom of the camera binded to this room
	 */
	public final void stopZoom() {
		camera.stopZoom();
	}

	/**
	 * Close the room on the camera that is enabled. The walls resize to closely
	 * fit camera dimensions
	 */
	public final JRoom closeOnCamera() {
		JCamera effectiveCamera = getCamera();
		JRoom cameraRoom = effectiveCamera.getRoom();
		cameraRoom.createCameraWallRecursive();
		return this;
	}

	private void createCameraWallRecursive() {
		createCameraWall();
		for (JRoom layer : layers) {
			if (layer.camera != null && layer.camera.isEnabled())
				continue;
			layer.createCameraWallRecursive();
		}
	}

	private void createCameraWall() {
		cameraTop = new JCameraWall(TOP, this);
		cameraBottom = new JCameraWall(BOTTOM, this);
		cameraLeft = new JCameraWall(LEFT, this);
		cameraRight = new JCameraWall(RIGHT, this);
	}

	/**
	 * Removes the walls created by closeOnCamera()
	 */
	public final JRoom openOnCamera() {
		removeCameraWall();
		for (JRoom layer : layers) {
			if (layer.camera != null && layer.camera.isEnabled())
				continue;
			layer.removeCameraWall();
		}
		return this;
	}

	private void removeCameraWall() {
		if (cameraTop != null) {
			cameraTop.remove();
			cameraTop = null;
		}
		if (cameraBottom != null) {
			cameraBottom.remove();
			cameraBottom = null;
		}
		if (cameraLeft != null) {
			cameraLeft.remove();
			cameraLeft = null;
		}
		if (cameraRight != null) {
			cameraRight.remove();
			cameraRight = null;
		}
	}

	public final boolean isClosedOnCamera() {
		return cameraTop != null || cameraBottom != null || cameraLeft != null || cameraRight != null;
	}

	private class JCameraWall extends JWall {
		private int position;

		public JCameraWall(int position, JRoom room) {
			super(0, 2, 2, 2, room);
			this.position = position;
		}

		@Override
		public void setup() {
			bindSize();
			bindTransformation();
		}

		@Override
		public void stepScript() {
			bindSize();
			bindTransformation();
		}

		/**
		 * The length is divided by the zoom so the wall matches the visible span. With a view
		 * width of 800 and a zoom of 2, the wall is 400 long.
		 */
		private final void bindSize() {
			JCamera cameraBinded = getRoom().getCamera();
			switch (position) {
				case BOTTOM:
				case TOP:
					if (getLength() != cameraBinded.getViewWidth())
						setLength(cameraBinded.getViewWidth() / cameraBinded.getZoom());
					break;
				case RIGHT:
				case LEFT:
					if (getLength() != cameraBinded.getViewHeight())
						setLength(cameraBinded.getViewHeight() / cameraBinded.getZoom());
					break;
			}
		}

		private final void bindTransformation() {
			JCamera cameraBinded = getRoom().getCamera();

			switch (position) {
				case TOP:
				case BOTTOM:
					setAngle(cameraBinded.getAngle());
					break;
				case LEFT:
				case RIGHT:
					setAngle(cameraBinded.getAngle() + PI / 2);
					break;
			}

			// Each wall sits half the visible view from the camera centre, along the camera's own
			// axes, so it follows camera rotation.
			switch (position) {
				case RIGHT:
					move(cameraBinded.getAbsolutePoint(-getCamera().getViewWidth() / (2 * cameraBinded.getZoom()), 0,
						JRoom.this.pvector));
					break;
				case LEFT:
					move(cameraBinded.getAbsolutePoint(getCamera().getViewWidth() / (2 * cameraBinded.getZoom()), 0,
						JRoom.this.pvector));
					break;
				case TOP:
					move(cameraBinded.getAbsolutePoint(0, -cameraBinded.getViewHeight() / (2 * cameraBinded.getZoom()),
						JRoom.this.pvector));
					break;
				case BOTTOM:
					move(cameraBinded.getAbsolutePoint(0, cameraBinded.getViewHeight() / (2 * cameraBinded.getZoom()),
						JRoom.this.pvector));
					break;
			}
		}

	}

	private PVector pvector = new PVector();

	@Deprecated
	private boolean isShaking = false;

	@Deprecated
	public boolean isShaking() {
		return isShaking;
	}

	@Deprecated
	public void shake(float seconds) {
		isShaking = true;
		if (seconds >= 0)
			Selvoza.runLater(seconds, this, "endShake");
	}

	@Deprecated
	public void shake() {
		shake(-1);
	}

	@Deprecated
	public void endShake() {
		isShaking = false;
	}

	@Deprecated
	public final void shakeCamera(float seconds) {
		getCamera().shake(seconds);
	}

	public void setCameraAngleY(float angle) {
		camera.setAngleY(angle);
	}

	public float getCameraAngleY() {
		return camera.getAngleY();
	}

	public void setCameraAngleX(float angle) {
		camera.setAngleX(angle);
	}

	public float getCameraAngleX() {
		return camera.getAngleX();
	}

	/**
	 * change time scaling/slo-mo
	 * 
	 * @param frequency the time scaling factor
	 */
	public final void setFrequency(float frequency) {
		this.frequency = frequency;
	}

	public final float getFrequency() {
		return frequency;
	}

	/**
	 * @return the number of rooms
	 */
	@Deprecated
	public static final int getNumberOfRooms() {
		return Selvoza.getRoomCount();
	}

	/**
	 * @return the number of rooms
	 */
	@Deprecated
	public static final int getRoomCount() {
		return Selvoza.getRoomCount();
	}

	private float horizontalScrollSensitivity = BASE_SCROLL_SENSITIVITY;
	private float verticalScrollSensitivity = BASE_SCROLL_SENSITIVITY;
	private static final float BASE_SCROLL_SENSITIVITY = 2;

	private boolean isScrollableHorizontally;
	private boolean isScrollableVertically;
	private float scrollSpeed = 20;

	public final void setScrollableHorizontally(boolean value) {
		isScrollableHorizontally = value;
	}

	public final void setScrollableVertically(boolean value) {
		isScrollableVertically = value;
	}

	public final boolean isScrollableHorizontally() {
		return isScrollableHorizontally;
	}

	public final boolean isScrollableVertically() {
		return isScrollableVertically;
	}

	public final void setHorizontalScrollSensitivity(float value) {
		horizontalScrollSensitivity = value;
	}

	public final void setVerticalScrollSensitivity(float value) {
		verticalScrollSensitivity = value;
	}

	public final float getHorizontalSrollSensitivity() {
		return horizontalScrollSensitivity;
	}

	public final float getVerticalSrollSensitivity() {
		return verticalScrollSensitivity;
	}

	public final void setScrollSpeed(float speed) {
		scrollSpeed = speed;
	}

	public final float getScrollSpeed() {
		return scrollSpeed;
	}

	/**
	 * A drag moves the camera by the mouse delta in room units times the sensitivity. Without a
	 * drag, the vertical delta comes from the wheel count times the scroll speed. A wheel count of
	 * 3 with speed 20 and sensitivity 2 moves the camera by 120.
	 */
	private final void scrollManager() {
		// scroll managing
		if (getCamera() == null)
			return;
		if ((getParent().mousePressed || getMouseWheelCount() != 0)
			&& (isScrollableVertically() || isScrollableHorizontally())) {

			float x = getCamera().getX();
			float y = getCamera().getY();
			float deltaX = pmouseX - mouseX;
			float deltaY = 0;

			if (getParent().mousePressed)
				deltaY = pmouseY - mouseY;
			else {
				deltaY = getMouseWheelCount() * getScrollSpeed();
			}

			if (isScrollableHorizontally())
				x = getCamera().getX() + deltaX * getHorizontalSrollSensitivity();
			if (isScrollableVertically())
				y = getCamera().getY() + deltaY * getVerticalSrollSensitivity();
			camera.moveTo(x, y, getScrollSpeed());
		}
		for (JRoom layer : layers)
			layer.scrollManager();
	}

	@Override
	public final PApplet getParent() {
		return parent;
	}

	private final void setParent(PApplet parent) {
		if (parent != null) {
			this.parent = parent;
			setCanvas(parent.g);
		}
	}

	public final void setCanvas(PGraphics canvas) {
		if (canvas == null)
			Selvoza.exception("A canvas Cannot be null for JRoom.setCanvas(PGraphics)");
		this.canvas = canvas;
		primaryCanvas = canvas;
	}

	private final void setRenderCanvas(PGraphics canvas) {
		if (canvas == null)
			Selvoza.exception("A canvas Cannot be null for render(PGraphics)");
		this.canvas = canvas;
	}

	// processing embedded

	public final PGraphics getCanvas() {
		if (parentRoom != null)
			return parentRoom.getCanvas();
		return canvas;
	}

	public final PGraphics getPrimaryCanvas() {
		return primaryCanvas;
	}

	private PApplet parent;
	private PGraphics canvas;
	private PGraphics primaryCanvas;

	// controller
	private boolean areControllerPaused = true;
	final Controls controls = new Controls();

	public final JRoom addControl(Input input, ControlHandler handler) {
		controls.addControl(input, handler);
		return this;
	}

	public final JRoom addControlLoop(Input input, ControlHandler handler) {
		controls.addControlLoop(input, value -> {
			if (isControllerRunning())
				handler.handle(value);
		});
		return this;
	}

	public final JRoom addControl(Input input, Runnable handler) {
		controls.addControl(input, handler);
		return this;
	}

	/**
	 * Fires only when the input value equals the input's mapped value for 1, and only while
	 * controllers are being processed.
	 */
	public final JRoom addControlLoop(Input input, Runnable handler) {
		controls.addControlLoop(input, value -> {
			if (isControllerRunning() && value == input.getValueMapper().map(1))
				handler.run();
		});
		return this;
	}

	public final JRoom clearControls() {
		controls.clear();
		return this;
	}

	private final void pauseAllControllers() {
		controls.pause();
		for (JObj obj : all)
			obj.controls.pause();
	}

	/**
	 * Objects whose own controls were paused on purpose stay paused.
	 */
	private final void resumeAllControllers() {
		controls.resume();
		for (int i = all.size() - 1; i >= 0; i--) {
			JObj obj = all.get(i);
			if (!obj.controlsPaused)
				obj.controls.resume();
		}
	}

	private boolean isControllerRunning = false;

	/**
	 * The flag is true only while the controller runs, so loop handlers fire only from the step,
	 * not from other calls.
	 */
	private final void handleInputs() {
		JController controllerInstance = JController.getInstance();
		if (controllerInstance != null) {
			// run process
			isControllerRunning = true;
			controllerInstance.run();
			isControllerRunning = false;
		}
	}

	final boolean isControllerRunning() {
		return isControllerRunning;
	}

	/**
	 * Returns a copy of this room, with copies of its objects and of their
	 * pivots. The camera is copied; camera objects, the mouse and corpses are not.
	 */
	@Override
	public final JRoom copy() {
		JRoom newRoom = Selvoza.getTestRoom();
		try {
			// copy everything in the room
			newRoom = (JRoom)(clone());
			newRoom.camera = camera.copy();
			newRoom.add(newRoom.camera);

			// the mouse remains intact

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		// keeps track of which copy belongs to which original object, by identity: unnamed objects share a name
		IdentityHashMap<JObj, JObj> copyOf = new IdentityHashMap<JObj, JObj>();

		// copy everything inside the room; each copy joins this room first when it is off screen, so
		// the loop runs over a snapshot of the list
		for (JObj obj : new ArrayList<JObj>(all)) {
			// skip cameras, the mouse and corpses
			if (obj instanceof JCamera || obj == mouse || obj.isCorpse())
				continue;

			// make the copy object contain the properties of the older object
			JObj newObj = obj.copy();

			// add the object to the new room
			newObj.addTo(newRoom);
			// the copy took the original's name in this room on its way, so the name finds the
			// original again
			searchMap.put(obj.getString(), obj);

			// register the correspondence between them
			copyOf.put(obj, newObj);
		}

		// resume the joint stuffs
		for (JObj obj : all) {
			ArrayList<JVar> ids = obj.getPivotsID();

			// copy the joints too
			for (JVar id : ids) {
				JObj pObj = obj.getPivotObj(id);

				// Skipped objects have no copy, so their pivots are not rebuilt.
				if (copyOf.get(obj) != null)
					// get the master object in order to apply the same joints
					// in the same positions
					copyOf.get(obj).move(obj.getX(), obj.getY()).addPivot(id, copyOf.get(pObj), obj.getPivotX(id),
						obj.getPivotY(id));
			}
		}

		return newRoom;
	}

	/**
	 * A clone is off screen, with its own empty object list, search map, task queue and physics
	 * world, so what is added to it goes in at once and leaves this room as it is.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		JRoom clone = (JRoom) super.clone();
		clone.all = new ArrayList<JObj>(128);
		clone.searchMap = new HashMap<>();
		clone.taskQueue = new TaskQueue<>();
		clone.isOnScreen = false;
		clone.world = Physics.createWorld();
		clone.world.create(clone, -width, -height, 2 * width, 2 * height, getParent());
		clone.world.setGrabbable(false);
		clone.gravity = new PVector();
		clone.setGravity(getGravityX(), getGravityY());
		return clone;
	}

	@Override
	public Iterator<JObj> iterator() {
		return all.iterator();
	}

	// =========PRIVATE ATTRIBUTES===========
	private ArrayList<JObj> all;
	HashMap<String, JObj> searchMap = new HashMap<>();
	public World world;
	private boolean isRemoved = false;
	private float simulatedTime = 0;
	private float width;
	private float height;
	private float frequency = 1;
	private boolean isDebug = false;
	private static PFont DEFAULT_FONT;
	JCamera camera;
	JWall top;
	JWall bottom;
	JWall left;
	JWall right;
	private ProcessingMethods processingMethods;
	private WeakMethodRegister weakMethodRegisterManager;

	static final float DEBUG_ALPHA = 180;

	private TaskQueue<Task> taskQueue = new TaskQueue<>();

	public final boolean isDebug() {
		return isDebug;
	}

	// Draw objects debug information
	public final JRoom setDebug(boolean debug) {
		isDebug = debug;
		return this;
	}

	private final void showAllDebugInfo() {
		if (getCanvas() == null)
			return;
		getCanvas().push();

		getCanvas().textFont(DEFAULT_FONT);
		for (JObj obj : all) {
			obj.showDebugInfo();
		}
		getCanvas().pop();
	}

	private final void showRoomDebugInfo() {
		if (isLayer())
			return;
		getCanvas().push();
		String debugText = "FPS: " + PApplet.round(getParent().frameRate) + "\nObject Count: " + getObjCount()
			+ "\nMouse(x, y) : " + PApplet.floor(mouseX) + ", " + PApplet.floor(mouseY) + "\nLayers Count : "
			+ (getLayers().size() + 1) + "\nLEGEND:" + "\n\tRed = Static Body" + "\n\tBlue = Non Static Body"
			+ "\n\tWhite = Bounding Box" + "\n\tBlinking = Not Solid" + "\n";
		float textSize = 18;
		getCanvas().textFont(DEFAULT_FONT);
		getCanvas().textSize(textSize);
		getCanvas().textLeading(textSize * 1.55f);
		getCanvas().fill(0, DEBUG_ALPHA * 2 / 3);
		getCanvas().noStroke();
		getCanvas().rect(5, 5, getCanvas().textWidth(debugText), getTextLineCount(debugText) * (textSize + 7));
		getCanvas().textAlign(LEFT, TOP);
		getCanvas().fill(-1, DEBUG_ALPHA);
		getCanvas().text(debugText, 5, 5);
		getCanvas().pop();
	}

	/**
	 * Counts lines as newlines plus one, which is used to size the debug panel behind the text.
	 */
	private float getTextLineCount(String text) {
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n')
				count++;
		}
		return count;
	}

	public final RaycastResult raycast(float x1, float y1, float x2, float y2) {
		return raycast(x1, y1, x2, y2, obj -> obj.isVisible());
	}

	public final RaycastResult raycast(float x1, float y1, float x2, float y2, Predicate<? super JObj> filter) {
		return world.raycast(x1, y1, x2, y2, filter);
	}

	public final RaycastResult raycastPolar(float x1, float y1, float theta, float distance) {
		return raycastPolar(x1, y1, theta, distance, obj -> obj.isVisible());
	}

	public final RaycastResult raycastPolar(float x1, float y1, float theta, float distance,
		Predicate<? super JObj> filter) {
		pvector.set(1, 0);
		pvector.rotate(theta);
		pvector.setMag(distance);
		pvector.x += x1;
		pvector.y += y1;

		return world.raycast(x1, y1, pvector.x, pvector.y, filter);
	}

	private int stepCount = 0;

	public final int getStepCount() {
		return stepCount;
	}

	// Fading

	private static final int FADE_IN = 1;
	private static final int FADE_OUT = 2;
	private int fadeDirection = FADE_IN;

	private JRoomTimer fadeTimer;

	private final void initFade() {
		fadeTimer = new JRoomTimer(this);
	}

	public final void fadeOut(float seconds) {
		if (isFading())
			return;
		fadeDirection = FADE_OUT;
		fadeTimer.restart(seconds);
	}

	public final void fadeIn(float seconds) {
		if (isFading())
			return;
		fadeDirection = FADE_IN;
		fadeTimer.restart(seconds);
	}

	public final boolean isFading() {
		return fadeTimer.isOn();
	}

	/**
	 * The alpha grows with progress when fading out and shrinks when fading in. At progress 0.25,
	 * fading out gives 63.75. A fade-out that has finished keeps covering the canvas fully on
	 * every frame.
	 */
	private void handleFade() {
		// PRINCIPAL CANVAS
		if (getCanvas() != null && isFading()) {
			float alpha = fadeDirection == FADE_OUT ? fadeTimer.getProgress() * 255
				: (1 - fadeTimer.getProgress()) * 255;
			getCanvas().push();
			getCanvas().noStroke();
			getCanvas().fill(-16777216, alpha);
			getCanvas().rect(0, 0, getCanvas().width, getCanvas().height);
			getCanvas().pop();
		}
		if (fadeDirection == FADE_OUT && fadeTimer.getProgress() == 1) {
			getCanvas().push();
			getCanvas().noStroke();
			getCanvas().fill(-16777216);
			getCanvas().rect(0, 0, getCanvas().width, getCanvas().height);
			getCanvas().pop();
		}

		// APPLY TO LAYERS
		for (JRoom layer : layers)
			layer.handleFade();
	}

	public final JRoom runLater(float seconds, Runnable function) {
		addTimedEvent(seconds, function);
		return this;
	}

	private final void addTimedEvent(float seconds, Runnable function) {
		async(new JRoomTimedEvent(this, seconds, function));
	}

	public final float getSimulatedTime() {
		return simulatedTime;
	}

	public final boolean is(String roomName) {
		return getString().equals(roomName);
	}

	private RoomFinalizer finalizer = null;

	private final void initFinalizer() {
		if (finalizer == null)
			finalizer = new RoomFinalizer();
	}

	/*
	 * When the room is garbage collected while it was displayed, schedules a last
	 * onDisplayEnd() call on the next post() of the parent PApplet.
	 */
	private class RoomFinalizer {
		public class LastPost {
			public void post() {
				onDisplayEnd();
				getParent().unregisterMethod("post", this);
			}
		}

		@Override
		public void finalize() {
			handleDisplayEnd();
		}

		public void handleDisplayEnd() {
			if (wasOnScreen) {
				LastPost lastPost = new LastPost();
				getParent().registerMethod("post", lastPost);
			}
		}
	}

	// =============== CALLBACK MANAGEMENT =============
	private LifeCycleHandler<JRoomLifeCycle> lifeCycleHandler = new LifeCycleHandler<>();

	@Override
	@SelvozaInternalMember
	public LifeCycleHandler<JRoomLifeCycle> getLifeCycleHandler() {
		return lifeCycleHandler;
	}

	//Custom properties
	private HashMap<String, JVar> customProperties = new HashMap<>();
	
	/**
	 * Returns a new JVar holding null for unknown names, so callers never get null.
	 */
	public final JVar getCustomProperty(String propertyName) {
		JVar result = customProperties.get(propertyName);
		if (result != null)
			return result;
		else
			return new JVar(null);
	}
	
	public final JRoom setCustomProperty(String propertyName, Object value) {
		return setCustomProperty(propertyName, new JVar(value));
	}

	public final JRoom setCustomProperty(String propertyName, JVar value) {
		customProperties.put(propertyName, value);
		return this;
	}

	public final JVar removeCustomProperty(String propertyName) {
		return customProperties.remove(propertyName);
	}
}

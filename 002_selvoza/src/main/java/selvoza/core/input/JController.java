/*
 * Singleton that gathers input events from its plugins on each run and dispatches them, first to
 * listeners and then to controls. run() clears the event queue, advances the run count and unlocks
 * every control. It then asks each plugin to fill the queue through addEvent, optionally prints
 * the events, and hands each event to every listener before calling handle on each control. The
 * default plugin is always bound, and the gamepad plugin is bound only when it can be
 * instantiated.
 */
package selvoza.core.input;

import selvoza.gamepad.GamepadControllerPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class JController {
	
	/**
	 * Referencing GamepadControllerPlugin.class fails with a Throwable when that class cannot be
	 * linked at runtime, which yields false. The local variable exists only to force that
	 * reference, and the annotation silences its unused warning.
	 */
	@SuppressWarnings("unused")
	static final boolean gamepadPluginExists() {
		try {
			Class<?> gamepadControllerPluginClass = GamepadControllerPlugin.class;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private static JController controllerInstance; 
	
	public static JController getInstance() {
		if (controllerInstance == null)
			controllerInstance = new JController();
		
		return controllerInstance;
	}
	
	private List<Consumer<ControllerEvent>> listeners; 
	private List<Control> controls;
	/**
	 * Snapshot of controls used by handleControls, so a handler can add or remove controls without
	 * disturbing the iteration.
	 */
	private List<Control> controlsBuffer;
	
	private boolean verbose;
	
	private List<JControllerPlugin> plugins;
	
	/**
	 * Plugin order fixes the order of events in the queue, with default events first. Any failure
	 * to create the gamepad plugin is swallowed, so its events are simply absent.
	 */
	private final void addAvailablePlugins() {
		addPlugin(new DefaultControllerPlugin());
		try {
			addPlugin(GamepadControllerPlugin.class.newInstance());
		} catch (Throwable t) {}
	}
	
	/**
	 * The plugin is bound before it is stored, so it can reach this controller's addEvent by the
	 * time fillEventQueue is first called.
	 */
	private final void addPlugin(JControllerPlugin plugin) {
		plugin.bind(this);
		plugins.add(plugin);
	}
	
	private JController() {
		listeners = new ArrayList<>();
		controls = new ArrayList<>();
		controlsBuffer = new ArrayList<>();
		plugins = new ArrayList<>();
		
		// The lists above must exist before this call, because addPlugin appends to plugins.
		addAvailablePlugins();
	}
	
	/**
	 * The Runnable and ControlHandler overloads wrap input and handler in a Control with ONCE,
	 * while the addControlLoop variants use LOOP.
	 */
	public void addControl(Input input, Runnable handler) {		
		addControl(new Control(input, handler, HandlerType.ONCE));
	}
	
	public void addControlLoop(Input input, Runnable handler) {		
		addControl(new Control(input, handler, HandlerType.LOOP));
	}
	
	public void addControl(Input input, ControlHandler handler) {		
		addControl(new Control(input, handler, HandlerType.ONCE));
	}
	
	public void addControlLoop(Input input, ControlHandler handler) {		
		addControl(new Control(input, handler, HandlerType.LOOP));
	}
	
	public final void addControl(Control control) {
		controls.add(control);
	}
	
	public final void removeControl(Control control) {
		controls.remove(control);
	}
	
	public final boolean containsControl(Control control) {
		return controls.contains(control);
	}
	
	public final void clearControls() {
		controls.clear();
	}
	
	public final int controlCount() {
		return controls.size();
	}
	
	public final void addListener(Consumer<ControllerEvent> listener) {
		listeners.add(listener);
	}
	
	public final void removeListener(Consumer<ControllerEvent> listener) {
		listeners.remove(listener);
	}
	
	public final boolean containsListener(Consumer<ControllerEvent> listener) {
		return listeners.contains(listener);
	}
	
	public final void clearListeners() {
		listeners.clear();
	}
	
	public final int listenerCount() {
		return listeners.size();
	}
	
	public final void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	public final boolean isVerbose() {
		return verbose;
	}
	
	/**
	 * While paused, run returns at once, so the previous run's events stay in the queue and
	 * runCount does not advance.
	 */
	private boolean paused = false;
	
	public final void pause() {
		paused = true;
	}
	
	public final void resume() {
		paused = false;
	}
	
	public final boolean isPaused() {
		return paused;
	}
	
	private ArrayList<ControllerEvent> eventQueue = new ArrayList<>();
	private int runCount = 0;
	
	public final void run() {
		if (isPaused()) return;
		
		eventQueue.clear();
		// The count names this run's events until the next run, so an input read after the run,
		// as a script reads it, takes the same events, and takes them once.
		runCount++;
		for (Control control : controls)
			control.unlock();
		
		// Fill event cache using plugins
		fillEventQueue();
		
		// Log events if verbose
		if (isVerbose())
			for (int i = 0; i < eventQueue.size(); i++) 
				System.out.println(eventQueue.get(i).toString());
		
		// Listeners see every event before any control is handled in the same run.
		handleListeners();
		handleControls();
	}
	
	final int getRunCount() {
		return runCount;
	}
	
	/**
	 * Returns the live queue, not a copy, and its contents are replaced on the next unpaused run.
	 */
	final List<ControllerEvent> getEvents() {
		return eventQueue;
	}
	
	private final void handleControls() {
		controlsBuffer.clear();
		controlsBuffer.addAll(controls);
		controlsBuffer.forEach(control -> control.handle());
	}
	
	private final void handleListeners() {
		// Iterating a copy lets a listener add or remove listeners; changes take effect at the
		// next event.
		eventQueue.forEach(event -> new ArrayList<>(listeners).forEach(l -> l.accept(event)));
	}

	/**
	 * Not called by run, so new devices are picked up only when a caller asks for them.
	 */
	public void findNewControllers() {
		plugins.forEach(plugin -> plugin.findNewControllers());
	}
	
	private void fillEventQueue() {
		plugins.forEach(plugin -> plugin.fillEventQueue());
	}
	
	/**
	 * Plugins call this during fillEventQueue, and it returns this so several additions can be
	 * chained.
	 */
	public final JController addEvent(ControllerEvent event) {
		eventQueue.add(event);
		return this;
	}
	
}

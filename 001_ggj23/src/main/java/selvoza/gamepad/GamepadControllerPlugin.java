package selvoza.gamepad;

import selvoza.compiler.JCaller;
import selvoza.core.input.ControllerEvent;
import selvoza.core.input.ControllerType;
import selvoza.core.input.JControllerPlugin;
import selvoza.util.LibraryLoader;

import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;

/**
 * Implements a {@link JControllerPlugin} to use gamepad controllers.
 * <p>
 * The initialization extracts needed JInput libraries from the .jar file into a
 * OS specific temporary folder and configures JInput to use this libraries.
 * <p>
 * All the initialization is performed within a separated {@link Thread}.
 * <p>
 * While initialization thread is running, this plugin must remain mute.
 * 
 */
public class GamepadControllerPlugin extends JControllerPlugin {
	/**
	 * Set only once the background thread has pointed JInput at the extracted libraries; until
	 * then every instance stays mute and polls nothing.
	 */
	private static boolean initialized = false;
	/**
	 * The initialization lock. While a thread is running the initialization, other
	 * thread instances of this plugin must be mute.
	 */
	private static boolean initializing = false;

	/**
	 * Initializes the {@link GamepadControllerPlugin} class. This method extracts
	 * the needed JInput libraries from this .jar file into a OS specific temporary
	 * folder and sets the property 'net.java.games.input.librarypath' to this
	 * temporary folder.
	 */
	private static void initialize() {
		// Raised before the thread starts, so a second constructor running meanwhile does not
		// launch another extraction.
		initializing = true;

		new Thread(() -> {
			String osName = LibraryLoader.getOsSimpleName();
			String[] osLibraries = getOsLibraries(osName);

			String extractedLibrariesPath = LibraryLoader.extractLibrariesFromJar(LibraryLoader.class, osName, osLibraries);
			// JInput reads this property when it loads its native libraries, so it must be set
			// before any environment created here looks for controllers.
			System.setProperty("net.java.games.input.librarypath", extractedLibrariesPath);

			initialized = true;
			initializing = false;
		}).start();
	}

	/**
	 * Any name other than "windows" or "osx" falls through to the Linux 64-bit library.
	 */
	private static String[] getOsLibraries(String osName) {
		if (osName.equals("windows"))
			return new String[]{"jinput-dx8_64.dll", "jinput-raw_64.dll", "jinput-wintab.dll"};
		if (osName.equals("osx"))
			return new String[]{"libjinput-osx.dylib"};
		
		return new String[]{"libjinput-linux64.so"};
	}

	private ControllerEnvironment defaultEnv;

	/**
	 * Constructs a new GamepadControllerPlugin instance and initializes it if it is
	 * not initialized.
	 */
	public GamepadControllerPlugin() {
		if (!initialized && !initializing)
			initialize();

		// This environment may be created before extraction finishes; findNewControllers replaces
		// it once the plugin is initialized.
		defaultEnv = ControllerEnvironment.getDefaultEnvironment();
	}

	@Override
	public final void findNewControllers() {
		if (!initialized)
			return;

		// A fresh instance of the default environment's class is built reflectively, so
		// controllers attached since the last call can show up.
		defaultEnv = (ControllerEnvironment) JCaller.newInstance(ControllerEnvironment.getDefaultEnvironment().getClass().getName());
	}

	@Override
	public final void fillEventQueue() {
		if (!initialized)
			return;

		Controller[] controllers = defaultEnv.getControllers();

		for (int i = 0; i < controllers.length; i++) {
			// Keyboard and mouse are skipped here, so events from this plugin only come from other
			// device types.
			if (controllers[i].getType() == Controller.Type.KEYBOARD || controllers[i].getType() == Controller.Type.MOUSE)
				continue;

			controllers[i].poll();

			EventQueue queue = controllers[i].getEventQueue();
			// One Event object is reused for every read; its values are copied into a new
			// ControllerEvent on each pass.
			Event event = new Event();

			while (queue.getNextEvent(event))
				getParentController().addEvent(new ControllerEvent(
						controllers[i].getName(),
						toControllerType(controllers[i].getType()),
						event.getComponent().getIdentifier().getName(),
						event.getValue()));
		}
	}

	private ControllerType toControllerType(Controller.Type type) {
		if (type == Controller.Type.KEYBOARD)
			return ControllerType.KEYBOARD;
		if (type == Controller.Type.MOUSE)
			return ControllerType.MOUSE;
		if (type == Controller.Type.GAMEPAD)
			return ControllerType.GAMEPAD;
		if (type == Controller.Type.STICK)
			return ControllerType.STICK;

		/* Any other controller type */
		return ControllerType.UNKNOWN;
	}
}

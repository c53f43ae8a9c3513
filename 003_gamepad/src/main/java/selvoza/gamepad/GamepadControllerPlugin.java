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
 * Reads JInput controllers and forwards their events to the parent controller; keyboards and mice
 * are skipped.
 * <p>
 * The initialization extracts needed JInput libraries from the .jar file into a
 * OS specific temporary folder and configures JInput to use this libraries.
 * <p>
 * All the initialization is performed within a separated {@link Thread}.
 * <p>
 * While initialization thread is running, this plugin must remain mute.
 */
public class GamepadControllerPlugin extends JControllerPlugin {

    /**
     * Set only once the background thread has pointed JInput at the extracted libraries; until
     * then every instance stays mute and polls nothing.
     */
    private static volatile boolean initialized = false;
    /**
     * The initialization lock. While a thread is running the initialization, other
     * thread instances of this plugin must be mute.
     */
    private static volatile boolean initializing = false;

    private ControllerEnvironment defaultEnv;

    /**
     * Initializes the {@link GamepadControllerPlugin} class. This method extracts
     * the needed JInput libraries from this .jar file into a OS specific temporary
     * folder and sets the property 'net.java.games.input.librarypath' to this
     * temporary folder.
     * <p>
     * Native library extraction runs on a background thread, so the plugin stays idle until it
     * finishes and sets initialized. The constructor checks and starts it under the class lock, so
     * a second plugin built in another thread starts no second extraction.
     */
    private static void initialize() {
        initializing = true;
        new Thread(() -> {
            String osName = LibraryLoader.getOsSimpleName();
            String[] osLibraries = getOsLibraries(osName);
            String extractedLibrariesPath = LibraryLoader.extractLibrariesFromJar(
                    LibraryLoader.class, osName, osLibraries);
            // JInput reads this property to find its native libraries, so it must be set before a
            // controller environment is created.
            System.setProperty("net.java.games.input.librarypath", extractedLibrariesPath);
            initialized = true;
            initializing = false;
        }).start();
    }

    /**
     * Any OS name other than "windows" or "osx" gets the 64-bit Linux library.
     */
    private static String[] getOsLibraries(String osName) {
        if (osName.equals("windows")) {
            return new String[]{"jinput-dx8_64.dll", "jinput-raw_64.dll", "jinput-wintab.dll"};
        } else if (osName.equals("osx")) {
            return new String[]{"libjinput-osx.dylib"};
        } else {
            return new String[]{"libjinput-linux64.so"};
        }
    }

    /**
     * Constructs a new GamepadControllerPlugin instance and initializes it if it is
     * not initialized.
     * <p>
     * The environment made here may exist before the library path property is set;
     * findNewControllers replaces it once loading has finished.
     */
    public GamepadControllerPlugin() {
        synchronized (GamepadControllerPlugin.class) {
            if (!initialized && !initializing) {
                initialize();
            }
        }
        this.defaultEnv = ControllerEnvironment.getDefaultEnvironment();
    }

    @Override
    public final void findNewControllers() {
        // Until the native libraries are in place there is nothing to rescan.
        if (!initialized) {
            return;
        }
        // A fresh environment instance rescans the connected controllers
        defaultEnv = (ControllerEnvironment) JCaller.newInstance(
                ControllerEnvironment.getDefaultEnvironment().getClass().getName());
    }

    @Override
    public final void fillEventQueue() {
        // Skipped until initialization completes, so early frames yield no events.
        if (!initialized) {
            return;
        }
        Controller[] controllers = defaultEnv.getControllers();
        for (int i = 0; i < controllers.length; i++) {
            // Only non-keyboard, non-mouse devices are polled; those inputs are expected from
            // elsewhere.
            if (controllers[i].getType() != Controller.Type.KEYBOARD
                    && controllers[i].getType() != Controller.Type.MOUSE) {
                controllers[i].poll();
                EventQueue queue = controllers[i].getEventQueue();
                // One Event object is reused, and getNextEvent refills it each pass until the
                // queue is empty.
                Event event = new Event();
                while (queue.getNextEvent(event)) {
                    getParentController().addEvent(new ControllerEvent(
                            controllers[i].getName(),
                            toControllerType(controllers[i].getType()),
                            event.getComponent().getIdentifier().getName(),
                            event.getValue()));
                }
            }
        }
    }

    /**
     * Any JInput type other than these four maps to UNKNOWN.
     */
    private ControllerType toControllerType(Controller.Type type) {
        if (type == Controller.Type.KEYBOARD) {
            return ControllerType.KEYBOARD;
        }
        if (type == Controller.Type.MOUSE) {
            return ControllerType.MOUSE;
        }
        if (type == Controller.Type.GAMEPAD) {
            return ControllerType.GAMEPAD;
        }
        if (type == Controller.Type.STICK) {
            return ControllerType.STICK;
        }
        return ControllerType.UNKNOWN;
    }
}

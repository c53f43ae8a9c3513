package selvoza.jlab.jml.model;

import selvoza.compiler.JCaller;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.gui.JButton;
import selvoza.gui.JMenu;

import java.lang.reflect.Modifier;

import processing.core.PApplet;

/**
 * Provides helper methods to deal with class reflection for {@link JMLModel}
 * classes
 */
class JMLReflectionHelper {

    /**
     * Creates an INSTANCE for the given class name. If there is a problem to do
     * this, will return a default instance of the defined class type
     *
     * @param className    The fully qualified class name to create an instance
     * @param defaultClass The default class type in case cannot find/load given
     *                     className
     * @return The generated instance wrapped in an {@link Object} wrapper
     */
    public static final Object createInstance(String className, Class<?> defaultClass) {
        try {
            // Thrown on purpose to reach the fallback path without the "not defined" warning.
            if (className == null) throw new NullPointerException();

            Class<?> classObj = null;

            classObj = Class.forName(className);

			/* Static classes and top-level classes need no enclosing sketch instance */
            if (Modifier.isStatic(classObj.getModifiers()) || className.contains("$") == false)
                return JCaller.newInstance(className);
            else
                return JCaller.newInstance(className, Selvoza.getParent().getClass()
                        .cast(Selvoza.getParent()));

        } catch (Throwable e) {
            if (className != null)
                Selvoza.warning("The class " + className + " is not defined in the processing sketch, "
                        + defaultClass.getSimpleName() + " will be created instead");

            try {
                // Returns null only if the default class cannot be instantiated either.
                return defaultClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Finds the desired class name inside the available classes. If not existing,
     * will get another corresponding class or even enclosed inside the
     * applicationClass
     *
     * @param applicationClass The default application instance class (Selvoza
     *                         default entry point)
     * @param className        The class name to be analyzed
     * @param packageRoot      The package used as prefix for other classes
     * @return A fully qualified class name for the desired class
     */
    public static String getFullClassName(Class<? extends PApplet> applicationClass, String className,
                                          String packageRoot) {
        // Check if class exists with given name
        if (classExists(className)) return className;

        // Is it a Selvoza class
        if (className.contentEquals("JObj") || className.contentEquals("selvoza.core.graphics.JObj"))
            return JObj.class.getCanonicalName();

        // Short or full names of these built-in types map to their canonical names whether or not
        // the short form loads.
        if (className.contentEquals("JRoom") || className.contentEquals("selvoza.core.graphics.JRoom"))
            return JRoom.class.getCanonicalName();

        if (className.contentEquals("JButton") || className.contentEquals("selvoza.gui.JButton"))
            return JButton.class.getCanonicalName();

        if (className.contentEquals("JMenu") || className.contentEquals("selvoza.gui.JMenu"))
            return JMenu.class.getCanonicalName();

        // Check if it is an inner class
        String possibleClassName = applicationClass.getName() + "$" + className;
        if (classExists(possibleClassName)) return possibleClassName;

        // Not an inner class, not a Selvoza class, so the class must be inside the
        // default
        // package. If not, prefix packageRoot
        if (classExists(className) == false && packageRoot != null)
            className = packageRoot + "." + className;

        return className;
    }

    /**
     * Validates a class fullClassName
     *
     * @param fullClassName The fully qualified class name to check
     * @return true if the class can be loaded
     */
    public static boolean classExists(String fullClassName) {
        try {
            // Class.forName also initializes the class, so its static initializers run on a
            // successful check.
            Class.forName(fullClassName);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }

    }

}

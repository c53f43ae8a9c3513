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
 * Resolves class names from JML and creates instances, falling back to a default class.
 */
class JMLReflectionHelper
{
	//Utility
		/*Full class name specifier*/
		//Reflection
		/**
		 * Creates an INSTANCE for the given class name. If there is a problem to do
		 * this, will return a default instance of the defined class type
		 *
		 * @param fullClassName The fully qualified class name to create an instance
		 * @param defaultClass  The default class type in case cannot find/load given
		 *                      fullClassName
		 * @return The generated instance wrapped in an {@link Object} wrapper
		 */
		public static final Object createInstance(String fullClassName, Class<?> defaultClass)
		{
			try
			{
				// A null name goes straight to the fallback without a warning.
				if(fullClassName == null) throw new NullPointerException();

				Class<?> theClass = Class.forName(fullClassName);
				
				//static or top-level classes need no enclosing instance
				if(Modifier.isStatic(theClass.getModifiers()) || !fullClassName.contains("$")) 
				{
					return JCaller.newInstance(fullClassName);
				}else
				{
					return JCaller.newInstance(fullClassName, Selvoza.getParent().getClass().cast(Selvoza.getParent()));
				}
			}catch(Throwable e){

				if(fullClassName != null)
				{
					// A class that is there but could not be made is reported with its own error.
					String problem = e instanceof ClassNotFoundException ? " is not defined in the processing sketch" : " could not be created (" + e + ")";
					Selvoza.warning("The class "  +fullClassName + problem + ", " + defaultClass.getSimpleName() + " will be created instead");
				}
				
				// Stays null only if the default class cannot be instantiated either.
				Object result = null;
				try {
					result = defaultClass.newInstance();
				} catch (InstantiationException | IllegalAccessException e1) {
					e1.printStackTrace();
				}
				
				return result;
			}
		}
		
		/**
		 * Finds the desired class name inside the available classes. If not existing,
		 * will get another corresponding class or even enclosed inside the
		 * applicationClass
		 *
		 * @param applicationClass The default application instance class (Selvoza
		 *                         default entry point)
		 * @param className        The class name to be analyzed
		 * @param packageName      The package used as prefix for other classes
		 * @return A fully qualified class name for the desired class
		 */
		public static String getFullClassName(Class<? extends PApplet> applicationClass, String className, String packageName)
		{			
			// A name that already loads is returned unchanged before the built-in aliases are
			// checked.
			if(classExists(className)) return className;
			
			if(className.contentEquals("JObj") || className.contentEquals(JObj.class.getCanonicalName()))
			{
				return JObj.class.getCanonicalName();
			}else if(className.contentEquals("JRoom") || className.contentEquals(JRoom.class.getCanonicalName()))
			{
				return JRoom.class.getCanonicalName();
			}else if(className.contentEquals("JButton") || className.contentEquals(JButton.class.getCanonicalName()))
			{
				return JButton.class.getCanonicalName();
			}else if(className.contentEquals("JMenu") || className.contentEquals(JMenu.class.getCanonicalName()))
			{
				return JMenu.class.getCanonicalName();
			}
			
			
			
			
			// Sketch classes are nested in the PApplet subclass, so MyRoom inside Game resolves to
			// Game$MyRoom.
			String possibleInnerClass = applicationClass.getName() + "$" + className;
			
			if(classExists(possibleInnerClass)) return possibleInnerClass;
			
			if(!classExists(className))
			{
				// Last resort: the package is prefixed without checking that the class exists, and
				// a null package leaves the name as it is.
				if(packageName != null) className = packageName + "." + className;
			}
			
			return className;
		}
		
		/**
		 * Validates a class fullClassName
		 *
		 * @param fullClassName The fully qualified class name to check
		 * @return true if the class can be loaded
		 */
		public static boolean classExists(String fullClassName)
		{
			try
			{
				// Class.forName also initializes the class, so its static initializers run on a
				// successful check.
				Class.forName(fullClassName);
				return true;
			}catch(ClassNotFoundException e)
			{
				return false;
			}
		}
}

package selvoza.jlab.jml.model;

import selvoza.core.behavior.Behavior;
import selvoza.core.behavior.BehaviorCompatibleEntity;
import selvoza.core.graphics.Selvoza;
import selvoza.core.variable.JVar;
import selvoza.jlab.jml.JMLModel;
import selvoza.jlab.jml.XMLModel;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.data.XML;

/**
 * Base for models whose behavior property lists behavior class names separated by commas.
 * 
 * @see BehaviorCompatibleEntity
 * @see Behavior
 */
abstract class BehaviorCompatibleModel extends JMLModel implements XMLModel, PConstants
{
	/*behavior Directive*/
	
	/**
	 * Constructs a new instance.
	 */
	BehaviorCompatibleModel()
	{
		// The default is a null JVar, so a model without behaviors yields an empty list.
		setDefaultProperty("behavior", new JVar(null));
	}
	
	/**
	 * Evaluates all behavior class names defined in "behavior" property and
	 * retrieves it as a list of Class<?> objects. A class that cannot be found is
	 * reported through {@link Selvoza#exception(String)}.
	 * <p>
	 * Behavior names are separated by comma.
	 * 
	 * @param <T>         One of the behavior types
	 * 
	 * @param parent      The processing sketch
	 * @param packageName The package used to resolve class names
	 * 
	 * @return A list of Class<?> objects where each object refers to a Behavior
	 *         subclass
	 */
	@SuppressWarnings("unchecked")
	private <T extends Behavior<?,?>> List<Class<T>> getBehaviorFullClassNames(PApplet parent, String packageName)
	{
		List<Class<T>> result = new ArrayList<Class<T>>();
		
			if(getProperty("behavior").isNull()) return result;
	
			
			String behaviorString = getProperty("behavior").getString();
			// Each name is trimmed, then resolved as an exact class, a built-in, an inner class of
			// the sketch, or a name in the package.
			String[] behaviorNames = behaviorString.split(",");

			for(int i = 0; i < behaviorNames.length; i++)
			{
				String name = behaviorNames[i].trim();
				
				name = JMLReflectionHelper.getFullClassName(parent.getClass(), name, packageName);

				try 
				{
					// The class is not checked against Behavior here; the unchecked cast only holds if
					// the named class really is a Behavior subtype.
					result.add((Class<T>)Class.forName(name));
				} 
				catch (ClassNotFoundException e) {
					// A name that cannot be loaded is reported and skipped, so the other behaviors
					// are still added.
					Selvoza.exception("Cannot Found class named: " + behaviorNames[i] );
				}
			}
			
			return result;
	}
	
	/**
	 * Adds the behaviors listed in the "behavior" property of this model to a
	 * BehaviorCompatibleEntity, in the order they are listed.
	 * 
	 * @param bce         The BehaviorCompatibleEntity that wants to add behavior
	 *                    instances
	 * @param parent      The processing sketch
	 * @param packageName The package used to resolve class names
	 */
	protected <T> void addBheaviorsTo(BehaviorCompatibleEntity bce, PApplet parent, String packageName)
	{
		for(Class<? extends Behavior> behaviorClass:getBehaviorFullClassNames(parent, packageName))
			bce.addBehavior(behaviorClass);
	}
	

	/**
	 * Extracts data from this model into a {@link XML} resource.
	 * 
	 * @return A {@link XML} containing all given settings from this model's
	 *         properties
	 */
	@Override
	abstract public XML toXML();
	
}

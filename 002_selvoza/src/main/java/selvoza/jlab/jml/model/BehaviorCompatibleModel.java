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
 */
abstract class BehaviorCompatibleModel extends JMLModel implements XMLModel, PConstants
{
	/*behavior Directive*/
	
	BehaviorCompatibleModel()
	{
		// The default is a null JVar, so a model without behaviors yields an empty list.
		setDefaultProperty("behavior", new JVar(null));
	}
	
	private <T extends Behavior<?,?>> List<Class<T>> getBehaviorFullClassNames(PApplet parent, String packageName)
	{
		List<Class<T>> result = new ArrayList<Class<T>>();
		
			if(getProperty("behavior").isNull()) return result;
	
			
			String behaviorString = ((String)getProperty("behavior").getString());
			// Each name is trimmed, then resolved as an exact class, a built-in, an inner class of
			// the sketch, or a name in the package.
			String[] behaviorNames = behaviorString.split(",");

			for(int i = 0; i < behaviorNames.length; i++)
			{
				String name = behaviorNames[i].trim();
				
				name = JMLReflectionHelper.getFullClassName(parent.getClass(), name, packageName);

				try 
				{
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
	
	protected <T> void addBheaviorsTo(BehaviorCompatibleEntity bce, PApplet parent, String packageName)
	{
		for(Class<? extends Behavior> behaviorClass:getBehaviorFullClassNames(parent, packageName))
			bce.addBehavior(behaviorClass);
	}
	

	@Override
	abstract public XML toXML();
	
}

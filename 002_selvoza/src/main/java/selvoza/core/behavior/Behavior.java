/*
 * Links a behavior to one owner and one lifecycle object; the shown subclasses set the lifecycle
 * in their constructors, then BehaviorCompatibleEntity.addBehavior sets the owner.
 */
package selvoza.core.behavior;

import selvoza.core.graphics.JColor;
import selvoza.core.graphics.JConstants;
import selvoza.core.graphics.Selvoza;

public abstract class Behavior<T, LC_T extends LifeCycle> implements JConstants, JColor
{
	private T owner;
	private LC_T lifeCycle;
	
	final void setOwner(T owner)
	{
		if (this.owner != null)
			Selvoza.exception("Cannot Set Behavior Owner: Owner already setted!");
		this.owner = owner;
	}
	
	public final T getOwner()
	{
		return owner;
	}
	
	final void setLifeCycle(LC_T lifeCycle)
	{
		// Order matters: the lifecycle must be set before an owner exists.
		if (owner != null)
			Selvoza.exception("Cannot Set Behavior LifeCycle: Owner already setted!");
		
		this.lifeCycle = lifeCycle;
	}
	
	final LC_T getLifeCycle()
	{
		return lifeCycle;
	}
}

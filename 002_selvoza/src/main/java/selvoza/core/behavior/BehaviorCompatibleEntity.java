/*
 * Lets an entity attach behaviors: a behavior class is built through its public no-arg constructor
 * or, failing that, a constructor taking the parent object; the behavior then gets this entity as
 * owner and its lifecycle joins the entity's LifeCycleHandler. Since T extends LC_T, the entity is
 * itself a lifecycle, and callBehavior invokes a callback on it before the registered ones.
 */
package selvoza.core.behavior;

import selvoza.core.graphics.Entity;
import selvoza.core.graphics.Selvoza;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

public interface BehaviorCompatibleEntity<T extends LC_T, LC_T extends LifeCycle> extends Entity
{
	LifeCycleHandler<LC_T> getLifeCycleHandler();
	
	default void addBehavior(Class<? extends Behavior<T, LC_T>> behaviorClass)
	{
		Behavior<T, LC_T> instance = null;
		
		try
		{
			instance = behaviorClass.getConstructor().newInstance();
		}
		catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e)
		{
			try
			{
				// A non-static inner class's constructor takes the enclosing instance first, so
				// the class of getParent() must match that declared parameter type exactly.
				instance = behaviorClass.getConstructor(getParent().getClass()).newInstance(getParent());
			}
			catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e1)
			{
				Selvoza.exception("The behavior class '" + behaviorClass + "' is not static, or it does not have an empty constructor, or it is not public, or it is not defined inside the parent class '" + getParent().getClass() + "'");
			}
		}
		
		// If both constructors fail, instance is still null once Selvoza.exception returns.
		addBehavior(instance);
	}
	
	default void addBehavior(Behavior<T, LC_T> behavior)
	{
		behavior.setOwner((T) this);
		addLifeCycle(behavior.getLifeCycle());
	}
	
	default void addLifeCycle(LC_T lifeCycle)
	{
		this.getLifeCycleHandler().addLifeCycle(lifeCycle);
		// A behavior added after setup gets setup() immediately.
		if (this.isSetup())
			lifeCycle.setup();
	}
	
	default void removeBehavior(Behavior<T, LC_T> behavior)
	{
		// Only the lifecycle is unregistered; the behavior keeps its owner.
		getLifeCycleHandler().removeLifeCycle(behavior.getLifeCycle());
	}
	
	default boolean hasBehavior(LC_T behavior)
	{
		return getLifeCycleHandler().hasLifeCycle(behavior);
	}
	
	default boolean hasBehavior(Class<? extends LC_T> behaviorClass)
	{
		return getLifeCycleHandler().hasLifeCycle(behaviorClass);
	}
	
	default void callBehavior(Consumer<? super LC_T> callback)
	{
		callback.accept((T) this);
		getLifeCycleHandler().call(callback);
	}
	
	default void clearBehaviors()
	{
		getLifeCycleHandler().clear();
	}
}

package selvoza.core.behavior;

import selvoza.core.graphics.Entity;
import selvoza.core.graphics.Selvoza;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

public interface BehaviorCompatibleEntity<T extends LC_T, LC_T extends LifeCycle> extends Entity {

  public LifeCycleHandler<LC_T> getLifeCycleHandler();

  /**
   * Tries a public no-argument constructor first, then one taking the parent object, which fits a
   * behavior declared as an inner class of the parent.
   */
  public default void addBehavior(Class<? extends Behavior<T, LC_T>> behaviorClass) {
    Behavior<T, LC_T> instance = null;
    try {
      instance = behaviorClass.getConstructor().newInstance();
    }
    catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
        | NoSuchMethodException | SecurityException e) {
      try {
        instance = behaviorClass.getConstructor(getParent().getClass()).newInstance(getParent());
      }
      catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
          | NoSuchMethodException | SecurityException e1) {
        Selvoza.exception("The behavior class '"+behaviorClass+"' is not static, "
            + "or it does not have an empty constructor, "
            + "or it is not public, "
            + "or it is not defined inside the parent class '"+getParent().getClass()+"'");
      }
    }
    // If both constructors fail, instance is still null once Selvoza.exception returns.
    addBehavior(instance);
  }

  public default void addBehavior(Behavior<T, LC_T> behavior) {
    // The unchecked cast relies on the implementing class being T.
    behavior.setOwner((T) this);
    addLifeCycle(behavior.getLifeCycle());
  }

  public default void addLifeCycle(LC_T lifeCycle) {
    getLifeCycleHandler().addLifeCycle(lifeCycle);
    // A life cycle added after setup is set up at once, since the handler's own setup pass has
    // already run.
    if(isSetup()) lifeCycle.setup();
  }

  public default void removeBehavior(Behavior<T, LC_T> behavior) {
    getLifeCycleHandler().removeLifeCycle(behavior.getLifeCycle());
  }

  public default boolean hasBehavior(LC_T behavior) {
    return getLifeCycleHandler().hasLifeCycle(behavior);
  }

  public default boolean hasBehavior(Class<? extends LC_T> behaviorClass) {
    return getLifeCycleHandler().hasLifeCycle(behaviorClass);
  }

  public default void callBehavior(Consumer<? super LC_T> callback) {
    // The entity itself receives the callback first, then each registered life cycle.
    callback.accept((T) this);
    getLifeCycleHandler().call(callback);
  }

  public default void clearBehaviors() {
    getLifeCycleHandler().clear();
  }
}

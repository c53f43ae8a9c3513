/*
 * Keeps lifecycles in insertion order and passes callbacks to each of them; duplicates are
 * allowed, and removeLifeCycle drops only the first equal entry.
 */
package selvoza.core.behavior;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class LifeCycleHandler<T extends LifeCycle>
{
	private List<T> lifeCycles;
	
	public LifeCycleHandler()
	{
		lifeCycles = new ArrayList<>();
	}
	
	public final void addLifeCycle(T lifeCycle)
	{
		lifeCycles.add(lifeCycle);
	}
	
	public final void removeLifeCycle(T lifeCycle)
	{
		lifeCycles.remove(lifeCycle);
	}
	
	public final boolean hasLifeCycle(T behavior)
	{
		return lifeCycles.contains(behavior);
	}
	
	public final boolean hasLifeCycle(Class<? extends T> lifeCycleClass)
	{
		// isInstance also matches subclasses of the requested class.
		for (T lifeCycle : lifeCycles)
			if (lifeCycleClass.isInstance(lifeCycle))
				return true;
		return false;
	}
	
	public final void call(Consumer<? super T> callback)
	{
		// A callback that adds or removes lifecycles here makes ArrayList.forEach throw
		// ConcurrentModificationException.
		lifeCycles.forEach(callback);
	}
	
	public final boolean isEmpty()
	{
		return lifeCycles.isEmpty();
	}
	
	public void clear()
	{
		lifeCycles.clear();
	}
}

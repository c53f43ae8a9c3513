/*
 * Runs tasks according to the async flag. When async, add only stores a task and execute runs a
 * snapshot, dropping one-shot tasks after they run and loop tasks once they report expired. When
 * not async, add runs the task at once and keeps only LoopTasks, and execute does nothing.
 */
package selvoza.core.async;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TaskQueue<E extends Task>
{
	private final List<E> queue, evaluationQueue;
	private boolean async = true;
	
	public TaskQueue()
	{
		queue = new ArrayList<>();
		evaluationQueue = new ArrayList<>();
	}
	
	public final synchronized TaskQueue<E> add(E task)
	{
		if (!isAsync())
			task.execute();
		
		if (isAsync() || task instanceof LoopTask)
			queue.add(task);
		
		return this;
	}
	
	public final synchronized TaskQueue<E> remove(E task)
	{
		queue.remove(task);
		return this;
	}
	
	public final synchronized TaskQueue<E> remove(int index)
	{
		queue.remove(index);
		return this;
	}
	
	public final synchronized E get(int index)
	{
		return queue.get(index);
	}
	
	public final synchronized int size()
	{
		return queue.size();
	}
	
	public final synchronized TaskQueue<E> clear()
	{
		queue.clear();
		return this;
	}
	
	public final synchronized boolean isEmpty()
	{
		return queue.isEmpty();
	}
	
	public final synchronized TaskQueue<E> sort(Comparator<E> comparator)
	{
		queue.sort(comparator);
		return this;
	}
	
	public final synchronized void execute()
	{
		if (!isAsync())
			return;
		
		// Walking a copy lets a running task add or remove queue entries without
		// ConcurrentModificationException; entries added mid-pass first run on the next call.
		evaluationQueue.clear();
		evaluationQueue.addAll(queue);
		
		for (E task : evaluationQueue)
			if (executeTask(task))
				queue.remove(task);
	}
	
	private final synchronized boolean executeTask(Task task)
	{
		boolean completed = true;
		
		if (task instanceof LoopTask)
			completed = executeLoopTask((LoopTask)task);
		else
			task.execute();
		
		return completed;
	}
	
	/**
	 * Example: expired() returns false, false, true on three passes; the task runs twice and is
	 * removed on the third pass without running.
	 */
	private boolean executeLoopTask(LoopTask task)
	{
		if (!task.expired())
		{
			task.execute();
			return false;
		}
		return true;
	}
	
	public final boolean isAsync()
	{
		return async;
	}
	
	public final TaskQueue<E> setAsync(boolean value)
	{
		async = value;
		return this;
	}
}

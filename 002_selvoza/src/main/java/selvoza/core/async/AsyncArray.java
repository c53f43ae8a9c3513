/*
 * ArrayList whose add, remove, addAll and clear calls become tasks on a TaskQueue, while reads see
 * the current contents. An async queue applies them only when TaskQueue.execute runs; a non-async
 * queue applies them inside queue.add.
 */
package selvoza.core.async;

import java.util.ArrayList;
import java.util.Collection;

public class AsyncArray<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 5121781556016012997L;
	
	private TaskQueue<Task> queue;
	
	public AsyncArray(TaskQueue<Task> queue)
	{
		this(queue, 32);
	}
	
	public AsyncArray(TaskQueue<Task> queue, int size)
	{
		super(size);
		this.queue = queue;
	}
	
	@Override
	public boolean add(T e)
	{
		queue.add(() -> super.add(e));
		return true;
	}
	
	@Override
	public boolean remove(Object e)
	{
		// Returns true even if the element is absent, because the outcome is not known until the
		// task runs.
		queue.add(() -> super.remove(e));
		return true;
	}
	
	@Override
	public void add(int index, T e)
	{
		queue.add(() -> super.add(index, e));
	}

	@Override
	public boolean addAll(Collection<? extends T> c)
	{
		queue.add(() -> super.addAll(c));
		return true;
	}


	@Override
	public boolean addAll(int index, Collection<? extends T> c)
	{
		queue.add(() -> super.addAll(index, c));
		return true;
	}

	@Override
	public void clear()
	{
		queue.add(() -> super.clear());
	}
}

/*
 * Singleton that tracks background tasks. addTask counts a task and queues it wrapped in a
 * LoadingTask, and each run calls the queue's execute, whose threads report back through
 * taskCompleted. Progress is completed tasks divided by added tasks, or 1.0 when none were added.
 */
package selvoza.core.loading;

import selvoza.core.async.Task;
import selvoza.core.async.TaskQueue;

public class Loader {
	
	private static Loader instance;
	
	public static final Loader getInstance() {
		if (instance == null) 
			instance = new Loader();
		
		return instance;
	}
	
	private TaskQueue<LoadingTask> taskQueue;
	
	private int taskCount;
	private int completedTask;
	
	private Loader() {
		taskCount = 0;
		completedTask = 0;
		
		taskQueue = new TaskQueue<LoadingTask>();
	}
	
	public void run() {
		taskQueue.execute();
		
		// Once a batch finishes, both counters return to zero, so the next batch is measured on
		// its own. For example, three added and three completed gives 1.0, which triggers the
		// reset.
		if (taskCount != 0 && getProgress() == 1.0f)
			clearTasksData();
	}
	
	public synchronized float getProgress() {
		return (taskCount == 0 ? 1.0f : ((float)completedTask / (float)taskCount));
	}
	
	public synchronized void addTask(Task task) {
		taskCount++;
		taskQueue.add(new LoadingTask(task));
	}
	
	synchronized void taskCompleted() {
		completedTask++;
	}
	
	private synchronized void clearTasksData() {
		taskCount = 0;
		completedTask = 0;
	}

}

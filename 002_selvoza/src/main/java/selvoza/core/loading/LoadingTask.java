/*
 * Runs a wrapped Task on a new daemon thread and reports its end to the Loader singleton. A null
 * task starts no thread and is never counted as completed.
 */
package selvoza.core.loading;

import selvoza.core.async.Task;

class LoadingTask implements Task {
	
	private Task task;
	
	public LoadingTask(Task task) {
		this.task = task;
	}
	
	@Override
	public void execute() {
		if (task != null)
			startLoadingThread();
	}
	
	private void startLoadingThread() {
		// Completion is counted also when execute throws, so progress still reaches 1.0.
		Thread loadingThread = new Thread(()-> {
			try {
				task.execute();
			} finally {
				Loader.getInstance().taskCompleted();
			}
		}, "selvoza-loading-thread");
		
		// As a daemon, the loading thread does not keep the JVM running after the other threads
		// end.
		loadingThread.setDaemon(true);
		loadingThread.start();
	}

}

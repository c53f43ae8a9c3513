package selvoza.core.loading;

import selvoza.core.async.Task;

class LoadingTask implements Task {
	
	private Task task;
	
	public LoadingTask(Task task) {
		this.task = task;
	}
	
	@Override
	public void execute() {
		// A null task never calls taskCompleted, so progress stays below 1.0.
		if (task != null)
			startLoadingThread();
	}
	
	private void startLoadingThread() {
		// Completion is counted only if execute returns normally; an exception leaves progress
		// short of 1.0.
		Thread loadingThread = new Thread(()-> {
			task.execute();
			Loader.getInstance().taskCompleted();
		}, "selvoza-loading-thread");
		
		// Daemon so an unfinished load does not keep the JVM alive.
		loadingThread.setDaemon(true);
		loadingThread.start();
	}

}

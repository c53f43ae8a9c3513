package selvoza.core.time;

import selvoza.core.graphics.Selvoza;

/**
 * Execute actions based on running time of Game.
 */
@Deprecated
public class JTimedEvent {
	private boolean on = false;

	private JTimedEvent() { }
	
	public final boolean isOn() {
		return on;
	}

	/**
	 * Execute a method after some seconds;
	 * 
	 * @param seconds
	 *            Seconds to wait before execute the method;
	 * @param obj
	 *            Object that hold the method;
	 * @param method
	 *            Method to call;
	 * @param params
	 *            Parameters of the method;
	 * @return The event, which is on while waiting
	 */
	public static final JTimedEvent runLater(final float seconds, final Object obj, final String method, final Object... params) {
		JTimedEvent event = new JTimedEvent();
		new TimedThread(event) {
			@Override
			public void run() {
				// Set inside the thread, so isOn can still read false right after runLater
				// returns.
				getEvent().on = true;

				try {
					Thread.sleep((long) (seconds * 1000));
					// The call runs on its own thread so a slow method does not delay clearing the
					// flag.
					new Thread() { public void run() {
						Selvoza.call(obj, method, params);
					}}.start();
					getEvent().on = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
		
		return event;
	}
	
	private static class TimedThread extends Thread {
		private JTimedEvent event;
		
		TimedThread(JTimedEvent event) {
			this.event = event;
		}
		
		final JTimedEvent getEvent() {
			return event;
		}
	}
}

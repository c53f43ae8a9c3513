package selvoza.core.time;

import selvoza.annotation.SelvozaClass;
import selvoza.core.variable.JVar;

/**
 * Variable holding a running time value.
 * <p>
 * This timer runs independent from {@link JRoom}.
 *
 */
@SelvozaClass
public class JTimer extends JVar implements Cloneable {
	/**
	 * lastUpdateMillis is the clock reading at the last update, elapsedMillis the last elapsed
	 * slice, time the scaled running total in milliseconds.
	 */
	private long time, lastUpdateMillis = 0, elapsedMillis = 0;
	long targetTime;
	private boolean isActive, isLooping;
	private float frequency = 1;

	/**
	 * Creates a new stopped timer with a frequency of 1.
	 */
	public JTimer() {
		reset();
		super.set("JTimer");
	}
	
	/**
	 * Starts the timer as self-executing program.
	 * 
	 * @return The timer itself
	 */
	public JTimer start() {
		if(isActive == false) {
			lastUpdateMillis = getPrimitiveMillis();
			super.set(lastUpdateMillis);
			isActive = true;
		}
		
		return this;
	}

	/**
	 * Starts the timer with a time-limit.
	 * 
	 * @param seconds Time in seconds
	 * @return The timer itself
	 */
	public final JTimer start(float seconds) {
		// The target is absolute: started at 5s with 3s, the limit becomes 8s.
		setTarget(getCurrentMillis() / 1000f + seconds);

		// A zero or negative limit sets the target but leaves the timer stopped.
		if(seconds > 0)
			start();
		
		return this;
	}
	
	public void stop() {
		// The time since the last update is added first, so a timer stopped unread keeps it.
		update();
		super.set(time);
		isActive = false;
	}
	
	/**
	 * Sets the timer back to zero and stops it.
	 * @return The object itself
	 */
	public final JTimer reset() {
		time = 0;
		lastUpdateMillis = 0;
		// -1 marks no target; getProgress reports 0 for it. Set as is, not in seconds.
		targetTime = -1;
		super.set(0);
		isActive = false;
		return this;
	}
	
	/**
	 * Combination of: <code>JTimer.reset().start()</code>
	 * @return The object itself
	 */
	public final JTimer restart() {
		reset();
		start();
		return this;
	}
	
	/**
	 * Combination of: <code>JTimer.reset().start(limit)</code>
	 * @param limit
	 * @return The object itself
	 */
	public final JTimer restart(float limit) {
		reset();
		start(limit);
		return this;
	}
	
	/**
	 * Sets the timer to a certain value
	 * 
	 * @param seconds
	 *            Time in seconds
	 * @return This timer
	 */
	public final JTimer set(float seconds) {
		executeSet(seconds);
		return this;
	}
	
	void executeSet(float seconds) {
		time = (long)(seconds * 1000);
	}
	
	public final void setLoop(boolean newFlag) {
		isLooping = newFlag;
	}
	
	public final boolean isLooping() {
		return isLooping;
	}
	
	/**
	 * @return Milliseconds out of 1000 according to current time.
	 * <p>
	 * Example: If current time is 2s and 32ms, then <code>getMillis()</code> returns 32.
	 */
	public final long getMillis() {
		// Example: 2032ms gives 2032 - 2*1000 = 32.
		return getAbsoluteMillis() - getAbsoluteSeconds() * 1000;
	}
	
	/**
	 * 
	 * @return Seconds out of 60 according to current time.
	 * <p>
	 * Example: If current time is 1m and 13s, then <code>getSeconds()</code> returns 13.
	 */
	public final long getSeconds() {
		return getAbsoluteSeconds() - getAbsoluteMinutes() * 60;
	}
	
	/**
	 * 
	 * @return Minutes out of 60 according to current time.
	 * <p>
	 * Example: If current time is 1h and 13min, then <code>getMinutes()</code> returns 13.
	 */
	public final long getMinutes() {
		return getAbsoluteMinutes() - getHours() * 60;
	}
	
	/**
	 * @return Hours according to current time.
	 * <p>
	 * Example: If current time is 26s, then <code>getHours()</code> returns 0.
	 */
	public final long getHours() {
		return getAbsoluteHours();
	}
	
	protected long getTargetTime() {
		return targetTime;
	}
	
	long getPrimitiveMillis() {
		return System.currentTimeMillis();
	}

	private long getCurrentMillis() {
		// Reading the time also checks the target, which may stop or wrap the timer as a side
		// effect.
		if(checkTarget()) {
			// Once a non-looping target is reached the value is clamped to the target.
			return targetTime;
		}
		return time;
	}	
	
	/**
	 * 
	 * @return Time (in milliseconds) effectively running on this timer. Round
	 *         number (1050ms) isn't updated to 1s;
	 */
	public final long getAbsoluteMillis() {
		return getCurrentMillis();
	}
	
	/**
	 * 
	 * @return Time (in seconds) effectively running on this timer. Round number
	 *         (1050ms) is updated to 1s;
	 */
	public final long getAbsoluteSeconds() {
		return getAbsoluteMillis() / 1000;
	}
	
	/**
	 * 
	 * @return Time (in minutes) effectively running on this timer. Round number
	 *         (120000ms) is updated to 2min;
	 */
	public final long getAbsoluteMinutes() {
		return getAbsoluteMillis() / 60000;
	}
	
	/**
	 * 
	 * @return Time (in hours) effectively running on this timer. Round number
	 *         (7200000ms) is updated to 2h;
	 */
	public final long getAbsoluteHours() {
		return getAbsoluteMillis() / 3600000;
	}
	
	/**
	 * 
	 * @return Time (in seconds) effectively running on this timer;
	 */
	public final float getTime() {
		return getAbsoluteMillis() / 1000f;
	}
	
	/**
	 * @return Percent of the timer progress compared to its targetTime;
	 * returns <b>1.0</b> when in full progress;
	 */
	public final float getProgress() {
		// A zero target counts as complete.
		if(getTargetTime() == 0)
			return 1f;
		
		if(getTargetTime() == -1) { 
			return 0.0f;
		} 
		
		// Example: 2500ms against a 10000ms target gives 0.25.
		return (float) (getAbsoluteMillis() / (double)getTargetTime());
	}
	
	/**
	 * Set the time according to progress given by variable,
	 * where <b>1.0</b> is full progress;
	 */
	public final void setProgress(float progress) {
		if(getTargetTime() == 0)
			return;
			
		// Clamped to 0..1 so the time never exceeds the target or goes negative.
		progress = Math.max(Math.min(progress, 1), 0);
		double newTime = (progress * getTargetTime());
		
		// With no target (-1) there is no time to scale to, so the time is kept.
		if(getTargetTime() != -1)
			time = (long)newTime;
		// Resetting the last clock reading stops the next update from adding the time spent before
		// this call.
		lastUpdateMillis = getPrimitiveMillis();
	}
	
	public final String getTimeString() {
		return getHours() + ":" + getMinutes() + ":" + getSeconds();
	}
	
	public final String getTimeMillisString() {
		return getHours() + ":" + getMinutes() + ":" + getSeconds() + ":" + getMillis();
	}
	
	/**
	 * Sets speed factor. If not set, default is <b>1</b>, which means one
	 * second (1000ms) is lapsed for every real second.
	 * 
	 * @param frequency
	 *            factor
	 */
	public final void setFrequency(float frequency) {
		this.frequency = frequency;
	}
	
	/**
	 * @return The speed factor for this timer
	 */
	public float getFrequency() {
		return this.frequency;
	}
	
	public final boolean isOn() {
		// Called first because reaching the target can switch the timer off.
		checkTarget();
		return isActive;
	}
	
	@Deprecated
	public final void invertState() {
		if(isOn())
			stop();
		else start();
	}
	
	public final void toggle() {
		if(isOn())
			stop();
		else start();
	}
	
	private final void update() {
		if(isActive) {
			long primitiveTime = getPrimitiveMillis();
			
			// Real elapsed milliseconds since the last update, scaled by frequency below.
			elapsedMillis = primitiveTime - lastUpdateMillis;
			time += elapsedMillis * getFrequency();
			
			lastUpdateMillis = primitiveTime;
		}
	}
	
	private final boolean checkTarget() {
		// The time is brought up to date first, also without a target. Targets of zero or less,
		// including the -1 marker, never trigger.
		boolean check = getRealAbsoluteMillis() >= targetTime && targetTime > 0;
		
		if(check) {
			if(isLooping()) {
				set(getRealAbsoluteMillis() % targetTime / (float)1000);
				check = false;
			} else stop();
		}
		
		return check;
	}
	
	private final void setTarget(float seconds) {
		targetTime = (long) (seconds * 1000);
	}
	
	private final long getRealAbsoluteMillis() {
		update();
		return time;
	}
	
	@Override
	public JTimer copy() {
		JTimer clone = null;
		try {
			clone = (JTimer) clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return clone;
	}
}

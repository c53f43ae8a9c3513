/*
 * Turns a JTimer into a countdown: both the clock reading and any set value are measured back from
 * the target time.
 */
package selvoza.core.time;

public class JCountDownTimer extends JTimer {
	@Override
	protected final long getPrimitiveMillis() {
		return super.getTargetTime() - super.getPrimitiveMillis();
	}
	
	@Override
	void executeSet(float seconds) {
		super.executeSet(getTargetTime() / 1000f - seconds);
	}
}

/*
 * Drives a JTimer from a JRoom's simulated time instead of the wall clock. The room is held
 * through a weak reference, so the timer does not keep it reachable. Once that reference is empty,
 * the timer falls back to the base clock.
 */
package selvoza.core.time;

import selvoza.core.graphics.JRoom;

import java.lang.ref.WeakReference;

public class JRoomTimer extends JTimer {
	private WeakReference<JRoom> roomReference = new WeakReference<JRoom>(null);

	public JRoomTimer(JRoom room) {
		setRoom(room);
	}
	
	/**
	 * Progress is read before the swap and restored after it, so the timer keeps the same fraction
	 * of its target under the new room's clock.
	 */
	public JRoomTimer setRoom(JRoom room) {
		if(roomReference.get() != room) {
			float oldProgress = getProgress();
			roomReference = new WeakReference<JRoom>(room);
			setProgress(oldProgress);
		}

		return this;
	}
	
	public JRoom getRoom() {
		return roomReference.get();
	}
	
	@Override
	public JRoomTimer copy() {
		JRoomTimer clone = null;
		try {
			clone = (JRoomTimer) clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return clone;
	}

	@Override
	protected final long getPrimitiveMillis() {
		JRoom room = roomReference.get();

		if (room != null) {
			// Simulated time is scaled from seconds to milliseconds to match the base clock.
			return (long) (room.getSimulatedTime() * 1000);
		}

		return super.getPrimitiveMillis();
	}
}

package selvoza.core.time;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.test.Sketch;

public class TimeTest
{
	/**
	 * Timers on the clock and on room time, and delayed calls and a timeline that keep room time
	 * in a room at half speed.
	 */
	@Test
	public void timesThings() throws Exception
	{
		// with no limit, progress is 0 and setting it leaves the time
		JTimer free = new JTimer().set(2);
		// Read before setProgress, which with no limit must leave this value as it is.
		float time = free.getTime();
		assertEquals(0, free.getProgress(), 0);
		free.setProgress(0.5f);
		assertEquals(time, free.getTime(), 0);

		JTimer limited = new JTimer().start(0.3f), fast = new JTimer(), stopped = new JTimer().start();
		fast.setFrequency(2);
		fast.start();
		long clock = System.nanoTime();
		Thread.sleep(400);
		// a timer stopped unread keeps the time it ran
		stopped.stop();
		assertTrue(stopped.getTime() > 0.3f);
		// At frequency 2 the timer counts twice the clock: after the 0.4 s sleep it reads about
		// 0.8, within 0.05.
		assertEquals(2 * (System.nanoTime() - clock) / 1e9, fast.getTime(), 0.05);
		assertFalse(limited.isOn());
		assertEquals(1, limited.getProgress(), 0);
		// The limited timer stops itself at 0.3 although 0.4 s passed, and holds exactly its
		// limit.
		assertEquals(0.3, limited.getTime(), 1e-6);

		Sketch.start(200, 150);
		List<Float> fired = new ArrayList<>();
		JRoom room = Sketch.call(() -> Selvoza.changeRoom(new JRoom(200, 150)));
		Object[] timer = Sketch.call(() ->
		{
			// at half speed the room's time runs at half the clock
			room.setFrequency(0.5f);
			float start = room.getSimulatedTime();
			JRoomTimer roomTimer = new JRoomTimer(room);
			roomTimer.start(1);
			room.runLater(0.5f, () -> fired.add(room.getSimulatedTime() - start));
			new JObj(room).runLater(0.25f, () -> fired.add(room.getSimulatedTime() - start));
			Selvoza.runLater(0.75f, () -> fired.add(room.getSimulatedTime() - start));
			new JTimeline().addEvent(0.1f, () -> fired.add(room.getSimulatedTime() - start))
				.addEvent(0.9f, () -> fired.add(room.getSimulatedTime() - start)).execute(room);
			return new Object[] { roomTimer, start };
		});
		JRoomTimer roomTimer = (JRoomTimer) timer[0];
		// At half speed the last event, one second of room time, takes about two seconds of clock;
		// five are allowed.
		Sketch.until(() -> fired.size() == 5, 5);
		Sketch.run(() ->
		{
			// Room-time delays in firing order; the timeline's second event, 0.9 after its first,
			// lands at 1. Each may be off by one frame at 60 frames a second.
			float[] expected = { 0.1f, 0.25f, 0.5f, 0.75f, 1 };
			for (int i = 0; i < 5; i++)
				assertEquals(expected[i], fired.get(i), 1 / 60f + 0.001f);
			// The room timer was started with a limit of 1, so it stops there even when more room
			// time has passed.
			assertEquals(Math.min(1, room.getSimulatedTime() - (float) timer[1]), roomTimer.getTime(), 0.02);
		});
	}
}

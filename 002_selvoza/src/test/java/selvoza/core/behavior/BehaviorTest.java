/*
 * Checks that behaviors added to a room and to an object run with them each step and draw on the
 * object, that one added late is set up at once, and that a removed one stops running and is
 * refused by another object.
 */
package selvoza.core.behavior;

import static org.junit.Assert.*;

import org.junit.Test;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.exception.SelvozaException;
import selvoza.test.Sketch;

public class BehaviorTest
{
	public static class Counter extends JObjBehavior
	{
		int setups, steps;

		public void setup() { setups++; }
		public void stepScript() { steps++; }

		/** Paints the object's middle red. */
		public void graphics()
		{
			getObj().getCanvas().fill(0xFFFF0000);
			getObj().getCanvas().rect(0, 0, 10, 10);
		}
	}

	/** Behaviors run with their object or room from when they are added until removed. */
	@Test
	public void runsBehaviors()
	{
		Sketch.start(200, 150);
		// One-element arrays let the lambdas below change and return counts.
		int[] roomSteps = new int[1];
		Object[] made = Sketch.call(() ->
		{
			JRoom room = Selvoza.changeRoom(new JRoom(200, 150));
			room.addBehavior(new JRoomBehavior()
			{
				public void stepScript() { roomSteps[0]++; }
			});
			JObj obj = new JObj(100, 75, 40, 40, room);
			obj.addBehavior(Counter.class);
			return new Object[] { room, obj };
		});
		JRoom room = (JRoom) made[0];
		JObj obj = (JObj) made[1];
		Sketch.frames(2);
		Counter late = new Counter();
		int[] start = Sketch.call(() ->
		{
			assertTrue(obj.hasBehavior(Counter.class));
			// added after the object's setup, it is set up at once
			obj.addBehavior(late);
			assertEquals(1, late.setups);
			// Step counts at the moment the late behavior joins, so later steps can be measured
			// against them.
			return new int[] { room.getStepCount(), roomSteps[0] };
		});
		// The red square shows at the object's centre, while 15 px lower the object's white fill
		// remains.
		assertEquals(0xFFFF0000, Sketch.pixel(100, 75));
		assertEquals(0xFFFFFFFF, Sketch.pixel(100, 90));
		Sketch.frames(30);
		Sketch.run(() ->
		{
			// Each room step since the late behavior joined ran it and the room's behavior exactly
			// once.
			int steps = room.getStepCount() - start[0];
			assertEquals(steps, late.steps);
			assertEquals(steps, roomSteps[0] - start[1]);
			obj.removeBehavior(late);
			assertTrue(obj.hasBehavior(Counter.class));
			assertFalse(obj.hasBehavior(late));
		});
		int steps = late.steps;
		Sketch.frames(5);
		assertEquals(steps, late.steps);
		assertThrows(SelvozaException.class, () -> new JObj(Selvoza.getTestRoom()).addBehavior(late));
	}
}

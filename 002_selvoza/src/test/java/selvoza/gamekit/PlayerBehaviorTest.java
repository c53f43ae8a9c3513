/*
 * Checks two player behaviours driven by real key events, with every read and change of game
 * objects done on the game thread through Sketch. A platformer object in a closed room with
 * downward gravity settles, walks right, then jumps and lands, and an overridden onLanding counts
 * its landings. A top-down object in a second room then walks down without drifting sideways.
 */
package selvoza.gamekit;

import static org.junit.Assert.*;

import org.junit.Test;

import processing.event.KeyEvent;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.test.Sketch;

public class PlayerBehaviorTest
{
	@Test
	public void playersMoveWithTheKeysAndThePlatformerJumpsAndLands()
	{
		Sketch.start(600, 400);
		// A one-element array lets the behaviour, run on the game thread, raise a count the test
		// reads.
		int[] landings = { 0 };
		JObj player = Sketch.call(() ->
		{
			JRoom room = new JRoom(600, 400);
			Selvoza.changeRoom(room);
			room.close();
			room.setGravity(0, 10);
			JObj obj = new JObj(100, 360, 30, 30, room);
			obj.addBehavior(new selvoza.gamekit.platformer.PlayerBehavior()
			{
				@Override
				public void onLanding()
				{
					landings[0]++;
				}
			});
			return obj;
		});
		Sketch.until(player::isGrounded, 20);
		float x = Sketch.call(player::getX), y = Sketch.call(player::getY);
		key(KeyEvent.PRESS, 'd');
		Sketch.until(() -> player.getX() > x + 60, 20);
		assertEquals(4, Sketch.call(player::getSpeedX), 0.01);
		key(KeyEvent.RELEASE, 'd');
		Sketch.until(() -> player.getSpeedX() == 0, 20);

		// Reset here so that the landing from the first fall is not counted; only the jump's
		// landing should be.
		landings[0] = 0;
		key(KeyEvent.PRESS, ' ');
		Sketch.until(() -> player.getY() < y - 100, 20);
		key(KeyEvent.RELEASE, ' ');
		Sketch.until(() -> player.isGrounded() && Math.abs(player.getY() - y) < 1, 20);
		// The extra frames give a second landing time to show before the count is checked.
		Sketch.frames(10);
		assertEquals(1, landings[0]);

		JObj walker = Sketch.call(() ->
		{
			JRoom room = new JRoom(600, 400);
			Selvoza.changeRoom(room);
			JObj obj = new JObj(100, 100, 30, 30, room);
			obj.addBehavior(new selvoza.gamekit.topdown.PlayerBehavior());
			return obj;
		});
		Sketch.frames(2);
		float wx = Sketch.call(walker::getX), wy = Sketch.call(walker::getY);
		key(KeyEvent.PRESS, 's');
		Sketch.until(() -> walker.getY() > wy + 60, 20);
		key(KeyEvent.RELEASE, 's');
		assertEquals(wx, Sketch.call(walker::getX), 0.5);
	}

	/**
	 * The key code is the upper-case letter: 'd' gives code 'D', and a space stays a space.
	 */
	private static void key(int action, char key)
	{
		Sketch.run(() -> Selvoza.getParent()
			.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, Character.toUpperCase(key))));
	}
}

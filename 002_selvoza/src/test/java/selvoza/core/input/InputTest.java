package selvoza.core.input;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PConstants;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.test.Sketch;

public class InputTest
{
	@BeforeClass
	public static void window()
	{
		// One window serves every test in this class.
		Sketch.start(200, 150);
	}

	/**
	 * Posts the events at once, so that they come in one step, and waits for that step. Processing
	 * hands posted events on after the next frame's draw, and a frame may run no step, as steps keep
	 * to the room's clock.
	 */
	private static void post(Event... events)
	{
		Sketch.run(() ->
		{
			for (Event event : events)
				Selvoza.getParent().postEvent(event);
		});
		// One frame lets Processing hand the events on; the step count is read only after that.
		Sketch.frames(1);
		int steps = Sketch.call(() -> Selvoza.getCurrentRoom().getStepCount());
		Sketch.until(() -> Selvoza.getCurrentRoom().getStepCount() > steps, 10);
	}

	private static void mouse(int action, int x, int y)
	{
		post(new MouseEvent(null, 0, action, 0, x, y, PConstants.LEFT, 1));
	}

	private static KeyEvent keyEvent(int action, char key)
	{
		// The key and its code are the same char.
		return new KeyEvent(null, 0, action, 0, key, key, false);
	}

	private static void key(int action, char key)
	{
		post(keyEvent(action, key));
	}

	/** Hover and click on objects and rooms, in room units, through the mouse events. */
	@Test
	public void clicksObjects()
	{
		// clicks[0] counts the button's action and clicks[1] the room's click.
		int[] clicks = new int[2];
		JRoom room = Sketch.call(() -> Selvoza.changeRoom(new JRoom(400, 300)
		{
			public void click()
			{
				clicks[1]++;
			}
		}));
		JObj button = Sketch.call(() ->
		{
			JObj b = new JObj(200, 150, 80, 80, room);
			b.setClickable(true);
			b.setOnClickAction(() -> clicks[0]++);
			return b;
		});
		Sketch.frames(2);
		// the 400x300 room shows at half size in the 200x150 window
		mouse(MouseEvent.MOVE, 100, 75);
		Sketch.run(() ->
		{
			assertEquals(200, room.getMouseX(), 0.01);
			assertTrue(button.isUnderMouse());
			assertSame(button, room.getUnderMouse());
		});
		mouse(MouseEvent.PRESS, 100, 75);
		assertTrue(Sketch.call(button::isClicked));
		mouse(MouseEvent.RELEASE, 100, 75);
		// One release over the button counts both the button and the room.
		assertArrayEquals(new int[] { 1, 1 }, clicks);

		// a press away from the object does not click it when released over it
		mouse(MouseEvent.MOVE, 10, 10);
		assertFalse(Sketch.call(button::isUnderMouse));
		mouse(MouseEvent.PRESS, 10, 10);
		mouse(MouseEvent.MOVE, 100, 75);
		mouse(MouseEvent.RELEASE, 100, 75);
		// Only the room counts, since the press began off the button.
		assertArrayEquals(new int[] { 1, 2 }, clicks);
	}

	/** Named controls fire on change or every step, axes map keys, and pause with the room. */
	@Test
	public void readsControls()
	{
		// counts holds key A, the space loop, the object's left button, and S with D.
		int[] counts = new int[4];
		float[] axis = new float[1];
		JRoom room = Sketch.call(() ->
		{
			JRoom r = Selvoza.changeRoom(new JRoom(200, 150));
			r.addControl(Inputs.KEY_A, () -> counts[0]++);
			r.addControl(new Input(Input.and(Inputs.KEY_S, Inputs.KEY_D), v -> v), () -> counts[3]++);
			r.addControlLoop(Inputs.KEY_SPACE, () -> counts[1]++);
			r.addControlLoop(Inputs.X_AXIS, value -> axis[0] = value);
			new JObj(r).addControl(Inputs.MOUSE_LEFT, () -> counts[2]++);
			return r;
		});
		Sketch.frames(2);
		key(KeyEvent.PRESS, 'a');
		// Holding A reads -1 on the X axis, D reads 1, and neither reads 0.
		assertEquals(-1, axis[0], 0);
		key(KeyEvent.RELEASE, 'a');
		key(KeyEvent.PRESS, 'd');
		assertEquals(1, axis[0], 0);
		key(KeyEvent.RELEASE, 'd');
		assertEquals(0, axis[0], 0);
		// A was pressed once; the axis reading it does not add to its control.
		assertEquals(1, counts[0]);

		key(KeyEvent.PRESS, ' ');
		int steps = Sketch.call(room::getStepCount);
		Sketch.frames(10);
		int[] held = Sketch.call(() -> new int[] { counts[1], room.getStepCount() - steps });
		key(KeyEvent.RELEASE, ' ');
		int released = counts[1];
		Sketch.frames(5);
		// The loop control fires at least once for each step while space is held.
		assertTrue(held[0] >= held[1] && held[1] > 0);
		// Nothing fires after the release.
		assertEquals(released, counts[1]);
		// a press and its release in one step make a stroke and leave the key released
		post(keyEvent(KeyEvent.PRESS, ' '), keyEvent(KeyEvent.RELEASE, ' '));
		post(keyEvent(KeyEvent.PRESS, 'a'), keyEvent(KeyEvent.RELEASE, 'a'));
		post(keyEvent(KeyEvent.PRESS, 'a'), keyEvent(KeyEvent.RELEASE, 'a'));
		Sketch.frames(5);
		assertEquals(released + 1, counts[1]);
		assertEquals(3, counts[0]);
		// a copy of an AND group fires on both keys at once, not on D alone as pressed above
		post(keyEvent(KeyEvent.PRESS, 's'), keyEvent(KeyEvent.PRESS, 'd'));
		post(keyEvent(KeyEvent.RELEASE, 's'), keyEvent(KeyEvent.RELEASE, 'd'));
		assertEquals(1, counts[3]);
		// a listener may remove itself while it hears an event, and the controls still run
		List<Consumer<ControllerEvent>> once = new ArrayList<>();
		// The list lets the listener refer to itself.
		once.add(event -> JController.getInstance().removeListener(once.get(0)));
		Sketch.run(() -> JController.getInstance().addListener(once.get(0)));
		key(KeyEvent.PRESS, 'a');
		key(KeyEvent.RELEASE, 'a');
		// The control still fires in the same event that removed the listener.
		assertEquals(4, counts[0]);
		assertFalse(Sketch.call(() -> JController.getInstance().containsListener(once.get(0))));
		mouse(MouseEvent.PRESS, 5, 5);
		mouse(MouseEvent.RELEASE, 5, 5);
		// A press and release anywhere fire the object's left button control once.
		assertEquals(1, counts[2]);

		// controls of a room that is not drawn are paused
		Sketch.run(() -> Selvoza.changeRoom(new JRoom(200, 150)));
		Sketch.frames(2);
		key(KeyEvent.PRESS, 'a');
		key(KeyEvent.RELEASE, 'a');
		// Unchanged while another room is shown.
		assertEquals(4, counts[0]);
		Sketch.run(() -> Selvoza.changeRoom(room));
		Sketch.frames(2);
		key(KeyEvent.PRESS, 'a');
		key(KeyEvent.RELEASE, 'a');
		assertEquals(5, counts[0]);
	}
}

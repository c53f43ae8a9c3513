package ggj23;

import static org.junit.Assert.assertTrue;

import ggj23.bot.BotTextBox;
import ggj23.main.ElizaGoesHome;
import ggj23.screen.Level;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.gui.JPresentation;
import selvoza.sound.JSound;
import selvoza.test.Sketch;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Test driver: starts the real game through its main method and plays it with posted Processing
 * events, as a player at the keyboard and mouse would.
 */
final class Game {
	/** The sounds whose last instance has played to its end. */
	static final Set<JSound> heard = ConcurrentHashMap.newKeySet();

	private Game() {
	}

	/**
	 * Starts the game and returns its intro as soon as it shows.
	 */
	static JPresentation start() throws Exception {
		ElizaGoesHome.main(new String[0]);
		// Waits at most two minutes of wall time for the intro to show; if it never does, the cast
		// on the return line fails.
		long end = System.currentTimeMillis() + 120000;
		while (!(Selvoza.getCurrentRoom() instanceof JPresentation) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		// Sketch's constructor is private, so it is reached by reflection. Registering the
		// instance for "post" has Processing call it after each draw.
		Constructor<Sketch> sketch = Sketch.class.getDeclaredConstructor();
		sketch.setAccessible(true);
		Selvoza.getParent().registerMethod("post", sketch.newInstance());
		return (JPresentation) Selvoza.getCurrentRoom();
	}

	/**
	 * Records in heard each sound that plays to its end from now on.
	 */
	static void listen(JSound... sounds) {
		for (JSound sound : sounds)
			sound.setOnEnd(() -> heard.add(sound));
	}

	/**
	 * Waits until each of the sounds has played to its end.
	 */
	static void heard(JSound... sounds) {
		until(() -> heard.containsAll(Arrays.asList(sounds)), 3);
	}

	/**
	 * Waits for the condition over the given seconds of game time (the time of the rooms shown),
	 * however slowly the machine draws.
	 */
	static void until(BooleanSupplier condition, float seconds) {
		// One second more than asked, as slack for the frame in which the wait begins.
		float[] left = { seconds + 1 };
		JRoom[] room = { null };
		float[] time = { 0 };
		Sketch.until(() -> {
			JRoom now = Selvoza.getCurrentRoom();
			// Time counts only while the same room stays shown. On a room change, the new room's
			// clock becomes the reference, so two rooms' clocks are never subtracted from each
			// other.
			if (now == room[0])
				left[0] -= now.getSimulatedTime() - time[0];
			room[0] = now;
			time[0] = now.getSimulatedTime();
			boolean reached = condition.getAsBoolean();
			// The assertion fails only once the time is spent and the condition is still false.
			assertTrue("condition not reached in " + seconds + " s of game time", reached || left[0] > 0);
			return reached;
		}, 900);
	}

	static Level level() {
		return Sketch.call(() -> (Level) Selvoza.getCurrentRoom());
	}

	/**
	 * Waits for the room to take one step (or to give way to another), so that the events posted
	 * before are handled. A frame passes first, as in GuiTest.step: Processing takes posted events
	 * after the draw in which the room steps.
	 */
	static void step() {
		Sketch.frames(1);
		JRoom room = Sketch.call(Selvoza::getCurrentRoom);
		// The count is read before waiting, so only a later step (or a room change) ends the wait.
		int count = Sketch.call(room::getStepCount);
		until(() -> room.getStepCount() > count || Selvoza.getCurrentRoom() != room, 5);
	}

	/**
	 * A key stroke: the press and the release come in two steps.
	 */
	static void press(char key, int code) {
		Selvoza.getParent().postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, code, false));
		step();
		Selvoza.getParent().postEvent(new KeyEvent(null, 0, KeyEvent.RELEASE, 0, key, code, false));
		step();
	}

	static void enter() {
		press('\n', PConstants.ENTER);
	}

	/**
	 * Goes through the lines shown until the box takes input, then types the text and sends it.
	 */
	static void say(String text) {
		BotTextBox box = level().hud.textBox;
		until(() -> box.isVisible(), 5);
		while (!Sketch.call(box::isEditable))
			enter();
		// The key code of a letter is its upper-case character; other characters pass through
		// unchanged.
		for (char c : text.toCharArray())
			press(c, Character.toUpperCase(c));
		enter();
	}

	static void mouse(int action, float[] at) {
		// Screen positions are truncated to whole pixels.
		Selvoza.getParent().postEvent(new MouseEvent(null, 0, action, 0, (int) at[0], (int) at[1], PConstants.LEFT, 1));
	}

	/**
	 * Moves the mouse onto the centre of the object and returns where it is on the screen.
	 */
	static float[] point(JObj obj) {
		float[] at = Sketch.call(() -> {
			JRoom room = obj.getRoom();
			return new float[] { room.roomToScreenX(obj.getX()), room.roomToScreenY(obj.getY()) };
		});
		mouse(MouseEvent.MOVE, at);
		// Returns only once the move has been handled and the object reports being under the
		// mouse.
		until(obj::isUnderMouse, 1);
		return at;
	}

	static void click(JObj obj) {
		float[] at = point(obj);
		mouse(MouseEvent.PRESS, at);
		step();
		mouse(MouseEvent.RELEASE, at);
		step();
	}
}

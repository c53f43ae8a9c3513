package selvoza.gui;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import processing.core.PConstants;
import processing.core.PImage;
import processing.event.KeyEvent;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.test.Sketch;

public class GuiTest
{
	private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
	/** The arrow down, a coded key. */
	private static final char DOWN = (char) PConstants.CODED;

	private static void post(int action, char key)
	{
		// Only the arrow takes its key code from PConstants.DOWN; letters use their upper case.
		// The event is not an auto-repeat.
		Selvoza.getParent().postEvent(new KeyEvent(null, 0, action, 0, key,
			key == DOWN ? PConstants.DOWN : Character.toUpperCase(key), false));
	}

	/**
	 * Waits until the room has taken a step, so that the events posted before are handled.
	 * Processing takes posted events after the draw in which the room steps, and calls made at
	 * once may run after the same frame: so a frame passes first, and the steps counted come after.
	 */
	private static void step()
	{
		Sketch.frames(1);
		// Counted after that frame, so a step taken before the events were handled does not count.
		int steps = Sketch.call(() -> Selvoza.getCurrentRoom().getStepCount());
		Sketch.until(() -> Selvoza.getCurrentRoom().getStepCount() > steps, 5);
	}

	/**
	 * A key stroke: the press, then the release in a later step.
	 */
	private static void press(char key)
	{
		post(KeyEvent.PRESS, key);
		step();
		// The release comes a step later, so the press is seen held in one step.
		post(KeyEvent.RELEASE, key);
		step();
	}

	/**
	 * @return whether the middle of the window shows the colour (a tint may take one off its bits)
	 */
	private static boolean middleIs(int color)
	{
		// The mask drops the low four bits of each channel: a red of 0xFFFE0000 still matches
		// 0xFFFF0000.
		return (Selvoza.getParent().get(320, 180) & 0xFFF0F0F0) == (color & 0xFFF0F0F0);
	}

	/**
	 * Opens the window on a blank room: objects made while the default room is drawn would join it.
	 */
	private static void start()
	{
		Sketch.start(640, 360);
		show(Sketch.call(() -> new JRoom(640, 360)));
	}

	private static <T extends JRoom> T show(T room)
	{
		Sketch.run(() -> Selvoza.changeRoom(room));
		Sketch.frames(2);
		return room;
	}

	@Test
	public void menuKeysMoveTheSelectionAndReturnConfirmsIt()
	{
		start();
		List<String> clicked = new ArrayList<>();
		JMenu menu = show(Sketch.call(() ->
		{
			JMenu m = new JMenu();
			for (String name : new String[] {"Play", "Exit"})
			{
				JButton button = new JButton(name);
				// Play sits above Exit and is added first.
				button.move(320, name.equals("Play") ? 100 : 150);
				button.setOnClickAction(() -> clicked.add(name));
				m.add(button);
			}
			return m;
		}));
		// down selects the second button and stops there; return clicks it, once
		press(DOWN);
		// A second down at the last button keeps Exit selected.
		press(DOWN);
		assertEquals("Exit", Sketch.call(() -> menu.getSelectedButton().getText()));
		press('\n');
		// Frames are left for a second click to show, so the list proves it came once.
		Sketch.frames(5);
		assertEquals(List.of("Exit"), clicked);
		// with the selected button switched off, up stays put and down goes to the first one
		Sketch.run(() -> menu.getSelectedButton().setActive(false));
		press('w');
		press(DOWN);
		assertEquals("Play", Sketch.call(() -> menu.getSelectedButton().getText()));
	}

	@Test
	public void textBoxTakesTypedTextAndShowsLinesLetterByLetter()
	{
		start();
		List<String> confirmed = new ArrayList<>(), changed = new ArrayList<>();
		JTextBox box = Sketch.call(JTextBox::new);
		show(Sketch.call(() ->
		{
			JRoom room = new JRoom(640, 360);
			room.add(box);
			box.setEditable(true);
			box.setOnTextConfirmed(confirmed::add);
			box.setOnTextChanged(changed::add);
			return room;
		}));
		// typed fast: each key pressed and released within one step
		for (char key : "hix".toCharArray())
		{
			// Press and release both go in before the step, so every key must be kept although
			// none is held at a step.
			post(KeyEvent.PRESS, key);
			post(KeyEvent.RELEASE, key);
		}
		step();
		press('\b');
		press('!');
		assertEquals("hi!", Sketch.call(box::getCurrentText));
		// Every change is reported, the backspace included.
		assertEquals(List.of("h", "hi", "hix", "hi", "hi!"), changed);
		press('\n');
		assertEquals(List.of("hi!"), confirmed);
		// Confirming empties the box.
		assertEquals("", Sketch.call(box::getCurrentText));
		// return on the empty box, shown with its prompt, sends nothing
		Sketch.run(() -> box.setPrompt("You"));
		press('\n');
		assertEquals(List.of("hi!"), confirmed);
		// The box stays editable after the empty return.
		assertTrue(Sketch.call(box::isEditable));

		// a line shows letter by letter; return shows it whole, then closes the box
		Sketch.run(() ->
		{
			box.setPrompt("");
			box.setEditable(false);
			box.show("Hello there");
		});
		// Letters appear over time; up to two seconds are allowed for the first.
		Sketch.until(() -> box.getText().length() > 0, 2);
		String shown = Sketch.call(box::getText);
		// Caught part way: fewer than its 11 letters, and a start of the line.
		assertTrue(shown.length() < 11 && "Hello there".startsWith(shown));
		press('\n');
		assertEquals("Hello there", Sketch.call(box::getText));
		// a shorter line set while the box is hidden, then shown again, shows whole
		Sketch.run(() ->
		{
			box.hide();
			box.setText("Hi");
		});
		Sketch.frames(2);
		Sketch.run(() -> box.setVisible(true));
		// Read right after setVisible, with no frame between, so the whole line is there at once.
		assertEquals("Hi", Sketch.call(box::getText));
		press('\n');
		// With the line whole, return closes the box.
		assertFalse(Sketch.call(box::isVisible));
	}

	@Test
	public void presentationShowsItsImagesInTurnThenTheNextRoomAndCanBeSkipped()
	{
		start();
		JRoom next = Sketch.call(() -> new JRoom(640, 360));
		JPresentation intro = show(Sketch.call(() -> slides(next)));
		// Each image shows for a second; three seconds are allowed per wait.
		Sketch.until(() -> middleIs(RED), 3);
		Sketch.until(() -> middleIs(BLUE), 3);
		Sketch.until(() -> Selvoza.getCurrentRoom() == next, 3);
		// Two images of a second each: room time passes 2 before the next room comes.
		assertTrue(Sketch.call(intro::getSimulatedTime) > 2);

		// skipped by the player: on to the second image, then to the next room before its time
		JPresentation skipped = show(Sketch.call(() -> slides(next).setSkippable(true)));
		// The first press skips to the second image, the second press to the next room.
		press(' ');
		Sketch.until(() -> middleIs(BLUE), 3);
		press(' ');
		Sketch.until(() -> Selvoza.getCurrentRoom() == next, 3);
		// Both skips came before the images' two seconds ran out.
		assertTrue(Sketch.call(skipped::getSimulatedTime) < 2);

		// the image that a late skip brings up keeps its whole time, here two seconds
		JPresentation late = show(Sketch.call(() -> slides(next).setSkippable(true).setImageDuration(2)));
		// Past 1.2 of the first image's 2 seconds.
		Sketch.until(() -> late.getSimulatedTime() > 1.2f, 5);
		float skippedAt = Sketch.call(late::getSimulatedTime);
		press(' ');
		Sketch.until(() -> Selvoza.getCurrentRoom() == next, 6);
		// The second image ran its full 2 seconds after the skip.
		assertTrue(Sketch.call(late::getSimulatedTime) - skippedAt > 2);
	}

	/**
	 * A presentation of a red image and a blue one, a second each, then the next room.
	 */
	private static JPresentation slides(JRoom next)
	{
		JPresentation slides = new JPresentation(640, 360);
		for (int color : new int[] {RED, BLUE})
		{
			// Only its colour is read, so 4 by 4 suffices.
			PImage image = Selvoza.getParent().createImage(4, 4, PConstants.ARGB);
			Arrays.fill(image.pixels, color);
			slides.addImage(image);
		}
		slides.setImageSize(100, 100);
		slides.setImageDuration(1);
		return slides.setNextRoom(next);
	}
}

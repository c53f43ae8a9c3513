package selvoza.core.graphics;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PConstants;
import processing.core.PImage;
import processing.event.KeyEvent;
import selvoza.exception.SelvozaException;
import selvoza.test.Sketch;

public class JRoomTest
{
	/**
	 * Each colour has full alpha, so it compares equal to the pixels the window reads back.
	 */
	private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, BLACK = 0xFF000000;
	private static JRoom first;

	@BeforeClass
	public static void window() throws Exception
	{
		// The icon has a single red pixel at (8, 8), which opensTheWindow reads back from the
		// frame.
		File icon = File.createTempFile("icon", ".png");
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(8, 8, RED);
		ImageIO.write(image, "png", icon);
		Selvoza.setTitle("Room Test");
		Selvoza.setIconFilename(icon.getPath());
		// Title and icon are set before start, because setTitle throws once the window runs.
		Sketch.start(200, 150);
		// The room shown before any change, which must be the test room.
		first = Sketch.call(Selvoza::getCurrentRoom);
	}

	/**
	 * Counts each callback. millis adds up the frame times, and stepsPerSecond uses it as its
	 * clock instead of the wall clock.
	 */
	private static class Counting extends JRoom
	{
		int setups, steps, frames, drawn, begins, ends;
		long millis;

		Counting()
		{
			super(200, 150);
		}

		public void setup() { setups++; }
		public void stepScript() { steps++; }
		public void frameScript() { frames++; }
		public void graphics() { drawn++; millis += getFrameTime(); }
		public void onDisplayBegin() { begins++; }
		public void onDisplayEnd() { ends++; }
	}

	private static JObj square(JRoom room, int color)
	{
		JObj obj = new JObj(100, 75, 40, 40, room);
		obj.setColor(color);
		return obj;
	}

	/** A titled window with its icon, cleared to black, that ESC does not close. */
	@Test
	public void opensTheWindow()
	{
		Frame frame = null;
		// This stays null if no frame has the title, and the next line then fails.
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals("Room Test"))
				frame = f;
		assertEquals(RED, ((BufferedImage) frame.getIconImages().get(0)).getRGB(8, 8));
		assertSame(Selvoza.getTestRoom(), first);
		Sketch.run(() -> Selvoza.changeRoom(first));
		Sketch.frames(2);
		assertEquals(BLACK, Sketch.pixel(10, 10));
		assertThrows(SelvozaException.class, () -> Selvoza.setTitle("Other"));
		assertThrows(SelvozaException.class, () -> Selvoza.start(Selvoza.getParent()));
		// 27 is ESC, which Processing treats as a quit key by default. The sketch must still be
		// running five frames later.
		Sketch.run(() -> Selvoza.getParent().postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) 27, 27, false)));
		Sketch.frames(5);
		assertFalse(Selvoza.getParent().finished);
	}

	/** Setup once, steps at 60 Hz scaled by the frequency, frame scripts, delayed change, fades. */
	@Test
	public void runsAndChangesRooms()
	{
		Counting a = Sketch.call(Counting::new), b = Sketch.call(Counting::new);
		Sketch.run(() ->
		{
			square(a, -1);
			// no cap on the steps of a slow frame, so the steps follow the frame times
			a.setMaxFrameStepCount(1000);
			Selvoza.changeRoom(a);
		});
		Sketch.frames(2);
		assertEquals(60, stepsPerSecond(a), 1.5);
		Sketch.run(() ->
		{
			assertEquals(1, a.setups);
			assertEquals(1, a.begins);
			assertEquals(a.steps, a.getStepCount());
			// Simulated time is steps over 60, e.g. 120 steps give 2.0 s.
			assertEquals(a.steps / 60f, a.getSimulatedTime(), 0.01);
			// once in each frame that has steps
			assertTrue(a.frames > 0 && a.frames <= a.drawn && a.frames <= a.steps);
			// Half the frequency gives half the steps: 30 per second.
			a.setFrequency(0.5f);
		});
		assertEquals(30, stepsPerSecond(a), 1.5);

		Sketch.run(() -> a.fadeOut(1));
		Sketch.frames(2);
		// The blue byte of the white square, which is neither white nor black partway through the
		// fade.
		int mid = Sketch.pixel(100, 75) & 0xFF;
		assertTrue(mid > 0 && mid < 255);
		Sketch.until(() -> !a.isFading(), 5);
		assertEquals(BLACK, Sketch.pixel(100, 75));

		// time[0] is taken right after the delayed change is asked for.
		long[] time = Sketch.call(() ->
		{
			a.setFrequency(1);
			a.changeRoom(b, 0.5f);
			return new long[] { System.nanoTime(), 0 };
		});
		// The assignment runs on every poll, so time[1] ends as the time of the poll that saw b.
		Sketch.until(() -> (time[1] = System.nanoTime()) > 0 && Selvoza.getCurrentRoom() == b, 5);
		double waited = (time[1] - time[0]) / 1e9;
		// the timer counts whole milliseconds of the clock, so the wait may be up to one short
		assertTrue("waited " + waited, waited >= 0.49 && waited < 0.8);
		Sketch.frames(2);
		Sketch.run(() ->
		{
			assertEquals(1, a.ends);
			assertEquals(1, b.begins);
		});
	}

	/**
	 * @return the room's steps in a second of its frame times
	 */
	private static float stepsPerSecond(Counting room)
	{
		long[] start = Sketch.call(() -> new long[] { room.millis, room.steps });
		Sketch.until(() -> room.millis - start[0] > 1000, 5);
		// For example, 62 steps over 1033 ms gives 60.0 per second.
		return Sketch.call(() -> (room.steps - start[1]) * 1000f / (room.millis - start[0]));
	}

	/** A layer draws above its parent and steps with it, until it is hidden or removed. */
	@Test
	public void drawsLayersAbove()
	{
		JRoom layer = Sketch.call(() ->
		{
			Counting room = new Counting();
			square(room, RED);
			Counting l = new Counting();
			// The name under which getLayer finds it below.
			l.asLayer().set("hud");
			square(l, BLUE);
			room.addLayer(l);
			Selvoza.changeRoom(room);
			return l;
		});
		Sketch.frames(10);
		assertEquals(BLUE, Sketch.pixel(100, 75));
		Sketch.run(() ->
		{
			JRoom room = Selvoza.getCurrentRoom();
			assertSame(layer, room.getLayer("hud"));
			assertSame(room, layer.getParentRoom(Counting.class));
			assertTrue(((Counting) layer).steps > 0);
			// Hidden, the blue layer no longer covers the red square of its parent.
			layer.setVisible(false);
		});
		Sketch.frames(2);
		assertEquals(RED, Sketch.pixel(100, 75));
		Sketch.run(() ->
		{
			layer.setVisible(true);
			Selvoza.getCurrentRoom().removeLayer(layer);
		});
		// Read after removal; a removed layer must take no further steps.
		int steps = Sketch.call(() -> ((Counting) layer).steps);
		Sketch.frames(2);
		assertEquals(RED, Sketch.pixel(100, 75));
		assertEquals(steps, (int) Sketch.call(() -> ((Counting) layer).steps));
	}

	/** A colour background, and a repeated image background that scrolls without a gap. */
	@Test
	public void drawsBackgrounds()
	{
		// changeRoom returns the room it switched to, so the background is set on the new room.
		Sketch.run(() -> Selvoza.changeRoom(new JRoom(200, 150)).setBackground(0xFF336699));
		Sketch.frames(2);
		assertEquals(0xFF336699, Sketch.pixel(10, 10));

		JRoom tiled = Sketch.call(() ->
		{
			JBackground background = new JBackground(tile(20), -1);
			background.setRepeated(true);
			background.setSpeed(1, 0);
			JRoom r = new JRoom(200, 150);
			r.setBackground(background);
			Selvoza.changeRoom(r);
			return r;
		});
		Sketch.frames(2);
		int[] start = Sketch.call(() -> new int[] { tiled.getStepCount(), phase() });
		for (int i = 0; i < 5; i++)
		{
			Sketch.frames(7);
			// At speed (1, 0) the red edge moves 1 px per step around a 20 px tile. For example,
			// start phase 3 and 25 steps later gives (3 + 25) % 20 = 8.
			Sketch.run(() -> assertEquals((start[1] + tiled.getStepCount() - start[0]) % 20, phase()));
		}

		// a smaller image on the repeated background still tiles the whole row
		Sketch.run(() -> tiled.getBackground().setImage(tile(10)));
		Sketch.frames(7);
		// Called only for the gap check inside phase; the value is not compared.
		Sketch.run(JRoomTest::phase);

		// a layered background tinted half grey
		Sketch.run(() -> Selvoza.changeRoom(new JRoom(200, 150)).setBackground(tile(10)).getBackground().setColor(0xFF808080));
		Sketch.frames(2);
		// The tint halves the red byte of the red half, 0xFF to about 0x80.
		assertEquals(0x80, Sketch.pixel(2, 10) >> 16 & 0xFF, 8);
	}

	/**
	 * @return a square tile, red on the left half and blue on the right
	 */
	private static PImage tile(int size)
	{
		PImage tile = Selvoza.getParent().createImage(size, size, PConstants.ARGB);
		for (int i = 0; i < tile.pixels.length; i++)
			tile.pixels[i] = i % size < size / 2 ? RED : BLUE;
		tile.updatePixels();
		return tile;
	}

	/**
	 * @return where the red tiles start on a row, which has no gap
	 */
	private static int phase()
	{
		int start = -1;
		// Starts at 1 because each pixel is compared with the one to its left.
		for (int x = 1; x < 200; x++)
		{
			int c = Selvoza.getParent().get(x, 140);
			// Every pixel has red or blue in it, so no row pixel is left uncovered.
			assertNotEquals(0, c & 0xFF00FF);
			// A red pixel right after a blue one is the left edge of a red run.
			if (start < 0 && (c >> 16 & 0xFF) > 128 && (Selvoza.getParent().get(x - 1, 140) & 0xFF) > 128)
				start = x % 20;
		}
		// -1 when the row has no red edge.
		return start;
	}
}

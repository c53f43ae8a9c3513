package selvoza.core.graphics;

import static org.junit.Assert.*;

import org.junit.Test;

import processing.core.PConstants;
import selvoza.test.Sketch;

public class ResolutionTest
{
	@Test
	public void drawsAVirtualResolutionLetterboxedIntoTheWindow()
	{
		// 320x180 in an 800x600 window: scaled 2.5 times to 800x450, 75 px bands above and below
		Sketch.start(800, 600);
		Sketch.run(() ->
		{
			Selvoza.setResolution(320, 180);
			JRoom room = new JRoom(320, 180);
			// a view narrower than the canvas leaves black bands at its sides: 40 canvas px each
			room.setView(240, 180);
			JObj back = new JObj(160, 90, 320, 180, room);
			back.setColor(0xFFFF0000);
			back.noStroke();
			JObj spot = new JObj(80, 45, 20, 20, room);
			spot.setColor(0xFF0000FF);
			spot.noStroke();
			Selvoza.changeRoom(room);
		});
		Sketch.frames(3);
		assertEquals(320, Selvoza.getResolutionWidth());
		// The bands are 75 px tall: rows 0 to 74 and 525 to 599.
		assertEquals(0xFF000000, Sketch.pixel(400, 30));
		assertEquals(0xFF000000, Sketch.pixel(400, 570));
		// The side bands are 40 canvas px, or 100 window px at 2.5 times, so x below 100 or above
		// 700 is black.
		assertEquals(0xFF000000, Sketch.pixel(50, 300));
		assertEquals(0xFF000000, Sketch.pixel(750, 300));
		assertEquals(0xFFFF0000, Sketch.pixel(400, 300));
		assertEquals(0xFFFF0000, Sketch.pixel(110, 300));
		// room (80, 45) is canvas (80, 45), window (200, 187.5)
		assertEquals(0xFF0000FF, Sketch.pixel(200, 187));

		Sketch.run(() -> Selvoza.setRenderingFilter(g -> g.filter(PConstants.INVERT)));
		Sketch.frames(2);
		// INVERT flips each colour byte: red 0xFF0000 becomes 0x00FFFF and blue becomes 0xFFFF00.
		assertEquals(0xFF00FFFF, Sketch.pixel(400, 300));
		assertEquals(0xFFFFFF00, Sketch.pixel(200, 187));
	}
}

package selvoza.core.graphics;

import static org.junit.Assert.*;

import org.junit.Test;

import processing.core.PConstants;
import selvoza.test.Sketch;

public class JTextStyleTest
{
	/**
	 * @return {left, right, top, bottom} of the non-black pixels of the window, or null
	 */
	private static int[] inkBox()
	{
		return Sketch.call(() ->
		{
			int[] box = null;
			Selvoza.getParent().loadPixels();
			int[] pixels = Selvoza.getParent().pixels;
			// The loops assume the 640x360 window the test opens.
			for (int y = 0; y < 360; y++)
				for (int x = 0; x < 640; x++)
					if (pixels[y * 640 + x] != 0xFF000000)
					{
						if (box == null)
							box = new int[] {x, x, y, y};
						// Rows are scanned downward, so the latest y found is always the bottom.
						box = new int[] {Math.min(box[0], x), Math.max(box[1], x), Math.min(box[2], y), y};
					}
			return box;
		});
	}

	@Test
	public void drawsTheTextOfAnObjectInsideItsBox()
	{
		Sketch.start(640, 360);
		JObj label = Sketch.call(() ->
		{
			JRoom room = new JRoom(640, 360);
			JObj obj = new JObj(320, 180, 400, 100, room);
			// Colour 0 has zero alpha, so only the text differs from the black background.
			obj.setColor(0);
			obj.noStroke();
			obj.getTextStyle().setTextSize(40);
			obj.setText("HELLO");
			Selvoza.changeRoom(room);
			return obj;
		});
		Sketch.frames(3);
		assertEquals("HELLO", label.getText());
		// centred on the object, about as tall as the text size
		int[] box = inkBox();
		assertNotNull(box);
		assertEquals(320, (box[0] + box[1]) / 2f, 4);
		assertTrue(box[3] - box[2] > 20 && box[3] - box[2] < 45);
		// The 100 px tall object spans y 130 to 230 around its centre at 180.
		assertTrue(box[2] > 130 && box[3] < 230);

		// aligned left and top in a 380x80 box centred on the style's offset (0, -10): from (130, 130)
		Sketch.run(() ->
		{
			label.getTextStyle().setAlign(PConstants.LEFT, PConstants.TOP);
			label.getTextStyle().setSize(380, 80);
			label.getTextStyle().setColor(0xFFFFFFFF);
		});
		Sketch.frames(2);
		box = inkBox();
		assertEquals(130, box[0], 4);
		assertTrue(box[2] >= 130 && box[2] < 140);
		// The new text colour must show as at least one pure white pixel.
		assertTrue(Sketch.call(() -> java.util.Arrays.stream(Selvoza.getParent().pixels).anyMatch(c -> c == 0xFFFFFFFF)));
	}
}

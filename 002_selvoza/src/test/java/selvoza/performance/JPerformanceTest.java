/*
 * Runs a room with one background colour for sixty frames with performance measuring on, and
 * checks the averaged frame rate, frame time and memory against loose bounds. It then turns debug
 * on and compares the top left box with an equal region beside it.
 */
package selvoza.performance;

import static org.junit.Assert.*;

import org.junit.Test;

import processing.core.PImage;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.test.Sketch;

public class JPerformanceTest
{
	@Test
	public void framesAreMeasuredAndTheDebugOverlayIsDrawnOverTheRoom()
	{
		Sketch.start(400, 300);
		Sketch.run(() ->
		{
			JRoom room = new JRoom(400, 300);
			room.setBackground(0xff3060c0);
			Selvoza.changeRoom(room);
			Selvoza.performance();
		});
		Sketch.frames(60);
		JPerformance performance = Selvoza.getPerformance();
		double fps = Sketch.call(() -> performance.getAvg().getFrameRate());
		assertTrue("fps " + fps, fps > 0 && fps < 70);
		double time = Sketch.call(() -> performance.getAvg().getTime());
		assertTrue(performance.getMin().getTime() <= time && time <= performance.getMax().getTime());
		double memory = performance.getAvg().getMemory();
		assertTrue(memory > 0 && memory < 100);

		Sketch.run(() -> Selvoza.setDebug(true));
		Sketch.frames(2);
		// the box of figures darkens the top left corner; its text is light
		PImage box = Sketch.call(() -> Selvoza.getParent().get(10, 10, 180, 200));
		PImage outside = Sketch.call(() -> Selvoza.getParent().get(220, 10, 180, 200));
		// Brightness is the mean of the lowest byte of each pixel, from 0 to 255, so the box must
		// be more than 30 levels darker than the region beside it.
		assertTrue(brightness(box) < brightness(outside) - 30);
		int light = 0;
		for (int pixel : box.pixels)
			light += (pixel & 0xff) > 200 ? 1 : 0;
		assertTrue("text pixels " + light, light > 100);
	}

	private static float brightness(PImage image)
	{
		image.loadPixels();
		float sum = 0;
		for (int pixel : image.pixels)
			sum += pixel & 0xff;
		return sum / image.pixels.length;
	}
}

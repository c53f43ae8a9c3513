/*
 * Checks a point light at (200, 150) in an OpenGL sketch, with a static 20x80 box centred at (260,
 * 150) to its right. The lit area must be brighter near the light, and dark behind the box.
 * Shrinking the light to size 100 must keep its centre lit and leave a far corner dark.
 */
package selvoza.core.graphics;

import static org.junit.Assert.*;

import org.junit.Test;

import selvoza.test.Sketch;

public class JPointLightTest
{
	@Test
	public void aPointLightLightsItsSurroundingsAndABoxCastsAShadow()
	{
		// the light is a textured shape, which only the OpenGL renderer draws
		Sketch.start(400, 300, "processing.opengl.PGraphics2D");
		Sketch.run(() ->
		{
			JRoom room = new JRoom(400, 300);
			room.setBackground(0xff000000);
			Selvoza.changeRoom(room);
			JObj box = new JObj(260, 150, 20, 80, room);
			box.setPhysics(true);
			box.setStatic(true);
			new JPointLight(room).move(200, 150);
		});
		Sketch.frames(5);
		// The box spans x 250 to 270, so x 320 lies in its shadow, while x 80 is the same distance
		// from the light on the open side.
		int centre = brightness(200, 150), front = brightness(80, 150), behind = brightness(320, 150);
		assertTrue(centre > front && front > 100);
		assertTrue("behind the box " + behind, behind < 10);
		Sketch.run(() -> Selvoza.getCurrentRoom().getObj("JPointLight").setSize(100));
		Sketch.frames(2);
		assertTrue(brightness(200, 150) > 100);
		assertTrue(brightness(5, 5) < 10);
	}

	private static int brightness(int x, int y)
	{
		// Reads bits 8 to 15 of the ARGB pixel, the green byte: for 0xff336699 that is 0x66.
		return (Sketch.pixel(x, y) >> 8) & 0xff;
	}
}

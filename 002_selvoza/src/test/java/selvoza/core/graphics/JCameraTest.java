package selvoza.core.graphics;

import static org.junit.Assert.*;

import org.junit.Test;

import processing.event.MouseEvent;
import selvoza.test.Sketch;

public class JCameraTest
{
	/**
	 * Opaque colours as read back from the window.
	 */
	private static final int RED = 0xFFFF0000, BLACK = 0xFF000000;

	@Test
	public void framesTracksZoomsShakesAndScrollsTheView()
	{
		Sketch.start(640, 360);
		JRoom room = Sketch.call(() ->
		{
			JRoom r = new JRoom(2000, 360);
			// The view matches the window, so room pixels map 1:1 to the screen before zooming.
			r.setView(640, 360);
			Selvoza.changeRoom(r);
			return r;
		});
		JCamera camera = Sketch.call(room::getCamera);
		JObj obj = Sketch.call(() ->
		{
			JObj o = new JObj(100, 180, 20, 20, room);
			o.setColor(RED);
			o.noStroke();
			o.setSpeed(2, 0);
			room.moveCamera(o);
			camera.track(o, 10, 0, 0);
			return o;
		});
		Sketch.frames(60);
		Sketch.run(() ->
		{
			assertTrue(camera.getX() > 150);
			// The tracked object stays within 3 px of the screen centre, x 320.
			assertEquals(320, room.roomToScreenX(obj.getX()), 3);
			obj.setSpeed(0, 0);
			room.zoom(2, 0.5f);
		});
		// Waits up to 5 s for the zoom to end and the camera to settle on the object.
		Sketch.until(() -> !room.isZooming() && camera.getX() == obj.getX(), 5);
		Sketch.run(() ->
		{
			assertEquals(2, room.getZoom(), 0);
			// At zoom 2, 50 room px span 100 screen px.
			assertEquals(100, room.roomToScreenX(obj.getX() + 50) - room.roomToScreenX(obj.getX()), 0.01);
		});
		// zoomed twice, the 20 px object covers 40 px around the centre
		assertEquals(RED, Sketch.pixel(335, 180));
		// 25 px right of the centre lies past the object's 20 px half width.
		assertEquals(BLACK, Sketch.pixel(345, 180));

		// shaken, the object leaves one of its inner edges (x 302 and 338) now and then
		Sketch.run(() -> camera.shake(2));
		boolean moved = false;
		for (int i = 0; i < 30; i++)
		{
			Sketch.frames(1);
			// The inner edges lie 18 px either side of 320, just inside the object, so any shift
			// of the view moves one of them off red.
			moved |= Sketch.pixel(302, 180) != RED || Sketch.pixel(338, 180) != RED;
		}
		assertTrue(moved);
		// After 130 more frames the test expects the shake to be over.
		Sketch.frames(130);
		for (int i = 0; i < 10; i++)
			assertTrue(Sketch.pixel(302, 180) == RED && Sketch.pixel(338, 180) == RED);

		// two wheel clicks scroll down by 2 * 20 * 2 px; the object then shows near the top
		Sketch.run(() ->
		{
			camera.stopTracking();
			room.setScrollableVertically(true);
			// Two wheel clicks at the screen centre.
			Selvoza.getParent().postEvent(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 320, 180, 0, 2));
		});
		// The camera centre moves from y 180 by 80 px; at zoom 2 the object at y 180 shows at 180
		// + (180 - 260) * 2 = 20.
		Sketch.until(() -> camera.getY() == 260, 5);
		assertEquals(20, Sketch.call(() -> room.roomToScreenY(obj.getY())), 0.01);
		assertEquals(RED, Sketch.pixel(320, 20));
	}

	@Test
	public void keepsTheBlackFrameOutsideTheViewWhileLoading()
	{
		Sketch.start(640, 360);
		JRoom room = Sketch.call(() ->
		{
			JRoom r = new JRoom(240, 180)
			{
				@Override
				public void loadingGraphics()
				{
					getCanvas().background(0xFF808080);
				}
			};
			r.enableLoading();
			r.addLoadingTask(() ->
			{
				try
				{
					// A 3 s task keeps the room loading while the first frames are checked.
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
				}
			});
			Selvoza.changeRoom(r);
			return r;
		});
		Sketch.frames(5);
		// the 240x180 view is drawn 480x360 in the middle, with 80 px bands at its sides
		assertEquals(BLACK, Sketch.pixel(40, 180));
		assertEquals(0xFF808080, Sketch.pixel(160, 180));
		// Waits for loading to end so the task does not carry into the next test.
		Sketch.until(room::isLoaded, 10);
	}
}

/*
 * Checks a vertical box layout of three 80x100 objects, red, green and blue, in a 400x600 room.
 * With no gap set, they spread down the room with black between them and the gap matches their
 * spacing. A gap of 10, a position of (100, 20) and left alignment then place them in one column.
 */
package selvoza.core.graphics.layout;

import static org.junit.Assert.*;

import org.junit.Test;

import selvoza.core.graphics.JConstants;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.test.Sketch;

public class JBoxLayoutTest
{
	@Test
	public void objectsAreStackedInAColumnSpreadOverTheRoomOrAtAGivenGap()
	{
		Sketch.start(400, 600);
		JRoom room = Sketch.call(() -> Selvoza.changeRoom(new JRoom(400, 600)));
		JBoxLayout layout = Sketch.call(() ->
		{
			JBoxLayout l = new JBoxLayout(room);
			for (int color : new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff })
			{
				JObj obj = new JObj(80, 100);
				obj.setColor(color);
				l.add(obj);
			}
			return l;
		});
		Sketch.frames(2);
		assertEquals(0xff00ff00, Sketch.pixel(200, 300));
		assertEquals(0xff0000ff, Sketch.pixel(200, 500));
		assertEquals(0xff000000, Sketch.pixel(200, 200));
		assertSame(room, layout.getAll().get(0).getRoom());
		// with no gap set, the gap is the one between the objects
		Sketch.run(() -> assertEquals(layout.getAll().get(1).getY() - layout.getAll().get(0).getY()
			- layout.getAll().get(0).getHeight(), layout.getGap(), 0.01));

		Sketch.run(() -> layout.setGap(10).move(100, 20).setAlign(JConstants.LEFT));
		// Left alignment at x 100 puts each centre at 100 + 80 / 2 = 140. Each centre is its top
		// plus 50, with tops at 20, then 20 + 100 + 10, then 20 + 200 + 20.
		float[] column = { 100 + 40, 20 + 50, 20 + 100 + 10 + 50, 20 + 200 + 20 + 50 };
		for (int i = 0; i < 3; i++)
		{
			assertEquals(column[0], layout.getAll().get(i).getX(), 0.01);
			assertEquals(column[i + 1], layout.getAll().get(i).getY(), 0.01);
		}
	}
}

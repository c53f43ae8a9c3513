/*
 * Exercises JObj and its room on a live 200 by 150 sketch: creating, finding, ordering and
 * removing objects, copying objects and rooms with their bodies, pivots and outlines, moving and
 * turning them step by step, and animating sprites. Each test takes a fresh room from room(),
 * makes its changes inside Sketch.call or Sketch.run, lets frames pass with Sketch.frames or
 * Sketch.until, then reads pixels or state back.
 */
package selvoza.core.graphics;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PShape;
import processing.core.PVector;
import selvoza.core.behavior.JObjBehavior;
import selvoza.core.graphics.ai.JPath;
import selvoza.test.Sketch;

public class JObjTest
{
	private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, WHITE = -1,
		BLACK = 0xFF000000;

	@BeforeClass
	public static void window()
	{
		// One window serves every test in the class; each test swaps in its own room instead.
		Sketch.start(200, 150);
	}

	/** Tints and edges round the colours a little. */
	private static void near(int expected, int actual)
	{
		// Compares blue, green and red one byte at a time, each within 8, and skips alpha because
		// the shift stops before 24; 0xFFFE0305 matches RED.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 8);
	}

	private static JRoom room()
	{
		return Sketch.call(() -> Selvoza.changeRoom(new JRoom(200, 150)));
	}

	/** Objects are drawn, found by name, class, predicate and place, ordered and removed. */
	@Test
	public void createsFindsAndRemovesObjects()
	{
		JRoom room = room();
		JObj[] objs = Sketch.call(() ->
		{
			JObj a = new JObj(40, 75, 30, 30, room), b = new JObj(100, 75, 30, 30, room);
			// The empty subclass gives c a class of its own, so getObj with that class finds c
			// alone.
			JObj c = new JObj(160, 75, 30, 30, room) { };
			a.set("A");
			b.set("B");
			c.set("C");
			c.setShape(JShapeType.CIRCLE);
			c.setColor(RED);
			// d overlaps b's lower right; added later, it is drawn over b at (110, 85).
			JObj d = new JObj(110, 85, 30, 30, room);
			d.setColor(BLUE);
			return new JObj[] { a, b, c, d };
		});
		Sketch.frames(2);
		assertEquals(WHITE, Sketch.pixel(40, 75));
		// the black stroke darkens the edge
		assertTrue((Sketch.pixel(40 - 15, 75) & 0xFF) < 0xF0);
		assertEquals(RED, Sketch.pixel(160, 75));
		// the corner of the circle's box stays black
		assertEquals(BLACK, Sketch.pixel(160 - 13, 75 - 13));
		assertEquals(BLUE, Sketch.pixel(110, 85));
		Sketch.run(() ->
		{
			assertEquals(4, room.getObjCount());
			assertSame(objs[1], room.getObj("B"));
			assertSame(objs[2], room.getObj(objs[2].getClass()));
			assertEquals(objs[2], room.getAll(o -> o.getColor() == RED).get(0));
			// (50, 80) lies inside a, which spans 25 to 55 and 60 to 90, and outside b.
			assertSame(objs[0], room.getObjAt(50, 80));
			// the circle holds the points it draws, and not its box's corner
			assertTrue(objs[2].containsPoint(160 - 10, 75 - 10));
			assertFalse(objs[2].containsPoint(160 - 13, 75 - 13));
			// Behind b now, d's shared pixel shows b's white until b is removed.
			room.toBackground(objs[3]);
			// a removes itself later, so Sketch.until below waits for it to be gone.
			objs[0].autoRemove(0.5f);
		});
		Sketch.frames(2);
		assertEquals(WHITE, Sketch.pixel(110, 85));
		Sketch.run(() -> room.remove(objs[1]));
		Sketch.frames(2);
		assertEquals(BLUE, Sketch.pixel(110, 85));
		Sketch.run(() ->
		{
			assertNull(room.getObj("B"));
			assertEquals(3, room.getObjCount());
		});
		Sketch.until(() -> room.getObj("A") == null, 2);
		assertEquals(BLACK, Sketch.pixel(40, 75));
	}

	/** Copies of an object, with or without physics or a polygon, are new objects like it in its room; a room's copy holds copies. */
	@Test
	public void copiesObjectsAndRooms()
	{
		JRoom room = room();
		JObj[] objs = Sketch.call(() ->
		{
			// solid takes the constructor with a physics flag, which is why
			// room.containsBody(solid) holds.
			JObj plain = new JObj(50, 60, 30, 20, room), solid = new JObj(20, 20, room, true);
			solid.move(120, 60);
			plain.setColor(RED);
			solid.setColor(BLUE);
			plain.set("plain");
			JObjBehavior behavior = new JObjBehavior() { };
			solid.addBehavior(behavior);
			PShape triangle = Selvoza.getParent().createShape();
			triangle.beginShape();
			triangle.vertex(0, 0);
			triangle.vertex(40, 0);
			triangle.vertex(0, 30);
			triangle.endShape(PConstants.CLOSE);
			JObj polygon = new JObj(150, 110, 40, 30, room).setShape(triangle);
			// Indexes: 0 plain, 1 solid, 2 and 3 copies of plain, 4 a copy of solid, 5 a copy of
			// polygon, 6 polygon itself.
			JObj[] all = { plain, solid, plain.copy(), plain.copy(), solid.copy(), polygon.copy(), polygon };
			assertNotSame(all[2], all[3]);
			// the original keeps its behaviour and its body
			assertTrue(solid.hasBehavior(behavior));
			assertTrue(room.containsBody(solid));
			for (int i = 2; i < all.length - 1; i++)
			{
				// Maps each copy to its original: 4 to solid, 5 to polygon, 2 and 3 to plain.
				JObj original = all[i == 4 ? 1 : i == 5 ? 6 : 0];
				assertNotSame(original, all[i]);
				assertEquals(original.getShapeType(), all[i].getShapeType());
				assertEquals(original.getVertexCount(), all[i].getVertexCount());
				assertEquals(original.getVertexX(1), all[i].getVertexX(1), 0.01);
				assertEquals(original.getColor(), all[i].getColor());
				assertEquals(original.getX(), all[i].getX(), 0.01);
				assertEquals(original.getY(), all[i].getY(), 0.01);
				assertEquals(original.getWidth(), all[i].getWidth(), 0.01);
				assertEquals(original.getHeight(), all[i].getHeight(), 0.01);
				assertSame(room, all[i].getRoom());
			}
			assertEquals("plain", plain.getString());
			return all;
		});
		Sketch.frames(2);
		JObj named = Sketch.call(() -> room.getObj("plain"));
		// Copying the shown room leaves it with its seven objects and gives the copy seven of its
		// own.
		JRoom copy = Sketch.call(room::copy);
		Sketch.frames(2);
		Sketch.run(() ->
		{
			assertNotSame(room, copy);
			assertEquals(objs.length, room.getObjCount());
			assertEquals(objs.length, copy.getObjCount());
			for (JObj obj : copy.getAll())
			{
				assertSame(copy, obj.getRoom());
				// The copy's objects have no body in the original room.
				assertFalse(room.containsBody(obj));
			}
			assertNotNull(named);
			assertSame(named, room.getObj("plain"));
			assertNotSame(named, copy.getObj("plain"));
			// a room that is not shown copies as well
			JRoom level = new JRoom(200, 150);
			new JObj(10, 10, 10, 10, level).set("p");
			new JObj(30, 10, 10, 10, level);
			JObj p = level.getObj("p");
			JRoom levelCopy = level.copy();
			assertEquals(level.getObjCount(), levelCopy.getObjCount());
			assertSame(p, level.getObj("p"));
			assertNotSame(p, levelCopy.getObj("p"));
			// an outline taken from another object stays its own when that one grows
			JObj shaped = new JObj(100, 100, 10, 10, level);
			shaped.setShapeFromObj(objs[6]);
			shaped.setSize(80, 60);
			assertEquals(objs[5].getVertexX(1), objs[6].getVertexX(1), 0.01);
			// Resizing shaped to twice polygon's 40 by 30 doubles its vertex 1 x, while objs[5]
			// still matches objs[6].
			assertEquals(2 * objs[6].getVertexX(1), shaped.getVertexX(1), 0.01);
		});
	}

	/** In a room's copy each unnamed object keeps its own pivots, so the copied bobs hang as the originals. */
	@Test
	public void roomCopiesJoinEachCopyAsItsOriginal()
	{
		JRoom room = room();
		JObj[] pendulums = Sketch.call(() ->
		{
			room.setGravity(0, 10);
			JObj[] objs = new JObj[4];
			// i is 0 and then 2, so the pendulums hang at x 50 and 150, each bob 60 px below its
			// anchor.
			for (int i = 0; i < 4; i += 2)
			{
				objs[i] = new JObj(50 + 50 * i, 30, 10, 10, room).setPhysics(true).setStatic(true);
				objs[i + 1] = new JObj(50 + 50 * i, 90, 20, 20, room).setPhysics(true);
				objs[i].addPivot("rope", objs[i + 1], 50 + 50 * i, 30);
			}
			return objs;
		});
		Sketch.frames(2);
		JRoom copy = Sketch.call(() -> Selvoza.changeRoom(room.copy()));
		Sketch.frames(30);
		Sketch.run(() ->
		{
			// getAll can include the room's JCamera, which this filter drops, leaving the four
			// bodies.
			List<JObj> copies = copy.getAll(obj -> !(obj instanceof JCamera));
			assertEquals(4, copies.size());
			for (int i = 0; i < 4; i++)
			{
				JObj original = pendulums[i], objCopy = copies.get(i);
				assertEquals(original.getX(), objCopy.getX(), 1);
				assertEquals(original.getY(), objCopy.getY(), 1);
				assertEquals(1, objCopy.getPivotsID().size());
				// i ^ 1 pairs 0 with 1 and 2 with 3, so anchor and bob each name the other through
				// rope; for i = 3 that is copies.get(2).
				assertSame(copies.get(i ^ 1), objCopy.getPivotObj("rope"));
				assertEquals(original.getPivotX("rope"), objCopy.getPivotX("rope"), 0.01);
				assertEquals(original.getPivotY("rope"), objCopy.getPivotY("rope"), 0.01);
			}
		});
	}

	/** Speed, moveTo, follow, rotateTo, a looped path and the screen wrap, step by step. */
	@Test
	public void movesObjects()
	{
		JRoom room = room();
		int[] start = new int[1];
		JObj[] objs = Sketch.call(() ->
		{
			start[0] = room.getStepCount();
			JObj speed = new JObj(0, 10, 10, 10, room), moving = new JObj(0, 30, 10, 10, room);
			JObj follower = new JObj(0, 50, 10, 10, room), turning = new JObj(100, 100, 10, 10, room);
			JObj walker = new JObj(50, 50, 10, 10, room), wrapping = new JObj(150, 130, 10, 10, room);
			speed.setSpeed(2, 0);
			moving.moveTo(100, 30, 2);
			follower.follow(150, 50);
			turning.rotateTo(PApplet.HALF_PI, 5);
			walker.setStatic(true);
			// walker is static and follows a looped path of three vertices at path speed 3.
			walker.setPath(new JPath().addVertex(50, 50).addVertex(150, 50).addVertex(150, 120));
			walker.getPath().loop();
			walker.setPathSpeed(3);
			wrapping.setSpeed(3, 0);
			wrapping.setPacmanEffect(true);
			return new JObj[] { speed, moving, follower, turning, walker, wrapping };
		});
		// visits gains a path index only when it differs from the last one recorded.
		String visits = "";
		float lastX = 150;
		boolean wrapped = false;
		while (Sketch.call(room::getStepCount) - start[0] < 200)
		{
			float[] state = Sketch.call(() -> new float[] { room.getStepCount() - start[0], objs[0].getX(),
				objs[4].getPathIndex(), objs[5].getX() });
			// speed moves 2 px each step, so after 10 steps x is 20.
			assertEquals(2 * state[0], state[1], 0.01);
			String index = "" + (int) state[2];
			if (!visits.endsWith(index))
				visits += index;
			// x moves right by 3 each step, so a fall from the previous read marks a wrap.
			wrapped |= state[3] < lastX;
			lastX = state[3];
		}
		// 12012 shows the walker reached index 2, returned to 0 and went round again.
		assertTrue(visits, visits.contains("12012"));
		assertTrue(wrapped);
		Sketch.run(() ->
		{
			assertFalse(objs[1].isMoving());
			assertEquals(100, objs[1].getX(), 0);
			assertEquals(150, objs[2].getX(), 0);
			assertFalse(objs[3].isRotating());
			// A difference of 0 after getConventionalAngle means the angle is a quarter turn, up
			// to whole turns.
			assertEquals(0, JObj.getConventionalAngle(objs[3].getAngle() - PApplet.HALF_PI), 0.001);
			// turned a quarter clockwise, a speed down the room is straight ahead
			objs[3].setSpeed(0, 2);
			assertEquals(objs[3].getSpeedY(), objs[3].getRelativeSpeed().x, 0.01);
			// Speed (0, 2) gives a relative speed of (2, 0): 2 forward and nothing sideways.
			assertEquals(-objs[3].getSpeedX(), objs[3].getRelativeSpeed().y, 0.01);
		});

		// a copy of a path made twice as large and moved keeps its shape, and the original its place
		JPath path = new JPath().addVertex(10, 10).addVertex(30, 10).addVertex(30, 40), big = path.copy();
		big.scale(2);
		big.move(100, 100);
		// (140, 160) is (100, 100) plus twice (20, 30), the offset of vertex 2 from the first
		// vertex.
		assertEquals(new PVector(140, 160), big.getVertex(2));
		assertEquals(new PVector(30, 40), path.getVertex(2));
	}

	/** A sprite sheet cut into frames, played as a loop, flipped, and a numbered sequence. */
	@Test
	public void animatesSprites() throws Exception
	{
		File dir = Files.createTempDirectory("sprites").toFile();
		// two 32 px frames: red, then blue with a green right half
		BufferedImage sheet = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 32; y++)
				sheet.setRGB(x, y, x < 32 ? RED : x < 48 ? BLUE : GREEN);
		ImageIO.write(sheet, "png", new File(dir, "sheet.png"));
		ImageIO.write(sheet, "png", new File(dir, "seq0.png"));
		ImageIO.write(sheet, "png", new File(dir, "seq01.png"));
		ImageIO.write(sheet, "png", new File(dir, "pad_00.png"));
		ImageIO.write(sheet, "png", new File(dir, "pad_01.png"));
		JRoom room = room();
		JObj obj = Sketch.call(() ->
		{
			// At x 100 and 64 px wide, the object spans 68 to 132 and draws each 32 px frame
			// doubled, so frame 1's blue half lands left of 100 and its green half right of it,
			// around 120.
			JObj o = new JObj(100, 75, 64, 64, room);
			o.loadSprite(new File(dir, "sheet.png").getPath(), 32, 32);
			o.setFrameRate(2);
			o.animation();
			return o;
		});
		Sketch.frames(2);
		assertEquals(2, (int) Sketch.call(obj::getFrameCount));
		boolean[] seen = new boolean[2];
		long end = System.currentTimeMillis() + 2000;
		// Polling for 2 s at frame rate 2 must catch both frames, each checked against the screen
		// at (90, 75).
		while (System.currentTimeMillis() < end)
			Sketch.run(() ->
			{
				int frame = obj.getCurrentFrameIndex();
				seen[frame] = true;
				near(frame == 0 ? RED : BLUE, Selvoza.getParent().get(90, 75));
			});
		assertTrue(seen[0] && seen[1]);

		Sketch.run(() ->
		{
			obj.createAnimation("blue", 1, 1, 2, true);
			obj.animation("blue");
		});
		Sketch.frames(2);
		near(GREEN, Sketch.pixel(120, 75));
		Sketch.run(() -> obj.setFlippedHorizontally(true));
		Sketch.frames(2);
		// Flipped, the green half moves left to 80 and the blue half right to 120.
		near(GREEN, Sketch.pixel(80, 75));
		near(BLUE, Sketch.pixel(120, 75));
		assertEquals(2, Sketch.call(() -> JSprite.fromFiles(new File(dir, "seq").getPath(), "png").getFrameCount()), 0);
		assertEquals(2, Sketch.call(() -> JSprite.fromFiles(new File(dir, "pad_").getPath(), "png").getFrameCount()), 0);

		// a frame past the end shows the last one; a mid-fade stop keeps the colour reached
		Sketch.run(() ->
		{
			obj.setCurrentFrame(2);
			// Frame 2 is past the last index, 1, so index 1 is shown.
			assertEquals(1, obj.getCurrentFrameIndex());
			obj.colorFade(RED, 60);
		});
		Sketch.frames(2);
		int reached = Sketch.call(() ->
		{
			obj.stopColorFade();
			return obj.getColor();
		});
		// ORing with RED fills the red byte, so only green and blue are compared: 2 frames into
		// the 60-long fade toward red, they have fallen by at most 8 from 0xFF.
		near(WHITE, reached | RED);
		assertEquals(0xFF, reached >>> 24);

		// one image split into frames; sheets cut with a margin and spacing, past a plain cut
		String path = new File(dir, "sheet.png").getPath();
		int[] counts = Sketch.call(() ->
		{
			JSprite split = JSprite.fromImage(Selvoza.getParent().loadImage(path)).split(32, 32);
			JSprite plain = JSprite.fromFile(path, 20, 20), spaced = JSprite.fromFile(path, 20, 20, 1, 2);
			// Pixel 20 of frame 1 lies in its green half, which starts at 16.
			near(GREEN, split.getFrame(1).get(20, 0));
			return new int[] { split.getFrameCount(), (int) split.getWidth(), plain.getFrameCount(), spaced.getFrameCount() };
		});
		// The plain 20 px cut fits 3 frames across 64 px and one row in 32; with the margin and
		// spacing only 2 fit.
		assertArrayEquals(new int[] { 2, 32, 3, 2 }, counts);

		// a sprite turned a quarter about its own place, and the next one left upright
		int[] pixels = Sketch.call(() ->
		{
			PGraphics g = Selvoza.getParent().createGraphics(100, 100, PApplet.JAVA2D);
			JSprite turned = JSprite.fromImage(Selvoza.getParent().loadImage(path));
			// upright holds the full 64 by 32 image, since turned was never split.
			JSprite upright = JSprite.fromImage(turned.getFrame(0));
			turned.move(30, 50);
			// A quarter turn about (30, 50) stands the image 32 wide and 64 tall, with its red end
			// up.
			turned.setAngle(PApplet.HALF_PI);
			upright.move(70, 50);
			g.beginDraw();
			g.background(0);
			turned.display(g);
			upright.display(g);
			g.endDraw();
			// Samples 25 px above and 20 px left of turned, then 20 px right of and 25 px below
			// upright; a 20 px step passes turned's 16 px half width, and 25 px passes upright's
			// 16 px half height.
			return new int[] { g.get(30, 25), g.get(10, 50), g.get(90, 50), g.get(70, 75) };
		});
		near(RED, pixels[0]);
		near(BLACK, pixels[1]);
		near(GREEN, pixels[2]);
		near(BLACK, pixels[3]);
	}
}

/*
 * Exercises physics in a 400x300 room with gravity (0, 10), where window pixels are room units.
 * Bodies of several shapes fall and rest on the walls, and contacts, ground normals and raycasts
 * follow the bodies. Pivots hold, limit and drive joined bodies, and the mouse grabs and drags a
 * body. Each test starts its sketch through room() and waits on conditions or step counts.
 */
package selvoza.core.physics;

import static org.junit.Assert.*;

import org.junit.Test;

import processing.core.PConstants;
import processing.core.PShape;
import processing.event.MouseEvent;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.JShapeType;
import selvoza.core.graphics.JWall;
import selvoza.core.graphics.Selvoza;
import selvoza.test.Sketch;

public class PhysicsTest
{
	private static JRoom room(float gravity)
	{
		Sketch.start(400, 300);
		return Sketch.call(() ->
		{
			JRoom room = new JRoom(400, 300);
			Selvoza.changeRoom(room);
			room.setGravity(0, gravity);
			return room;
		});
	}

	@Test
	public void bodiesFallOntoTheWallsAndFeelForcesMaterialsAndStaticness()
	{
		JRoom room = room(10);
		JObj[] o = Sketch.call(() ->
		{
			// the same gravity given by its size and direction, then turned to the same direction
			float gravity = room.getGravityY();
			// The y part of gravity is rebuilt from its length and direction 0, then the direction
			// is set to 0 again. The check below shows that neither step changes it.
			room.setGravityFromDir(room.getGravity(), 0);
			room.setGravityDirection(0);
			assertEquals(gravity, room.getGravityY(), 0.01);
			// The bodies land on walls made here; the checks below expect their ground to be a
			// JWall.
			room.closeVisible();
			JObj floater = new JObj(160, 100, 20, 20, room).setPhysics(true);
			// its own gravity, as a force, cancels the room's
			floater.setGravity(0, 0);
			// an L of 40 by 40 px, which jbox2d takes as convex parts
			PShape l = Selvoza.getParent().createShape();
			l.beginShape();
			for (float[] v : new float[][] { { 0, 0 }, { 10, 0 }, { 10, 30 }, { 40, 30 }, { 40, 40 }, { 0, 40 } })
				l.vertex(v[0], v[1]);
			l.endShape(PConstants.CLOSE);
			// The order matters, as the next statement unpacks the array by index.
			return new JObj[] { new JObj(100, 40, 40, 40, room).setPhysics(true), floater,
				new JObj(300, 150, 60, 10, room).setPhysics(true).setStatic(true),
				new JObj(300, 40, 20, 20, room).setPhysics(true).setShape(JObj.CIRCLE).setBounce(0.8f),
				new JObj(220, 60, 60, 60, room).setPhysics(true).asBlob(),
				new JObj(40, 40, 50, 24, room).setPhysics(true).setShape(JShapeType.ELLIPSE),
				new JObj(330, 210, 40, 40, room).setPhysics(true).setShape(l) };
		});
		JObj box = o[0], floater = o[1], shelf = o[2], ball = o[3], blob = o[4], ellipse = o[5], ell = o[6];
		// A negative y speed below -1 means the bouncy ball has hit something and is moving back
		// up.
		Sketch.until(() -> ball.getSpeedY() < -1, 20);
		// The test waits until every falling shape rests on something, and the box on a wall with
		// almost no vertical speed.
		Sketch.until(() -> box.isGrounded() && box.getGround() instanceof JWall && blob.isGrounded() && ell.isGrounded() && ellipse.isGrounded() && Math.abs(box.getSpeedY()) < 0.01, 20);
		Sketch.run(() ->
		{
			// A 40 px box on the floor at y 300 has its centre at about 300 - 20.
			assertEquals(300, box.getY() + 20, 6);
			assertEquals(100, floater.getY(), 1);
			assertEquals(150, shelf.getY(), 0);
			// The 60 px blob rests with its centre near 300 - 30, within a wider margin of 10.
			assertEquals(300, blob.getY() + 30, 10);
			// the ellipse may come to rest lying or standing on the floor
			assertTrue(ellipse.getGround() instanceof JWall);
			assertEquals(300, ell.getY() + 20, 6);
			assertTrue(box.getGround() instanceof JWall);
			// Relative to the centre of the 40x40 L, (+15, +15) is shape point (35, 35) in the
			// bottom bar. (+5, -5) is shape point (25, 15) in the empty notch, so touching follows
			// the L and not its bounding box.
			assertTrue(ell.isTouching(ell.getX() + 15, ell.getY() + 15));
			assertFalse(ell.isTouching(ell.getX() + 5, ell.getY() - 5));
		});
	}

	@Test
	public void contactsGroundAndRaycastsFollowTheBodies()
	{
		JRoom room = room(10);
		JObj[] o = Sketch.call(() ->
		{
			room.close();
			return new JObj[] { new JObj(100, 270, 40, 40, room).setPhysics(true),
				new JObj(100, 230, 40, 40, room).setPhysics(true),
				new JObj(300, 150, 20, 300, room).setPhysics(true).setStatic(true) };
		});
		JObj a = o[0], b = o[1], wall = o[2];
		Sketch.until(() -> a.isGrounded() && b.isGrounded() && a.isTouching(b), 20);
		Sketch.run(() ->
		{
			assertSame(a, b.getGround());
			// b stands on a, so its ground normal is (0, 1) within 0.05.
			assertEquals(1, b.getGroundNormal().y, 0.05);
			// The contact lies on a's top edge, its centre minus half its 40 px height.
			assertEquals(a.getY() - 20, a.getContact(b).getPosition().y, 1);
			assertTrue(room.getAllObjsAt(100, 270).contains(a));
			RaycastResult hit = room.raycast(20, 100, 390, 100);
			// A ray along y 100 from x 20 first meets the wall, 20 wide and centred at x 300, on
			// its left face at 300 - 10 = 290.
			assertEquals(290, hit.getX(), 0.01);
			assertEquals(100, hit.getY(), 0.01);
			// With the wall filtered out, the result's x is the ray's end at 390.
			assertEquals(390, room.raycast(20, 100, 390, 100, obj -> obj != wall).getX(), 0);
			// Moving b 100 px aside must end its contact with a within five frames.
			b.move(200, 270);
		});
		Sketch.frames(5);
		assertFalse(Sketch.call(() -> a.isTouching(b)));
	}

	@Test
	public void pivotsHoldLimitAndDriveBodiesAndTheMouseDragsThem()
	{
		JRoom room = room(10);
		JObj[] o = Sketch.call(() ->
		{
			JObj[] objs = { new JObj(100, 50, 10, 10, room), new JObj(200, 50, 20, 20, room),
				new JObj(250, 50, 10, 10, room), new JObj(290, 50, 80, 10, room),
				new JObj(200, 200, 10, 10, room), new JObj(200, 200, 40, 40, room).setShape(JObj.CIRCLE),
				new JObj(340, 250, 40, 40, room) };
			for (JObj obj : objs)
				obj.setPhysics(true);
			// Bodies 0, 2 and 4 are static anchors, and bodies 1, 3 and 5 are joined to them.
			for (int i = 0; i < 6; i += 2)
				objs[i].setStatic(true);
			// Box 6 has no gravity, so it stays in place for the drag below.
			objs[6].setGravity(0, 0);
			// The pivot sits at the anchor's centre, 100 px from body 1 at (200, 50), and that
			// distance is checked after 120 steps.
			objs[0].addPivot("rope", objs[1], 100, 50);
			objs[2].addPivot("hinge", objs[3], 250, 50);
			objs[2].setPivotAngle("hinge", 0.5f);
			objs[4].addPivot("axle", objs[5], 200, 200);
			// A motor force of 0.01 is checked below as an angular speed of 0.01 × 255 = 2.55.
			objs[4].setPivotMotorForce("axle", 0.01f);
			room.setMouseInteraction(true);
			return objs;
		});
		int steps = Sketch.call(room::getStepCount);
		Sketch.until(() -> room.getStepCount() >= steps + 120, 20);
		Sketch.run(() ->
		{
			assertEquals(100, o[1].dist(o[0]), 1);
			assertTrue(o[1].getY() > 100);
			assertEquals(0.5, o[3].getAngle(), 0.05);
			assertEquals(0.01 * 255, o[5].getAngularSpeed(), 0.05);
		});

		// a person moves the pointer onto the box and, once it rests there, presses and drags it 80 px up and left
		JObj box = o[6];
		// The box centre is rounded to whole pixels for the mouse events.
		int x = Sketch.call(() -> Math.round(box.getX())), y = Sketch.call(() -> Math.round(box.getY()));
		post(MouseEvent.MOVE, x, y);
		Sketch.until(box::isUnderMouse, 20);
		post(MouseEvent.PRESS, x, y);
		// Ten drags of 8 px each move the pointer 80 px up and left from the press.
		for (int i = 1; i <= 10; i++)
			post(MouseEvent.DRAG, x - 8 * i, y - 8 * i);
		Sketch.until(() -> box.dist(x - 80, y - 80) < 5, 20);
		assertSame(box, Sketch.call(() -> room.getMouse().getGrabbed()));
		post(MouseEvent.RELEASE, x - 80, y - 80);
		Sketch.until(() -> room.getMouse().getGrabbed() == null, 20);
	}

	/**
	 * Posts a left-button mouse event at window (x, y), stamped with the current time, on the
	 * sketch thread.
	 */
	private static void post(int action, int x, int y)
	{
		Sketch.run(() -> Selvoza.getParent()
			.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PConstants.LEFT, 1)));
	}
}

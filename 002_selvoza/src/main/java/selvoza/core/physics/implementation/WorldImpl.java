package selvoza.core.physics.implementation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.jbox2d.collision.AABB;
import org.jbox2d.collision.WorldManifold;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.Fixture;

import processing.core.PApplet;
import processing.core.PVector;
import selvoza.core.graphics.JContact;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.physics.Body;
import selvoza.core.physics.RaycastResult;
import selvoza.core.physics.World;

/**
 * The world of a room on jbox2d, which works in metres: SCALE pixels make a metre.
 */
public class WorldImpl implements World
{
	/**
	 * Pixels per metre. With the mass of an object spread over its area in pixels, it makes a
	 * force F (as given to applyForce) move a mass M by F * SCALE² / M px/s², so an object's own
	 * gravity force (JObj.handleGravity) accelerates it as the same room gravity would.
	 */
	static final float SCALE = 50;

	org.jbox2d.dynamics.World world;
	/** A static body without fixtures, the fixed end of mouse joints. */
	org.jbox2d.dynamics.Body ground;
	final List<JointImpl> joints = new ArrayList<>();
	private final List<Body> bodies = new ArrayList<>();
	private final AABB area = new AABB();
	private JRoom room;
	/** The contacts of the last step, found on the first request. */
	private List<JContact> contacts;

	@Override
	public void create(JRoom room, float topLeftX, float topLeftY, float bottomRightX, float bottomRightY,
		PApplet applet)
	{
		this.room = room;
		// Gravity starts at zero until setGravity.
		world = new org.jbox2d.dynamics.World(new Vec2());
		ground = world.createBody(new BodyDef());
		// Kept in metres, as contains compares it after dividing by SCALE.
		area.lowerBound.set(topLeftX / SCALE, topLeftY / SCALE);
		area.upperBound.set(bottomRightX / SCALE, bottomRightY / SCALE);
	}

	@Override
	public void setAutoClearForces(boolean autoClearForces)
	{
		world.setAutoClearForces(autoClearForces);
	}

	/**
	 * Does nothing: bodies are dragged by the room's JMouse, through a MouseJoint.
	 */
	@Override
	public void setGrabbable(boolean grabbable)
	{
	}

	/**
	 * Sleeping bodies are woken, so they feel the new gravity.
	 */
	@Override
	public void setGravity(float x, float y)
	{
		// Gravity is an acceleration, so it just divides by SCALE: 500 px/s² gives 10 m/s².
		world.setGravity(new Vec2(x / SCALE, y / SCALE));
		for (Body body : bodies)
			for (org.jbox2d.dynamics.Body part : ((BodyImpl) body).parts())
				part.setAwake(true);
	}

	@Override
	public void clear()
	{
		// Detached while their bodies still exist; world is cleared after detach, which needs it,
		// so a later removeFromWorld does nothing.
		for (JointImpl joint : joints)
		{
			joint.detach();
			joint.world = null;
		}
		joints.clear();
		for (Body body : bodies)
			((BodyImpl) body).removeFrom();
		bodies.clear();
		contacts = null;
	}

	/**
	 * The iterations are used for both velocities and positions. A moving body whose centre is
	 * then out of the area stops, until it is moved back.
	 */
	@Override
	public void step(float dt, int iterations)
	{
		// jbox2d takes velocity and position iterations apart; both get the same count.
		world.step(dt, iterations, iterations);
		// The cached contacts are those of the step before.
		contacts = null;
		for (Body body : bodies)
		{
			BodyImpl b = (BodyImpl) body;
			// Static bodies are never deactivated, even out of the area.
			if (!b.isStatic() && !contains(b.getX(), b.getY()))
				b.setActive(false);
		}
	}

	/** Returns true if the point, in pixels, is in the area of the world. */
	boolean contains(float x, float y)
	{
		x /= SCALE;
		y /= SCALE;
		// The edges count as inside.
		return x >= area.lowerBound.x && y >= area.lowerBound.y && x <= area.upperBound.x
			&& y <= area.upperBound.y;
	}

	@Override
	public void clearForces()
	{
		world.clearForces();
	}

	@Override
	public List<Body> getBodies()
	{
		return Collections.unmodifiableList(bodies);
	}

	@Override
	public ArrayList<Body> getBodies(float x, float y, boolean getStatic, int max)
	{
		ArrayList<Body> result = new ArrayList<>();
		for (Body body : bodies)
		{
			// A max of zero or less gives an empty list.
			if (result.size() >= max)
				break;
			// Bodies are tested in the order they were added, so with a max the earliest win.
			if ((getStatic || !((BodyImpl) body).isStatic()) && body.testPoint(x, y))
				result.add(body);
		}
		return result;
	}

	@Override
	public void addBody(Body body)
	{
		BodyImpl b = (BodyImpl) body;
		// Adding a body twice does nothing; from another world it moves, its joints there leaving
		// the simulation.
		if (b.world == this)
			return;
		if (b.world != null)
			b.world.removeBody(b);
		b.addTo(this);
		bodies.add(b);
		contacts = null;
		// This body may be the last one a waiting joint needed; attach skips joints that are in.
		for (JointImpl joint : joints)
			joint.attach();
	}

	/**
	 * The joints of the body leave the simulation with it, and come back when it is added again.
	 */
	@Override
	public void removeBody(Body body)
	{
		BodyImpl b = (BodyImpl) body;
		if (b.world != this)
			return;
		// Detached first: jbox2d destroys a body's joints with it, and JointImpl would keep one
		// that is gone.
		for (JointImpl joint : joints)
			if (joint.involves(b))
				joint.detach();
		b.removeFrom();
		bodies.remove(b);
		contacts = null;
	}

	/**
	 * Makes the body anew in place, keeping its joints.
	 */
	void rebuild(BodyImpl b)
	{
		// The parts are made anew, so the joints must be made again against them.
		for (JointImpl joint : joints)
			if (joint.involves(b))
				joint.detach();
		b.removeFrom();
		b.addTo(this);
		contacts = null;
		for (JointImpl joint : joints)
			joint.attach();
	}

	@Override
	public Collection<JContact> getContacts()
	{
		// Kept until the next step or body change, so calls in one frame share a list.
		if (contacts != null)
			return contacts;
		contacts = new ArrayList<>();
		WorldManifold manifold = new WorldManifold();
		for (org.jbox2d.dynamics.contacts.Contact c = world.getContactList(); c != null; c = c.getNext())
		{
			// jbox2d also lists pairs whose bounding boxes overlap but whose shapes do not touch.
			if (!c.isTouching())
				continue;
			org.jbox2d.dynamics.Body bodyA = c.getFixtureA().getBody();
			org.jbox2d.dynamics.Body bodyB = c.getFixtureB().getBody();
			JObj obj1 = ((BodyImpl) bodyA.getUserData()).obj;
			JObj obj2 = ((BodyImpl) bodyB.getUserData()).obj;
			// One contact per pair of objects: parts of one object, and further touches between a
			// pair already listed, are left out.
			if (obj1 == obj2 || containsPair(obj1, obj2))
				continue;
			c.getWorldManifold(manifold);
			// Zero for sensors.
			int count = c.getManifold().pointCount;
			Vec2 point = new Vec2();
			if (count > 0)
			{
				for (int i = 0; i < count; i++)
					point.addLocal(manifold.points[i]);
				// The mean of the points: (1,0) and (1,2) give (1,1).
				point.mulLocal(1f / count);
			}
			else
			{
				// a sensor has no contact points: the middle of the overlap of the two is taken
				AABB a = c.getFixtureA().getAABB(c.getChildIndexA());
				AABB b = c.getFixtureB().getAABB(c.getChildIndexB());
				// The overlap's bounds summed and halved: x ranges 0..2 and 1..3 overlap on 1..2,
				// middle 1.5.
				point.set(Math.max(a.lowerBound.x, b.lowerBound.x) + Math.min(a.upperBound.x, b.upperBound.x),
					Math.max(a.lowerBound.y, b.lowerBound.y) + Math.min(a.upperBound.y, b.upperBound.y))
					.mulLocal(0.5f);
			}
			// A's velocity relative to B at the point, in m/s, scaled to px/s below.
			Vec2 speed = bodyA.getLinearVelocityFromWorldPoint(point)
				.subLocal(bodyB.getLinearVelocityFromWorldPoint(point));
			// The jbox2d normal is a unit direction from A to B, so it is not scaled; zero for
			// sensors.
			PVector normal = count > 0 ? new PVector(manifold.normal.x, manifold.normal.y) : new PVector();
			contacts.add(new JContact(obj1, obj2, normal, new PVector(point.x * SCALE, point.y * SCALE),
				new PVector(speed.x * SCALE, speed.y * SCALE)));
		}
		return contacts;
	}

	private boolean containsPair(JObj obj1, JObj obj2)
	{
		for (JContact contact : contacts)
			if (contact.contains(obj1) && contact.contains(obj2))
				return true;
		return false;
	}

	@Override
	public RaycastResult raycast(float x1, float y1, float x2, float y2, Predicate<? super JObj> filter)
	{
		// With no hit the result is the end of the ray.
		RaycastResultImpl result = new RaycastResultImpl(x2, y2);
		// A ray with no length hits nothing.
		if (x1 == x2 && y1 == y2)
			return result;
		world.raycast((Fixture fixture, Vec2 point, Vec2 normal, float fraction) ->
		{
			// ground has no fixtures, so its null user data never comes up here.
			JObj obj = ((BodyImpl) fixture.getBody().getUserData()).obj;
			// Returning -1 makes jbox2d ignore this fixture and go on.
			if (filter != null && !filter.test(obj))
				return -1;
			result.x = point.x * SCALE;
			result.y = point.y * SCALE;
			// the ray is cut here, so only nearer hits are reported next
			return fraction;
		}, new Vec2(x1 / SCALE, y1 / SCALE), new Vec2(x2 / SCALE, y2 / SCALE));
		return result;
	}

	@Override
	public JRoom getRoom()
	{
		return room;
	}
}

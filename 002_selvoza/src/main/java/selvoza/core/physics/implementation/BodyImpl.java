package selvoza.core.physics.implementation;

import static selvoza.core.physics.implementation.WorldImpl.SCALE;

import java.util.Collections;
import java.util.List;

import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Transform;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.contacts.ContactEdge;

import selvoza.core.graphics.JObj;
import selvoza.core.physics.Body;
import selvoza.core.physics.World;

/**
 * A rigid body on one jbox2d body. Out of a world its state is kept in a BodyDef and in the
 * fixture values, which make the jbox2d body again when it is added.
 */
abstract class BodyImpl implements Body
{
	JObj obj;
	WorldImpl world;
	/** The jbox2d body, while in a world. */
	org.jbox2d.dynamics.Body body;
	/** Position, angle and speeds in metres, and the settings of the body. */
	final BodyDef def = new BodyDef();
	float density;
	float friction;
	float restitution;
	boolean sensor;

	BodyImpl()
	{
		// Bodies are dynamic unless setStatic says otherwise.
		def.type = BodyType.DYNAMIC;
	}

	/**
	 * The shapes of the fixtures in metres, around the body's position; none while the outline
	 * can make no shape.
	 */
	abstract List<Shape> shapes();

	/** The jbox2d bodies that make this one, while in a world. */
	List<org.jbox2d.dynamics.Body> parts()
	{
		// Out of a world this is empty, so the setters change only def and the fields.
		return body == null ? Collections.emptyList() : Collections.singletonList(body);
	}

	/** The jbox2d body nearest the point, in metres, to join. */
	org.jbox2d.dynamics.Body part(Vec2 point)
	{
		return body;
	}

	void addTo(WorldImpl world)
	{
		this.world = world;
		// def brings back the saved position, angle, speeds, type, damping and sleeping.
		body = world.world.createBody(def);
		body.setUserData(this);
		createFixtures();
	}

	/** Keeps the state of the jbox2d body in def and destroys it. */
	void removeFrom()
	{
		// Only valid while in a world. The state is saved before the body is destroyed, since def
		// makes it again on addTo.
		def.position.set(body.getPosition());
		def.angle = body.getAngle();
		def.linearVelocity.set(body.getLinearVelocity());
		def.angularVelocity = body.getAngularVelocity();
		world.world.destroyBody(body);
		body = null;
		world = null;
	}

	private void createFixtures()
	{
		for (Shape shape : shapes())
		{
			FixtureDef fixture = new FixtureDef();
			fixture.shape = shape;
			fixture.density = density;
			fixture.friction = friction;
			fixture.restitution = restitution;
			fixture.isSensor = sensor;
			body.createFixture(fixture);
		}
		// The mass is worked out from all the fixtures at once.
		body.resetMassData();
	}

	/** Makes the fixtures again after the shape changed. */
	void updateShape()
	{
		if (body == null)
			return;
		// Each destroy moves the head of the list, so this loop runs until the list is empty.
		while (body.getFixtureList() != null)
			body.destroyFixture(body.getFixtureList());
		createFixtures();
		// Woken so that the new shape takes part in the next step.
		body.setAwake(true);
	}

	/** Stops the body where it is, or lets it move again. */
	void setActive(boolean active)
	{
		for (org.jbox2d.dynamics.Body part : parts())
		{
			if (!active)
			{
				// The speeds are zeroed so the body does not carry its old motion when it becomes
				// active again.
				part.setLinearVelocity(new Vec2());
				part.setAngularVelocity(0);
			}
			part.setActive(active);
		}
	}

	boolean isStatic()
	{
		return def.type == BodyType.STATIC;
	}

	/** Converts a point in pixels to the body's own frame. */
	Vec2 toLocal(float x, float y)
	{
		float dx = x - getX(), dy = y - getY();
		float cos = (float) Math.cos(getRotation()), sin = (float) Math.sin(getRotation());
		return new Vec2(dx * cos + dy * sin, -dx * sin + dy * cos);
	}

	/** Converts a point in the body's own frame to one in the world, both in pixels. */
	Vec2 toWorld(Vec2 local)
	{
		float cos = (float) Math.cos(getRotation()), sin = (float) Math.sin(getRotation());
		return new Vec2(getX() + local.x * cos - local.y * sin, getY() + local.x * sin + local.y * cos);
	}

	@Override
	public JObj getObj()
	{
		return obj;
	}

	@Override
	public World getWorld()
	{
		return world;
	}

	@Override
	public float getX()
	{
		// Metres times SCALE give pixels.
		return (body != null ? body.getPosition().x : def.position.x) * SCALE;
	}

	@Override
	public float getY()
	{
		return (body != null ? body.getPosition().y : def.position.y) * SCALE;
	}

	/**
	 * A body stopped out of the world's area moves again once it is put back in it.
	 */
	@Override
	public void setPosition(float x, float y)
	{
		def.position.set(x / SCALE, y / SCALE);
		if (body == null)
			return;
		body.setTransform(def.position, body.getAngle());
		body.setAwake(true);
		// This only sets the body moving again; moving it out of the area does not stop it here.
		if (world.contains(x, y))
			setActive(true);
	}

	@Override
	public float getRotation()
	{
		return body != null ? body.getAngle() : def.angle;
	}

	@Override
	public void setRotation(float angle)
	{
		// def keeps the angle for the next time the body is added to a world.
		def.angle = angle;
		if (body == null)
			return;
		body.setTransform(body.getPosition(), angle);
		body.setAwake(true);
	}

	@Override
	public void setRotatable(boolean rotatable)
	{
		def.fixedRotation = !rotatable;
		if (body != null)
			body.setFixedRotation(!rotatable);
	}

	@Override
	public float getVelocityX()
	{
		return (body != null ? body.getLinearVelocity().x : def.linearVelocity.x) * SCALE;
	}

	@Override
	public float getVelocityY()
	{
		return (body != null ? body.getLinearVelocity().y : def.linearVelocity.y) * SCALE;
	}

	@Override
	public void setVelocity(float x, float y)
	{
		def.linearVelocity.set(x / SCALE, y / SCALE);
		if (body != null)
			body.setLinearVelocity(def.linearVelocity);
	}

	@Override
	public float getAngularVelocity()
	{
		return body != null ? body.getAngularVelocity() : def.angularVelocity;
	}

	@Override
	public void setAngularVelocity(float speed)
	{
		def.angularVelocity = speed;
		if (body != null)
			body.setAngularVelocity(speed);
	}

	@Override
	public float getDensity()
	{
		return density;
	}

	/** The density given to the fixtures. */
	float fixtureDensity()
	{
		return density;
	}

	@Override
	public void setDensity(float density)
	{
		this.density = density;
		for (org.jbox2d.dynamics.Body part : parts())
		{
			for (Fixture f = part.getFixtureList(); f != null; f = f.getNext())
				f.setDensity(fixtureDensity());
			// Setting a fixture's density does not change the mass until the mass data is reset.
			part.resetMassData();
		}
	}

	/**
	 * Touches already going on take the new value too.
	 */
	@Override
	public void setRestitution(float restitution)
	{
		this.restitution = restitution;
		for (org.jbox2d.dynamics.Body part : parts())
		{
			for (Fixture f = part.getFixtureList(); f != null; f = f.getNext())
				f.setRestitution(restitution);
			for (ContactEdge edge = part.getContactList(); edge != null; edge = edge.next)
				edge.contact.resetRestitution();
		}
	}

	/**
	 * Touches already going on take the new value too.
	 */
	@Override
	public void setFriction(float friction)
	{
		this.friction = friction;
		for (org.jbox2d.dynamics.Body part : parts())
		{
			for (Fixture f = part.getFixtureList(); f != null; f = f.getNext())
				f.setFriction(friction);
			for (ContactEdge edge = part.getContactList(); edge != null; edge = edge.next)
				edge.contact.resetFriction();
		}
	}

	@Override
	public void setDamping(float damping)
	{
		def.linearDamping = damping;
		for (org.jbox2d.dynamics.Body part : parts())
			part.setLinearDamping(damping);
	}

	@Override
	public void setAngularDamping(float damping)
	{
		def.angularDamping = damping;
		for (org.jbox2d.dynamics.Body part : parts())
			part.setAngularDamping(damping);
	}

	/**
	 * The force, divided by SCALE, is in newtons; the point is taken from the centre of mass.
	 */
	@Override
	public void applyForce(float forceX, float forceY, float relativeX, float relativeY)
	{
		if (body == null)
			return;
		// The point is taken from the centre of mass, not from the body's position.
		Vec2 point = body.getWorldCenter().add(new Vec2(relativeX / SCALE, relativeY / SCALE));
		body.applyForce(new Vec2(forceX / SCALE, forceY / SCALE), point);
	}

	@Override
	public float getForceX()
	{
		float force = 0;
		for (org.jbox2d.dynamics.Body part : parts())
			force += part.m_force.x;
		return force * SCALE;
	}

	@Override
	public float getForceY()
	{
		float force = 0;
		for (org.jbox2d.dynamics.Body part : parts())
			force += part.m_force.y;
		return force * SCALE;
	}

	@Override
	public void setStatic(boolean isStatic)
	{
		def.type = isStatic ? BodyType.STATIC : BodyType.DYNAMIC;
		for (org.jbox2d.dynamics.Body part : parts())
			part.setType(def.type);
	}

	@Override
	public void setSensor(boolean isSensor)
	{
		sensor = isSensor;
		for (org.jbox2d.dynamics.Body part : parts())
		{
			for (Fixture f = part.getFixtureList(); f != null; f = f.getNext())
				f.setSensor(isSensor);
			// Woken so that its contacts update on the next step.
			part.setAwake(true);
		}
	}

	@Override
	public void setAllowSleeping(boolean allowSleeping)
	{
		def.allowSleep = allowSleeping;
		for (org.jbox2d.dynamics.Body part : parts())
			part.setSleepingAllowed(allowSleeping);
	}

	@Override
	public boolean testPoint(float x, float y)
	{
		Vec2 point = new Vec2(x / SCALE, y / SCALE);
		if (body != null)
		{
			for (Fixture f = body.getFixtureList(); f != null; f = f.getNext())
				if (f.testPoint(point))
					return true;
			return false;
		}
		// Out of a world, the shapes are placed at the saved position and angle.
		Transform transform = new Transform();
		transform.set(def.position, def.angle);
		for (Shape shape : shapes())
			if (shape.testPoint(transform, point))
				return true;
		return false;
	}
}

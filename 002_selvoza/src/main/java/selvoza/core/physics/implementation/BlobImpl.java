package selvoza.core.physics.implementation;

import static selvoza.core.physics.implementation.WorldImpl.SCALE;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Transform;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.joints.ConstantVolumeJoint;
import org.jbox2d.dynamics.joints.ConstantVolumeJointDef;
import org.jbox2d.dynamics.joints.DistanceJoint;

import selvoza.core.physics.Blob;

/**
 * A soft body: a ring of small circles along the outline, held by a joint that keeps the area
 * inside the ring. Its position is the mean of the circles; its angle is the one it was last
 * given, and the outline is read back unrotated by it.
 */
public class BlobImpl extends PolygonImpl implements Blob
{
	/** The largest gap between two circles of the ring, in pixels. */
	private static final float SPACING = 10;
	/**
	 * Shared by all blobs. Each blob takes the next negative group, so the first gets -1 and the
	 * second -2.
	 */
	private static int groups;
	/** The circles of one blob share a negative group, so they never collide with each other. */
	private final int group = -(++groups);
	private float dampingRatio;
	private float frequency;
	/** The vertices with their edges cut to gaps of at most SPACING, made on first use. */
	private List<Vec2> outline;
	private final List<org.jbox2d.dynamics.Body> ring = new ArrayList<>();
	private ConstantVolumeJoint joint;
	/** Makes the circles, together, as heavy as the outline's area at the density. */
	private float densityScale = 1;

	@Override
	public void setBlobParams(float dampingRatio, float frequency)
	{
		this.dampingRatio = dampingRatio;
		this.frequency = frequency;
		// Before addTo there is no joint. The values are kept and given to the ring when it is
		// made.
		if (joint == null)
			return;
		// The constant volume joint holds its springs as distance joints between the circles, so
		// each of them takes the new values.
		for (DistanceJoint spring : joint.getJoints())
		{
			spring.setDampingRatio(dampingRatio);
			spring.setFrequency(frequency);
		}
	}

	@Override
	public void vertex(float x, float y)
	{
		// The cut outline comes from the vertices, so a new vertex means it is made again.
		outline = null;
		super.vertex(x, y);
	}

	/**
	 * The ring keeps its number of circles.
	 */
	@Override
	public void scale(float scaleX, float scaleY)
	{
		// The cut points are scaled in place rather than cut again from the scaled vertices, so
		// the ring keeps its circles. An edge cut into 10 points still has 10 points after
		// doubling.
		for (Vec2 v : outline())
			v.set(v.x * scaleX, v.y * scaleY);
		super.scale(scaleX, scaleY);
	}

	@Override
	void updateShape()
	{
		// The shape is made of separate circles, so a change rebuilds the whole ring through the
		// world rather than its fixtures.
		if (world != null)
			world.rebuild(this);
	}

	private List<Vec2> outline()
	{
		if (outline != null)
			return outline;
		outline = new ArrayList<>();
		for (int i = 0; i < vertices.size(); i++)
		{
			// The modulo joins the last vertex back to the first, which closes the ring.
			Vec2 a = vertices.get(i), b = vertices.get((i + 1) % vertices.size());
			// A 25-pixel edge gives ceil(2.5) = 3 cuts, with points at 0, 8.3 and 16.7 along it.
			// The max keeps an edge of length 0 as one point.
			int cuts = Math.max(1, (int) Math.ceil(Math.hypot(b.x - a.x, b.y - a.y) / SPACING));
			for (int k = 0; k < cuts; k++)
				outline.add(new Vec2(a.x + (b.x - a.x) * k / cuts, a.y + (b.y - a.y) * k / cuts));
		}
		return outline;
	}

	@Override
	List<org.jbox2d.dynamics.Body> parts()
	{
		return ring;
	}

	@Override
	org.jbox2d.dynamics.Body part(Vec2 point)
	{
		// Stays null when the ring is empty.
		org.jbox2d.dynamics.Body nearest = null;
		for (org.jbox2d.dynamics.Body b : ring)
			if (nearest == null || b.getPosition().sub(point).lengthSquared() < nearest.getPosition().sub(point)
				.lengthSquared())
				nearest = b;
		return nearest;
	}

	@Override
	float fixtureDensity()
	{
		// The extra scale makes the small circles weigh as much as the whole outline.
		return density * densityScale;
	}

	@Override
	void addTo(WorldImpl world)
	{
		this.world = world;
		List<Vec2> points = outline();
		// With fewer than 3 points no ring is made. The blob is still in the world, and the
		// getters fall back to def.
		if (points.size() < 3)
			return;
		// The smallest gap sets the radius, so neighbours at that gap just touch.
		float gap = Float.MAX_VALUE;
		for (int i = 0; i < points.size(); i++)
			gap = Math.min(gap, points.get(i).sub(points.get((i + 1) % points.size())).length());
		// Points that fall together would give a radius of 0; the max keeps it at least 0.5
		// pixels.
		float radius = Math.max(gap, 1) / 2;
		// A 100 by 100 square cut into 40 points has a gap of 10, so the radius is 5. Then 10000 /
		// (40 * pi * 25) is about 3.18.
		densityScale = ConvexParts.area(points) / (points.size() * (float) Math.PI * radius * radius);
		Transform transform = new Transform();
		// The outline is placed at the saved position and angle, so the ring comes back where the
		// blob was left.
		transform.set(def.position, def.angle);
		ConstantVolumeJointDef ringDef = new ConstantVolumeJointDef();
		for (Vec2 point : points)
		{
			BodyDef bodyDef = new BodyDef();
			bodyDef.type = def.type;
			// mul makes a new vector, so the cut outline stays in pixels.
			bodyDef.position = Transform.mul(transform, point.mul(1 / SCALE));
			bodyDef.linearVelocity = def.linearVelocity.clone();
			bodyDef.linearDamping = def.linearDamping;
			bodyDef.angularDamping = def.angularDamping;
			bodyDef.allowSleep = def.allowSleep;
			org.jbox2d.dynamics.Body b = world.world.createBody(bodyDef);
			b.setUserData(this);
			CircleShape circle = new CircleShape();
			circle.m_radius = radius / SCALE;
			FixtureDef fixture = new FixtureDef();
			fixture.shape = circle;
			fixture.density = fixtureDensity();
			fixture.friction = friction;
			fixture.restitution = restitution;
			fixture.isSensor = sensor;
			fixture.filter.groupIndex = group;
			b.createFixture(fixture);
			ring.add(b);
			ringDef.addBody(b);
		}
		ringDef.frequencyHz = frequency;
		ringDef.dampingRatio = dampingRatio;
		joint = (ConstantVolumeJoint) world.world.createJoint(ringDef);
		// The circles start with the same linear velocity. This call adds the saved turning around
		// the centre.
		setAngularVelocity(def.angularVelocity);
	}

	@Override
	void removeFrom()
	{
		if (!ring.isEmpty())
		{
			// These are read before the circles are destroyed, because the getters use the ring.
			def.angularVelocity = getAngularVelocity();
			def.position.set(centre());
			def.linearVelocity.set(meanVelocity());
			world.world.destroyJoint(joint);
			joint = null;
			for (org.jbox2d.dynamics.Body b : ring)
				world.world.destroyBody(b);
			ring.clear();
		}
		// Cleared even when no ring was made, since addTo sets world in that case too.
		world = null;
	}

	/** The mean position of the circles, in metres. */
	private Vec2 centre()
	{
		Vec2 centre = new Vec2();
		for (org.jbox2d.dynamics.Body b : ring)
			centre.addLocal(b.getPosition());
		// Only called with a non-empty ring, or the division by zero gives NaN.
		return centre.mulLocal(1f / ring.size());
	}

	private Vec2 meanVelocity()
	{
		Vec2 velocity = new Vec2();
		for (org.jbox2d.dynamics.Body b : ring)
			velocity.addLocal(b.getLinearVelocity());
		return velocity.mulLocal(1f / ring.size());
	}

	@Override
	public int getVertexCount()
	{
		return outline().size();
	}

	@Override
	public float getVertexX(int index)
	{
		return local(index).x;
	}

	@Override
	public float getVertexY(int index)
	{
		return local(index).y;
	}

	/** A vertex of the current outline, relative to the position and unrotated, in pixels. */
	private Vec2 local(int index)
	{
		if (ring.isEmpty())
			return outline().get(index);
		// The index must be below the ring's size, which matches the cut outline.
		Vec2 r = ring.get(index).getPosition().sub(centre()).mulLocal(SCALE);
		float cos = (float) Math.cos(def.angle), sin = (float) Math.sin(def.angle);
		// Turning by minus the angle gives the outline unrotated, as it is drawn inside the
		// object's transform.
		return new Vec2(r.x * cos + r.y * sin, -r.x * sin + r.y * cos);
	}

	@Override
	public float getX()
	{
		return ring.isEmpty() ? super.getX() : centre().x * SCALE;
	}

	@Override
	public float getY()
	{
		return ring.isEmpty() ? super.getY() : centre().y * SCALE;
	}

	@Override
	public void setPosition(float x, float y)
	{
		def.position.set(x / SCALE, y / SCALE);
		if (ring.isEmpty())
			return;
		// Every circle moves by the same amount, so the outline keeps its shape.
		Vec2 move = def.position.sub(centre());
		for (org.jbox2d.dynamics.Body b : ring)
		{
			b.setTransform(b.getPosition().add(move), b.getAngle());
			b.setAwake(true);
		}
		// This only sets the body moving again; moving it out of the area does not stop it here.
		if (world.contains(x, y))
			setActive(true);
	}

	@Override
	public float getRotation()
	{
		return def.angle;
	}

	/** Turns the ring around its position. */
	@Override
	public void setRotation(float angle)
	{
		if (!ring.isEmpty())
		{
			Vec2 centre = centre();
			// The ring is already turned by def.angle, so it turns only by the difference.
			float cos = (float) Math.cos(angle - def.angle), sin = (float) Math.sin(angle - def.angle);
			for (org.jbox2d.dynamics.Body b : ring)
			{
				Vec2 r = b.getPosition().sub(centre);
				b.setTransform(new Vec2(centre.x + r.x * cos - r.y * sin, centre.y + r.x * sin + r.y * cos), b.getAngle());
				b.setAwake(true);
			}
		}
		def.angle = angle;
	}

	@Override
	public float getVelocityX()
	{
		return ring.isEmpty() ? super.getVelocityX() : meanVelocity().x * SCALE;
	}

	@Override
	public float getVelocityY()
	{
		return ring.isEmpty() ? super.getVelocityY() : meanVelocity().y * SCALE;
	}

	@Override
	public void setVelocity(float x, float y)
	{
		def.linearVelocity.set(x / SCALE, y / SCALE);
		for (org.jbox2d.dynamics.Body b : ring)
			b.setLinearVelocity(def.linearVelocity);
	}

	/** The mean turning speed of the circles around the position. */
	@Override
	public float getAngularVelocity()
	{
		if (ring.isEmpty())
			return def.angularVelocity;
		Vec2 centre = centre(), velocity = meanVelocity();
		float moment = 0, spread = 0;
		for (org.jbox2d.dynamics.Body b : ring)
		{
			Vec2 r = b.getPosition().sub(centre);
			// For rigid turning each circle moves at w x r, so its cross product is w * |r|^2.
			// Dividing the sum by spread gives w back.
			moment += Vec2.cross(r, b.getLinearVelocity().sub(velocity));
			spread += r.lengthSquared();
		}
		// When every circle sits on the centre there is no turning to measure, so 0 is returned.
		return spread > 0 ? moment / spread : 0;
	}

	@Override
	public void setAngularVelocity(float speed)
	{
		def.angularVelocity = speed;
		if (ring.isEmpty())
			return;
		Vec2 centre = centre(), velocity = meanVelocity();
		for (org.jbox2d.dynamics.Body b : ring)
		{
			Vec2 r = b.getPosition().sub(centre);
			// v = mean + w x r, where w x r in 2D is (-w * r.y, w * r.x).
			b.setLinearVelocity(new Vec2(velocity.x - speed * r.y, velocity.y + speed * r.x));
		}
	}

	/** The force is shared by the circles, so it moves the blob without turning it. */
	@Override
	public void applyForce(float forceX, float forceY, float relativeX, float relativeY)
	{
		// The relative point is not used. Out of a world the ring is empty and the force is lost.
		for (org.jbox2d.dynamics.Body b : ring)
			b.applyForceToCenter(new Vec2(forceX / SCALE / ring.size(), forceY / SCALE / ring.size()));
	}

	/** Inside the outline, by the even-odd rule. */
	@Override
	public boolean testPoint(float x, float y)
	{
		float cos = (float) Math.cos(getRotation()), sin = (float) Math.sin(getRotation());
		float dx = x - getX(), dy = y - getY();
		// The point is turned into the blob's unrotated frame, the one local() works in.
		float px = dx * cos + dy * sin, py = -dx * sin + dy * cos;
		boolean inside = false;
		int n = getVertexCount();
		for (int i = 0, j = n - 1; i < n; j = i++)
		{
			Vec2 a = local(i), b = local(j);
			// The first test makes a.y != b.y, so the divisor is never 0.
			if ((a.y > py) != (b.y > py) && px < (b.x - a.x) * (py - a.y) / (b.y - a.y) + a.x)
				inside = !inside;
		}
		return inside;
	}
}

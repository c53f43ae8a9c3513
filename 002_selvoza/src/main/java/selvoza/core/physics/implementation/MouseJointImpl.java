/*
 * Keeps the grabbed body and the target, in metres, and builds the jbox2d mouse joint from them
 * only when JointImpl attaches it. def() returns null, which keeps the joint out, while nothing is
 * grabbed, the body is in another world, or grabbed.part gives no body for the target. setTarget
 * moves a live joint at once. setGrabbedBodyAndTarget only stores its values, so they act at the
 * next attach.
 */
package selvoza.core.physics.implementation;

import static selvoza.core.physics.implementation.WorldImpl.SCALE;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.joints.JointDef;
import org.jbox2d.dynamics.joints.MouseJointDef;

import selvoza.core.physics.Body;
import selvoza.core.physics.MouseJoint;

/**
 * Pulls the grabbed body, by the point where it was grabbed, towards the target.
 */
public class MouseJointImpl extends JointImpl implements MouseJoint
{
	/** The largest pull, as the acceleration it gives the grabbed body, in m/s². */
	private static final float MAX_ACCELERATION = 1000;
	private BodyImpl grabbed;
	private final Vec2 target = new Vec2();

	@Override
	public void create(Body body, float targetX, float targetY)
	{
		setGrabbedBodyAndTarget(body, targetX, targetY);
	}

	@Override
	public void setTarget(float x, float y)
	{
		target.set(x / SCALE, y / SCALE);
		if (joint != null)
			((org.jbox2d.dynamics.joints.MouseJoint) joint).setTarget(target);
	}

	@Override
	public void releaseGrabbedBody()
	{
		detach();
		grabbed = null;
	}

	@Override
	public void setGrabbedBodyAndTarget(Body body, float targetX, float targetY)
	{
		grabbed = (BodyImpl) body;
		target.set(targetX / SCALE, targetY / SCALE);
	}

	@Override
	JointDef def()
	{
		if (grabbed == null || grabbed.world != world)
			return null;
		MouseJointDef def = new MouseJointDef();
		def.bodyA = world.ground;
		def.bodyB = grabbed.part(target);
		if (def.bodyB == null)
			return null;
		def.target.set(target);
		// Scaling by mass caps the pull's acceleration at MAX_ACCELERATION whatever the part
		// weighs: a 2 kg part gets at most 2000 N.
		def.maxForce = MAX_ACCELERATION * def.bodyB.getMass();
		def.bodyB.setAwake(true);
		return def;
	}

	@Override
	boolean involves(BodyImpl body)
	{
		return body == grabbed;
	}
}

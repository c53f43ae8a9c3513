package selvoza.core.physics.implementation;

import static selvoza.core.physics.implementation.WorldImpl.SCALE;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.joints.JointDef;
import org.jbox2d.dynamics.joints.RevoluteJointDef;

import selvoza.core.physics.Body;
import selvoza.core.physics.RevoluteJoint;

/**
 * Pins two bodies at a point of each, taken where the anchor was when the joint was made. Its
 * angle is that of body2 relative to body1, from 0 when made.
 */
public class RevoluteJointImpl extends JointImpl implements RevoluteJoint
{
	/** The largest torque of the motor for each kilogram of the two bodies, in N·m. */
	private static final float MOTOR_TORQUE = 1000;
	private BodyImpl body1, body2;
	/** The anchor in each body's frame, in pixels. */
	private Vec2 anchor1, anchor2;
	private float referenceAngle;
	private boolean collideConnected, enableLimit, enableMotor;
	private float motorSpeed, lowerAngle, upperAngle;

	@Override
	public void create(Body body1, Body body2, float anchorX, float anchorY)
	{
		this.body1 = (BodyImpl) body1;
		this.body2 = (BodyImpl) body2;
		// Kept in each body's frame, so the pin follows the bodies even while the joint is out of
		// the simulation.
		anchor1 = this.body1.toLocal(anchorX, anchorY);
		anchor2 = this.body2.toLocal(anchorX, anchorY);
		// def restores this relative angle: bodies at 0.3 and 0.5 rad when made give 0.2, however
		// they have turned since.
		referenceAngle = body2.getRotation() - body1.getRotation();
	}

	/**
	 * Takes effect when the joint next enters the simulation.
	 */
	@Override
	public void setCollideConnected(boolean collideConnected)
	{
		this.collideConnected = collideConnected;
	}

	@Override
	public void setEnableLimit(boolean enableLimit)
	{
		this.enableLimit = enableLimit;
		// Out of the simulation only the field is set, and def applies it when the joint comes
		// back.
		if (joint != null)
			revolute().enableLimit(enableLimit);
	}

	@Override
	public void setEnableMotor(boolean enableMotor)
	{
		this.enableMotor = enableMotor;
		if (joint != null)
			revolute().enableMotor(enableMotor);
	}

	@Override
	public void setMotorSpeed(float speed)
	{
		motorSpeed = speed;
		if (joint != null)
			revolute().setMotorSpeed(speed);
	}

	@Override
	public void setUpperAngle(float angle)
	{
		upperAngle = angle;
		// The limits are passed sorted, so they may be set in either order; upper starts at 0, so
		// setting lower to 1 first gives 0 to 1.
		if (joint != null)
			revolute().setLimits(Math.min(lowerAngle, upperAngle), Math.max(lowerAngle, upperAngle));
	}

	@Override
	public void setLowerAngle(float angle)
	{
		lowerAngle = angle;
		if (joint != null)
			revolute().setLimits(Math.min(lowerAngle, upperAngle), Math.max(lowerAngle, upperAngle));
	}

	private org.jbox2d.dynamics.joints.RevoluteJoint revolute()
	{
		return (org.jbox2d.dynamics.joints.RevoluteJoint) joint;
	}

	@Override
	public float getAnchorX()
	{
		return anchor().x;
	}

	@Override
	public float getAnchorY()
	{
		return anchor().y;
	}

	/** The anchor on body1 now, in pixels. */
	private Vec2 anchor()
	{
		// Out of the simulation, the anchor comes from body1's current pose.
		if (joint == null)
			return body1.toWorld(anchor1);
		Vec2 anchor = new Vec2();
		joint.getAnchorA(anchor);
		// getAnchorA gives metres; mulLocal turns them into pixels in place.
		return anchor.mulLocal(SCALE);
	}

	@Override
	public Body getBody1()
	{
		return body1;
	}

	@Override
	public Body getBody2()
	{
		return body2;
	}

	@Override
	public float getReactionForceX()
	{
		return reactionForce().x;
	}

	@Override
	public float getReactionForceY()
	{
		return reactionForce().y;
	}

	/** The force that held body2 in the last step, in the units of Body.applyForce. */
	private Vec2 reactionForce()
	{
		Vec2 force = new Vec2();
		// The first argument is the inverse time step, fixed here at 60; out of the simulation the
		// force is zero.
		if (joint != null)
			joint.getReactionForce(60, force);
		return force.mulLocal(SCALE);
	}

	@Override
	JointDef def()
	{
		// The joint stays out until both bodies are in this world.
		if (body1.world != world || body2.world != world)
			return null;
		// The anchors go from each body's frame to world pixels, then to metres.
		Vec2 point1 = body1.toWorld(anchor1).mulLocal(1 / SCALE);
		Vec2 point2 = body2.toWorld(anchor2).mulLocal(1 / SCALE);
		RevoluteJointDef def = new RevoluteJointDef();
		def.bodyA = body1.part(point1);
		def.bodyB = body2.part(point2);
		if (def.bodyA == null || def.bodyB == null)
			return null;
		def.localAnchorA = def.bodyA.getLocalPoint(point1);
		def.localAnchorB = def.bodyB.getLocalPoint(point2);
		// the same angle between the bodies as when made, also when a blob gives a circle of its own
		def.referenceAngle = def.bodyB.getAngle() - def.bodyA.getAngle()
			- (body2.getRotation() - body1.getRotation() - referenceAngle);
		def.collideConnected = collideConnected;
		def.enableLimit = enableLimit;
		def.lowerAngle = Math.min(lowerAngle, upperAngle);
		def.upperAngle = Math.max(lowerAngle, upperAngle);
		def.enableMotor = enableMotor;
		def.motorSpeed = motorSpeed;
		// Motor torque grows with both masses: parts of 1 and 3 kg get up to 4000 N·m.
		def.maxMotorTorque = MOTOR_TORQUE * (def.bodyA.getMass() + def.bodyB.getMass());
		return def;
	}

	@Override
	boolean involves(BodyImpl body)
	{
		return body == body1 || body == body2;
	}
}

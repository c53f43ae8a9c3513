package selvoza.core.physics;

/**
 * Pins two bodies together at a point, around which they can turn. The setters work also before
 * the joint is in a world.
 */
public interface RevoluteJoint
{
	/** Joins the bodies at (anchorX, anchorY), in pixels. */
	void create(Body body1, Body body2, float anchorX, float anchorY);

	/**
	 * If true, the two joined bodies still collide with each other.
	 */
	void setCollideConnected(boolean collideConnected);

	/**
	 * The limit keeps body2's angle between the lower and upper angle.
	 */
	void setEnableLimit(boolean enableLimit);

	void setEnableMotor(boolean enableMotor);

	/** In radians per second. */
	void setMotorSpeed(float speed);

	/** The largest angle of body2 relative to body1 from where they were joined, in radians. */
	void setUpperAngle(float angle);

	/**
	 * In radians, like the upper angle.
	 */
	void setLowerAngle(float angle);

	float getAnchorX();

	float getAnchorY();

	Body getBody1();

	Body getBody2();

	float getReactionForceX();

	float getReactionForceY();

	void addToWorld(World world);

	void removeFromWorld();
}

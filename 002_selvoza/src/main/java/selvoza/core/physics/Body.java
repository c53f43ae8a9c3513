package selvoza.core.physics;

import selvoza.core.graphics.JObj;

/**
 * A physics body of an object. Positions are in pixels, angles in radians, speeds in pixels per
 * second. The setters work also while the body is not in a world, and the body keeps its state
 * when it is taken out and added again.
 */
public interface Body
{
	JObj getObj();

	/** The world the body is in, or null. */
	World getWorld();

	float getX();

	float getY();

	/**
	 * In pixels, the centre of the body.
	 */
	void setPosition(float x, float y);

	float getRotation();

	/**
	 * In radians.
	 */
	void setRotation(float angle);

	/** If false the body keeps its angle whatever hits it. */
	void setRotatable(boolean rotatable);

	float getVelocityX();

	float getVelocityY();

	void setVelocity(float x, float y);

	float getAngularVelocity();

	void setAngularVelocity(float speed);

	float getDensity();

	/**
	 * The mass follows from the density and the area of the shape.
	 */
	void setDensity(float density);

	void setRestitution(float restitution);

	/** The friction of the surface. */
	void setFriction(float friction);

	/** The linear damping, which slows the body down as it moves. */
	void setDamping(float damping);

	void setAngularDamping(float damping);

	/**
	 * Applies a force for the next step at the point (relativeX, relativeY) from the centre of the
	 * body.
	 */
	void applyForce(float forceX, float forceY, float relativeX, float relativeY);

	/** The force applied since the forces were last cleared. */
	float getForceX();

	float getForceY();

	/**
	 * A static body is not moved by forces or gravity.
	 */
	void setStatic(boolean isStatic);

	/** A sensor reports its contacts but does not collide. */
	void setSensor(boolean isSensor);

	/**
	 * A sleeping body is skipped by the simulation until something wakes it.
	 */
	void setAllowSleeping(boolean allowSleeping);

	/**
	 * True if the point, in pixels, is inside the body's shape.
	 */
	boolean testPoint(float x, float y);
}

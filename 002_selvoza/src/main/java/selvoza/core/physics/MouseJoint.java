package selvoza.core.physics;

/** Pulls a body towards a target point, as when it is dragged with the mouse. */
public interface MouseJoint
{
	/** The body may be null: then nothing is pulled. */
	void create(Body body, float targetX, float targetY);

	/**
	 * The target is in pixels.
	 */
	void setTarget(float x, float y);

	void releaseGrabbedBody();

	void setGrabbedBodyAndTarget(Body body, float targetX, float targetY);

	/**
	 * A joint made with create pulls nothing until it is added to a world.
	 */
	void addToWorld(World world);

	void removeFromWorld();
}

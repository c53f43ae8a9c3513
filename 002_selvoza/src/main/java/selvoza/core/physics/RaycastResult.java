package selvoza.core.physics;

/** Where a ray stopped. */
public interface RaycastResult
{
	/**
	 * In pixels; this is the end of the segment when nothing was hit.
	 */
	float getX();

	float getY();
}

package selvoza.core.physics;

/**
 * A soft body: its outline bends when it hits something and then takes back its area.
 */
public interface Blob extends Polygon
{
	/** The springs of the outline: a higher frequency makes them stiffer. */
	void setBlobParams(float dampingRatio, float frequency);

	/**
	 * The indexes for getVertexX and getVertexY run from 0 to this count minus one.
	 */
	int getVertexCount();

	/**
	 * The current outline, relative to the position and unrotated, as drawn inside the object's
	 * transform.
	 */
	float getVertexX(int index);

	float getVertexY(int index);
}

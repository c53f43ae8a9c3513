package selvoza.core.physics;

import selvoza.core.graphics.JObj;

/** A rectangular body centred on its position. */
public interface Box extends Body
{
	/**
	 * Sizes in pixels; owner is the object the body belongs to.
	 */
	void create(float width, float height, JObj owner);

	void setSize(float width, float height);
}

package selvoza.core.physics;

import selvoza.core.graphics.JObj;

/** A round body centred on its position. */
public interface Circle extends Body
{
	/**
	 * The size is a diameter, not a radius, in pixels.
	 */
	void create(float diameter, JObj owner);

	void setSize(float diameter);
}

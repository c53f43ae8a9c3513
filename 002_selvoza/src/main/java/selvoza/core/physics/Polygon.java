package selvoza.core.physics;

import selvoza.core.graphics.JObj;

/** A body with the outline given by its vertices, around its position. */
public interface Polygon extends Body
{
	/**
	 * The vertices are given one at a time with vertex, in order around the outline.
	 */
	void create(JObj owner);

	/** Appends a vertex of the outline, relative to the position. */
	void vertex(float x, float y);

	/**
	 * Scales the outline about the position, along each axis apart.
	 */
	void scale(float scaleX, float scaleY);
}

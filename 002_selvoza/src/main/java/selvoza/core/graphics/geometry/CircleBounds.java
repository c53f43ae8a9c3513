/*
 * Circular collision bounds keep a radius and mirror it as a diameter into the base width and
 * height. Each test compares distances from the centre with the radius.
 */
package selvoza.core.graphics.geometry;

import processing.core.PApplet;

public class CircleBounds extends Bounds
{
	private float radius;

	public CircleBounds(float radius)
	{
		setRadius(radius);
	}

	public float getRadius()
	{
		return radius;
	}

	public void setRadius(float radius)
	{
		this.radius = radius;
		setWidth(radius * 2.0f);
		setHeight(radius * 2.0f);
	}

	@Override
	public boolean intersects(CircleBounds bounds)
	{
		// A two-unit margin makes circles up to two units apart count as intersecting.
		return PApplet.dist(getX(), getY(), bounds.getX(), bounds.getY())
			<= getRadius() + bounds.getRadius() + 2.0f;
	}

	@Override
	public boolean intersects(AABBBounds bounds)
	{
		// Delegates to the box test, so circle-box gives the same answer in either order.
		return bounds.intersects(this);
	}

	@Override
	public boolean contains(float x, float y)
	{
		return PApplet.dist(getX(), getY(), x, y) <= getRadius();
	}
}

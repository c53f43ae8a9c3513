package selvoza.core.graphics.geometry;

/**
 * Bounds of an object: centre position, angle and size, with intersection and point tests.
 */
public abstract class Bounds
{
	protected float x, y;
	private float angle;
	private float width;
	private float height;

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public void setPosition(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public float getAngle()
	{
		return angle;
	}

	public void setAngle(float angle)
	{
		this.angle = angle;
	}

	public float getWidth()
	{
		return width;
	}

	public float getHeight()
	{
		return height;
	}

	public void setWidth(float width)
	{
		this.width = width;
	}

	public void setHeight(float height)
	{
		this.height = height;
	}

	public abstract boolean intersects(CircleBounds bounds);

	public abstract boolean intersects(AABBBounds bounds);

	public abstract boolean contains(float x, float y);

	/**
	 * Tests two bounds of any kind against each other.
	 */
	public static boolean intersects(Bounds a, Bounds b)
	{
		// Anything that is not a CircleBounds is cast to AABBBounds, so another subclass throws
		// ClassCastException here.
		if (b instanceof CircleBounds)
			return a.intersects((CircleBounds) b);
		return a.intersects((AABBBounds) b);
	}
}

/*
 * Collision bounds for a box that may be rotated. Each test first fits an axis-aligned box around
 * the rotated shape and writes it into one cached AABB, then works on that box. Box-to-box and
 * point tests take the edges from the cache through updateEnds, so calculateAABB must run before
 * it. The box-to-circle test compares centre distances with half sizes and the radius.
 */
package selvoza.core.graphics.geometry;

import processing.core.PApplet;

public class AABBBounds extends Bounds
{
	private float left;
	private float right;
	private float top;
	private float bottom;
	/**
	 * A single AABB object is reused and overwritten by every calculateAABB call.
	 */
	private AABB cachedAABB = new AABB();

	public AABBBounds(float width, float height)
	{
		this.setWidth(width);
		this.setHeight(height);
	}

	public void setSize(float width, float height)
	{
		this.setWidth(width);
		this.setHeight(height);
	}

	public float getCalculatedWidth()
	{
		return calculateAABB().getWidth();
	}

	public float getCalculatedHeight()
	{
		return calculateAABB().getHeight();
	}

	@Override
	public boolean intersects(CircleBounds bounds)
	{
		AABB aabb = calculateAABB();

		// The radius is padded by one unit, so shapes within one unit of touching count as
		// intersecting.
		float boundsRadius = bounds.getRadius() + 1.0f;

		float circleDistanceX = PApplet.abs(bounds.getX() - aabb.getX());
		float circleDistanceY = PApplet.abs(bounds.getY() - aabb.getY());

		if(circleDistanceX > (aabb.getWidth() / 2.0f + boundsRadius)) return false;
		if(circleDistanceY > (aabb.getHeight() / 2.0f + boundsRadius)) return false;

		// If the circle centre lies within the box's extent on either axis, the two overlap.
		if(circleDistanceX <= (aabb.getWidth() / 2.0f)) return true;
		if(circleDistanceY <= (aabb.getHeight() / 2.0f)) return true;

		// Otherwise the circle sits off a corner, and the distance to the nearest corner decides.
		// For example, a 10x10 box at (0,0) and a radius-2 circle at (7,7): 2²+2²=8 ≤ 3²=9, so the
		// result is true.
		float cornerDistance_sq = PApplet.sq(circleDistanceX - aabb.getWidth() / 2.0f) +
			PApplet.sq(circleDistanceY - aabb.getHeight() / 2.0f);

		return (cornerDistance_sq <= (PApplet.sq(boundsRadius)));
	}

	@Override
	public boolean intersects(AABBBounds bounds)
	{
		// Both boxes are recomputed and their edges refreshed before comparing; otherwise the
		// edges would come from an earlier state.
		calculateAABB();
		bounds.calculateAABB();
		updateEnds();
		bounds.updateEnds();

		if(left > bounds.right || bounds.left > right) return false;
		if(top > bounds.bottom || bounds.top > bottom) return false;

		return true;
	}

	@Override
	public boolean contains(float x, float y)
	{
		calculateAABB();
		updateEnds();
		if(x > right || x < left || y > bottom || y < top) return false;
		return true;
	}

	private AABB calculateAABB()
	{
		// With no rotation or a half turn, the box keeps its own width and height.
		if(getAngle() == 0.0f || getAngle() == PApplet.PI)
		{
			return updateAABB(x, y, getWidth(), getHeight());
		}
		else
		{
			float x = getX();
			float y = getY();
			float angle = getAngle();

			// Angles past a quarter turn are folded back by a half turn, since the box then covers
			// the same area.
			if(angle > PApplet.PI / 2) angle -= PApplet.PI;
			if(angle < -PApplet.PI / 2) angle += -PApplet.PI;

			float sin = PApplet.sin(angle);
			float cos = PApplet.cos(angle);
			float nsin = PApplet.sin(-angle);
			float ncos = PApplet.cos(-angle);

			float width = getWidth();
			float height = getHeight();

			// extents of the rotated box for both rotation directions, the larger one is kept
			float aabbWidth1 = PApplet.abs(width * cos - height * sin);
			float aabbHeight1 = PApplet.abs(width * sin + height * cos);

			float aabbWidth2 = PApplet.abs(width * ncos - height * nsin);
			float aabbHeight2 = PApplet.abs(width * nsin + height * ncos);

			// For example, a 10x4 box at angle PI/2 gives 4x10 from both directions: width
			// |0-4|=4, height |10|=10.
			float aabbWidth = PApplet.max(aabbWidth1, aabbWidth2);
			float aabbHeight = PApplet.max(aabbHeight1, aabbHeight2);

			return updateAABB(x, y, aabbWidth, aabbHeight);
		}
	}

	private void updateEnds()
	{
		AABB aabb = getCachedAABB();
		// The cached x and y are the box centre, so each edge lies half a size away.
		right = aabb.getX() + aabb.getWidth() / 2;
		bottom = aabb.getY() + aabb.getHeight() / 2;
		left = aabb.getX() - aabb.getWidth() / 2;
		top = aabb.getY() - aabb.getHeight() / 2;
	}

	private final AABB updateAABB(float x, float y, float width, float height)
	{
		cachedAABB.set(x, y, width, height);
		return cachedAABB;
	}

	private final AABB getCachedAABB()
	{
		return cachedAABB;
	}

	/**
	 * Centre position and size of the axis-aligned box.
	 */
	private class AABB
	{
		private float x;
		private float y;
		private float width;
		private float height;

		AABB(){}

		void set(float x, float y, float width, float height)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		public float getX()
		{
			return this.x;
		}

		public float getY()
		{
			return this.y;
		}

		public float getWidth()
		{
			return this.width;
		}

		public float getHeight()
		{
			return this.height;
		}

	}
}

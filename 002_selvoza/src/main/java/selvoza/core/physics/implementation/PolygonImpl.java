package selvoza.core.physics.implementation;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;

import selvoza.core.graphics.JObj;
import selvoza.core.physics.Polygon;

/**
 * A body with any simple outline: jbox2d takes only convex polygons of up to 8 vertices, so the
 * outline is made of as many of them as it needs.
 */
public class PolygonImpl extends BodyImpl implements Polygon
{
	/** The outline in pixels, around the position. */
	final List<Vec2> vertices = new ArrayList<>();

	@Override
	public void create(JObj owner)
	{
		obj = owner;
	}

	@Override
	public void vertex(float x, float y)
	{
		vertices.add(new Vec2(x, y));
		// Each vertex rebuilds the shape, so until three usable points are in, split gives no
		// shapes.
		updateShape();
	}

	@Override
	public void scale(float scaleX, float scaleY)
	{
		// Scaled in place, about the position; a negative factor mirrors the outline, which clean
		// turns back counter-clockwise.
		for (Vec2 v : vertices)
			v.set(v.x * scaleX, v.y * scaleY);
		updateShape();
	}

	@Override
	List<Shape> shapes()
	{
		return ConvexParts.split(vertices);
	}
}

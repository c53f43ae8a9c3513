/*
 * Keeps a box's width and height in pixels and builds from them, on each shapes() call, one jbox2d
 * polygon in metres. setSize also calls updateShape, while create only stores the values.
 */
package selvoza.core.physics.implementation;

import static selvoza.core.physics.implementation.WorldImpl.SCALE;

import java.util.Collections;
import java.util.List;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.Shape;

import selvoza.core.graphics.JObj;
import selvoza.core.physics.Box;

public class BoxImpl extends BodyImpl implements Box
{
	private float width, height;

	@Override
	public void create(float width, float height, JObj owner)
	{
		obj = owner;
		this.width = width;
		this.height = height;
	}

	@Override
	public void setSize(float width, float height)
	{
		this.width = width;
		this.height = height;
		updateShape();
	}

	@Override
	List<Shape> shapes()
	{
		PolygonShape box = new PolygonShape();
		// setAsBox takes half extents: a box 100 px wide with SCALE 50 reaches 1 m each side of
		// its centre.
		box.setAsBox(width / 2 / SCALE, height / 2 / SCALE);
		return Collections.singletonList(box);
	}
}

/*
 * Keeps a circle's diameter in pixels and builds from it, on each shapes() call, one jbox2d circle
 * in metres. setSize also calls updateShape, while create only stores the value.
 */
package selvoza.core.physics.implementation;

import static selvoza.core.physics.implementation.WorldImpl.SCALE;

import java.util.Collections;
import java.util.List;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.Shape;

import selvoza.core.graphics.JObj;
import selvoza.core.physics.Circle;

public class CircleImpl extends BodyImpl implements Circle
{
	private float diameter;

	@Override
	public void create(float diameter, JObj owner)
	{
		obj = owner;
		this.diameter = diameter;
	}

	@Override
	public void setSize(float diameter)
	{
		this.diameter = diameter;
		updateShape();
	}

	@Override
	List<Shape> shapes()
	{
		CircleShape circle = new CircleShape();
		// This is the radius in metres: a 100 px diameter with SCALE 50 gives 1 m.
		circle.m_radius = diameter / 2 / SCALE;
		return Collections.singletonList(circle);
	}
}

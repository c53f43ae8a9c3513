/*
 * Holds an ordered list of vertices that an object follows one vertex at a time. The caller keeps
 * the current vertex index and passes it to parsePath on each step; parsePath steers the object
 * toward that vertex and returns the index to pass next time. move, scale and reverse change the
 * stored path in place. drawPath draws the path as line segments on the running sketch.
 */
package selvoza.core.graphics.ai;

import selvoza.annotation.SelvozaClass;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.core.support.JVector;
import selvoza.core.variable.JVar;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

@SelvozaClass
public class JPath extends JVar
{
	/**
	 * List order is visiting order; vertex 0 is the reference point for getX, getY, move and
	 * scale.
	 */
	private ArrayList<JVector> vertex;
	private boolean loop;
	private JRoom room;


	public JPath()
	{
		vertex = new ArrayList<JVector>();
	}



	public final void setLoop(boolean loop)
	{
		this.loop = loop;
	}

	public final void loop()
	{
		loop = true;
	}

	public final void noLoop()
	{
		loop = false;
	}

	public final boolean isLoop()
	{
		return loop;
	}



	public final JPath addVertex(float x, float y)
	{
		vertex.add(new JVector(x, y));
		return this;
	}

	public final PVector getVertex(int index)
	{
		// Returns a new PVector built from the stored coordinates, so changing the result leaves
		// the path as it is.
		return new PVector(vertex.get(index).x, vertex.get(index).y);
	}

	public final int getVertexCount()
	{
		return vertex.size();
	}



	public final JPath addPath(JPath path)
	{
		for(JVector v: path.vertex)
		{
			addVertex(v.x, v.y);
		}

		return this;
	}

	public final JPath reverse()
	{
		// Each vertex is inserted at the front, so [A,B,C] becomes [C,B,A]; the same JVector
		// objects are kept, only their order changes.
		ArrayList<JVector> vertex = new ArrayList<JVector>();

		for(JVector v: this.vertex)
		{
			vertex.add(0, v);
		}

		this.vertex = vertex;

		return this;
	}



	@Override
	public final JPath copy()
	{
		JPath res = new JPath();
		// The copy gets vertices of its own, so move or scale on one path leaves the other.
		res.addPath(this);
		res.setLoop(loop);

		return res;
	}

	public final void deletePath()
	{
		vertex = new ArrayList<JVector>();
	}

	/**
	 * Returns 0 when the counter is past the end, which includes an empty path. On arrival it
	 * returns counter+1, or 0 at the last vertex when looping; otherwise it disables the path and
	 * returns the same counter. For example, with three vertices, counter 2 reached and loop set,
	 * the result is 0.
	 */
	public final int parsePath(JObj obj, int vertexCounter)
	{
		if(vertex.size() <= vertexCounter) return 0;

		if(!obj.isStatic())
		{
			obj.setForce(obj.getPathSpeed() / 5f, vertex.get(vertexCounter).x, vertex.get(vertexCounter).y);
			obj.rotateTo(vertex.get(vertexCounter).x, vertex.get(vertexCounter).y, obj.getSpeed() / 2.5f);
		}
		else obj.setSpeed(obj.getPathSpeed(), vertex.get(vertexCounter).x, vertex.get(vertexCounter).y);

		// The object has arrived once its centre is closer to the vertex than its radius.
		if(PApplet.dist(obj.getX(), obj.getY(), vertex.get(vertexCounter).x, vertex.get(vertexCounter).y) < obj.getRadius())
		{
			if(vertexCounter < vertex.size() - 1)
			{
				// Following and turning are stopped before the counter advances; the next call
				// starts them again toward the new vertex.
				obj.stopFollowing();
				obj.stopRotateTo();
				return vertexCounter + 1;
			}
			else if(loop) return 0;
			else obj.disablePath();
		}

		return vertexCounter;
	}



	public final float getX()
	{
		// An empty path reports -1, which cannot be told apart from a real vertex at -1.
		if(vertex.size() != 0) return vertex.get(0).x;
		else return -1;
	}

	public final float getY()
	{
		if(vertex.size() != 0) return vertex.get(0).y;
		else return -1;
	}

	public final void move(float x, float y)
	{
		if(vertex.size() == 0) return;

		// The offset is taken once, before the first vertex moves, so every vertex shifts alike.
		float dx = x - getX(), dy = y - getY();
		for(JVector v: vertex)
		{
			v.set(v.x + dx, v.y + dy);
		}
	}

	public final void scale(float scale)
	{
		float x = getX(), y = getY();

		if(vertex.size() == 0) return;

		for(JVector v: vertex)
		{
			// Each vertex is made relative to the saved origin before scaling; the first vertex
			// becomes (0,0).
			v.set(v.x - x, v.y - y);
			v.mult(scale);
		}

		// move puts the first vertex, now at (0,0), back at the saved origin, so scaling is about
		// the first vertex. For example, (10,10),(20,10) scaled by 2 gives (0,0),(20,0), then
		// (10,10),(30,10).
		move(x, y);
	}



	public final void drawPath()
	{
		if(Selvoza.getParent() == null)
		{
			Selvoza.warning("Cannot find yuor sketch for JPath.drawPath(), try to write Selvoza.start(this); in your setup() method");
			return;
		}
		// Draws only the segments between consecutive vertices; the loop flag adds no closing
		// segment back to the first vertex.
		if(vertex.size() <= 1) return;

		Selvoza.getParent().pushMatrix();
		for(int i = 0; i < vertex.size() - 1; i ++)
		{
			Selvoza.getParent().line(vertex.get(i).x, vertex.get(i).y, vertex.get(i + 1).x, vertex.get(i + 1).y);
		}
		Selvoza.getParent().popMatrix();
	}

}

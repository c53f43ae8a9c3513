package selvoza.core.physics.implementation;

import static selvoza.core.physics.implementation.WorldImpl.SCALE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Settings;
import org.jbox2d.common.Vec2;

/**
 * Splits an outline into the convex polygons of at most Settings.maxPolygonVertices vertices
 * that jbox2d can take.
 */
final class ConvexParts
{
	/**
	 * Fans, merges and every part passed to jbox2d stay within this count.
	 */
	private static final int MAX_VERTICES = Settings.maxPolygonVertices;
	/** Vertices nearer than this, in pixels, are one. */
	private static final float WELD = 0.5f;
	/** Parts smaller than this, in square pixels, are left out. */
	private static final float MIN_AREA = 0.1f;

	private ConvexParts()
	{
	}

	/**
	 * @param outline a simple polygon in pixels, in either winding
	 * @return its convex parts in metres; none if it has no area
	 */
	static List<Shape> split(List<Vec2> outline)
	{
		List<Vec2> points = clean(outline);
		List<Shape> shapes = new ArrayList<>();
		// An outline that welds or straightens down to under three points, such as a line, gives
		// no shapes.
		if (points.size() < 3)
			return shapes;
		// A convex outline needs no ear clipping; fanning keeps it in as few parts as the vertex
		// limit allows.
		List<List<Vec2>> parts = isConvex(points) ? fan(points) : merge(triangulate(points));
		for (List<Vec2> part : parts)
		{
			// The test runs before the parts are scaled, so MIN_AREA is in square pixels.
			if (area(part) < MIN_AREA)
				continue;
			Vec2[] vertices = new Vec2[part.size()];
			// mul returns a new vector, so the outline in pixels is left as it is.
			for (int i = 0; i < vertices.length; i++)
				vertices[i] = part.get(i).mul(1 / SCALE);
			PolygonShape shape = new PolygonShape();
			shape.set(vertices, vertices.length);
			shapes.add(shape);
		}
		return shapes;
	}

	/** Drops repeated and collinear vertices and turns the outline counter-clockwise. */
	private static List<Vec2> clean(List<Vec2> outline)
	{
		List<Vec2> points = new ArrayList<>();
		for (Vec2 v : outline)
			if (points.isEmpty() || distance(points.get(points.size() - 1), v) >= WELD)
				points.add(v);
		// An outline given closed, with the last point on the first, loses the repeat here.
		while (points.size() > 1 && distance(points.get(0), points.get(points.size() - 1)) < WELD)
			points.remove(points.size() - 1);
		boolean removed = true;
		while (removed && points.size() >= 3)
		{
			removed = false;
			for (int i = 0; i < points.size(); i++)
			{
				int n = points.size();
				Vec2 a = points.get((i + n - 1) % n), b = points.get(i), c = points.get((i + 1) % n);
				// The cross is |ab|·|bc|·sin of the turn, so a turn under about 0.001 rad counts
				// as straight, and so does a spike that doubles back.
				if (Math.abs(cross(a, b, c)) < 1e-3f * distance(a, b) * distance(b, c))
				{
					points.remove(i);
					removed = true;
					// The scan restarts after each removal because the neighbours' indices have
					// shifted.
					break;
				}
			}
		}
		// Positive signed area is what cross, isConvex and the ear test take as counter-clockwise.
		if (signedArea(points) < 0)
			Collections.reverse(points);
		return points;
	}

	/** A convex polygon in fans of at most MAX_VERTICES vertices from its first one. */
	private static List<List<Vec2>> fan(List<Vec2> points)
	{
		List<List<Vec2>> parts = new ArrayList<>();
		// Each fan starts again at the last vertex of the one before: with MAX_VERTICES of 8 and
		// 10 points, 0 with 1..7, then 0 with 7..9.
		for (int start = 1; start < points.size() - 1; start += MAX_VERTICES - 2)
		{
			List<Vec2> part = new ArrayList<>();
			part.add(points.get(0));
			part.addAll(points.subList(start, Math.min(start + MAX_VERTICES - 1, points.size())));
			parts.add(part);
		}
		return parts;
	}

	/** Ear clipping; an outline that crosses itself keeps what remains as fans. */
	private static List<List<Vec2>> triangulate(List<Vec2> points)
	{
		List<List<Vec2>> triangles = new ArrayList<>();
		List<Vec2> left = new ArrayList<>(points);
		while (left.size() > 3)
		{
			int n = left.size();
			int ear = -1;
			for (int i = 0; i < n && ear < 0; i++)
			{
				Vec2 a = left.get((i + n - 1) % n), b = left.get(i), c = left.get((i + 1) % n);
				// A reflex or straight corner cannot be an ear.
				if (cross(a, b, c) <= 0)
					continue;
				ear = i;
				// Vertices are compared by identity, so only the three corners themselves are
				// skipped; points on an edge block the ear.
				for (Vec2 p : left)
					if (p != a && p != b && p != c && inTriangle(p, a, b, c))
					{
						ear = -1;
						break;
					}
			}
			// With no ear left, clipping stops and what remains is fanned below as if it were
			// convex.
			if (ear < 0)
				break;
			triangles.add(new ArrayList<>(List.of(left.get((ear + n - 1) % n), left.get(ear), left.get((ear + 1) % n))));
			// Removing the ear's tip makes its two neighbours adjacent, closing the cut.
			left.remove(ear);
		}
		if (left.size() == 3)
			triangles.add(left);
		else
			triangles.addAll(fan(left));
		return triangles;
	}

	/** Joins parts that share an edge while the result stays convex and small enough. */
	private static List<List<Vec2>> merge(List<List<Vec2>> parts)
	{
		boolean merged = true;
		while (merged)
		{
			merged = false;
			// After each join the scan starts over; the loop ends on a pass that joins nothing.
			for (int i = 0; i < parts.size() && !merged; i++)
				for (int j = i + 1; j < parts.size() && !merged; j++)
				{
					List<Vec2> union = union(parts.get(i), parts.get(j));
					// Two convex parts joined on an edge stay convex only if the corners at both
					// ends of that edge do.
					if (union != null && union.size() <= MAX_VERTICES && isConvex(union))
					{
						parts.set(i, union);
						parts.remove(j);
						merged = true;
					}
				}
		}
		return parts;
	}

	/** The two polygons as one, if p has an edge a-b that q has as b-a; otherwise null. */
	private static List<Vec2> union(List<Vec2> p, List<Vec2> q)
	{
		int np = p.size(), nq = q.size();
		for (int i = 0; i < np; i++)
		{
			// The parts share the very Vec2 objects of the cleaned list, so == finds a common
			// edge.
			Vec2 a = p.get(i), b = p.get((i + 1) % np);
			for (int j = 0; j < nq; j++)
				if (q.get(j) == b && q.get((j + 1) % nq) == a)
				{
					List<Vec2> union = new ArrayList<>();
					// From b round p to a, then q's vertices between a and b: triangles a,b,c and
					// b,a,d give b,c,a,d.
					for (int k = 1; k <= np; k++)
						union.add(p.get((i + k) % np));
					for (int k = 2; k < nq; k++)
						union.add(q.get((j + k) % nq));
					return union;
				}
		}
		return null;
	}

	private static boolean isConvex(List<Vec2> points)
	{
		int n = points.size();
		// Straight corners count as convex; the points must be counter-clockwise.
		for (int i = 0; i < n; i++)
			if (cross(points.get(i), points.get((i + 1) % n), points.get((i + 2) % n)) < 0)
				return false;
		return true;
	}

	private static boolean inTriangle(Vec2 p, Vec2 a, Vec2 b, Vec2 c)
	{
		return cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0;
	}

	/** The z of (b - a) x (c - b): positive when a, b, c turn counter-clockwise. */
	private static float cross(Vec2 a, Vec2 b, Vec2 c)
	{
		return (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
	}

	private static float signedArea(List<Vec2> points)
	{
		float area = 0;
		for (int i = 0; i < points.size(); i++)
		{
			Vec2 a = points.get(i), b = points.get((i + 1) % points.size());
			// Shoelace sum: the square (0,0),(1,0),(1,1),(0,1) gives 2, halved to an area of 1.
			area += a.x * b.y - b.x * a.y;
		}
		return area / 2;
	}

	static float area(List<Vec2> points)
	{
		return Math.abs(signedArea(points));
	}

	private static float distance(Vec2 a, Vec2 b)
	{
		return (float) Math.hypot(a.x - b.x, a.y - b.y);
	}
}

package selvoza.core.graphics;

import java.util.ArrayList;

import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * Outline of an object as a list of vertices in object-local pixels, centred on (0,0). The same
 * vertices are drawn and feed the physics body. Rectangles (with rounded corners) and ellipses
 * are turned into real vertices; translate and scale change the vertices themselves.
 */
public class JShape {
	/** Segments of each rounded corner. */
	private static final int CORNER_SEGMENTS = 8;

	private final ArrayList<float[]> vertices = new ArrayList<>();
	private float width;
	private float height;
	private boolean style = true;
	private boolean stroke = true;
	private int strokeColor = 0xFF000000;
	private float strokeWeight = 1;
	private int fillColor = 0xFFFFFFFF;
	private PImage texture;

	/**
	 * An empty polygon
	 */
	public JShape() {
		this(JShapeType.POLYGON);
	}

	/**
	 * An empty shape of the given type, filled with vertex()
	 */
	public JShape(JShapeType type) {
		this(type, 0, 0, 0);
	}

	public JShape(JShapeType type, float width, float height) {
		this(type, width, height, 0);
	}

	/**
	 * A rectangle with rounded corners, an ellipse (or circle) of the given size, or an empty
	 * polygon.
	 */
	public JShape(JShapeType type, float width, float height, float cornerRadius) {
		switch (type) {
		case CIRCLE:
		case ELLIPSE:
			createEllipse(width, height);
			break;
		case RECTANGLE:
			createRectangle(width, height, cornerRadius);
			break;
		default:
			break;
		}
		// The size is kept as given even for an empty polygon; updateSize sets it from the
		// vertices.
		this.width = width;
		this.height = height;
	}

	/**
	 * More segments for bigger ellipses: a 48 px circle gets 24, and never fewer than 12 or more
	 * than 64. The count is a multiple of 4, so the extremes lie on the axes.
	 */
	private void createEllipse(float width, float height) {
		// (width + height) / 4, clamped, is rounded down to a multiple of 4. A 200x200 circle
		// gives 100, capped at 64; a 10x10 circle gives 5, raised to 12.
		int segments = Math.max(12, Math.min(64, (int)((width + height) / 4))) / 4 * 4;
		for (int i = 0; i < segments; i++) {
			// Angles start on the +x axis. With y pointing down, they run clockwise on screen.
			float theta = PConstants.TWO_PI * i / segments;
			vertex((float)Math.cos(theta) * width / 2, (float)Math.sin(theta) * height / 2);
		}
	}

	/**
	 * Corners go clockwise from the top left; the radius is at most half the smaller side.
	 */
	private void createRectangle(float width, float height, float cornerRadius) {
		float w = width / 2;
		float h = height / 2;
		// A negative radius counts as 0. In a 100x40 rectangle, a radius of 50 is cut to 20.
		float r = Math.max(0, Math.min(cornerRadius, Math.min(w, h)));
		if (r == 0) {
			vertex(-w, -h);
			vertex(w, -h);
			vertex(w, h);
			vertex(-w, h);
			return;
		}
		float[][] centres = { { -w + r, -h + r }, { w - r, -h + r }, { w - r, h - r }, { -w + r, h - r } };
		for (int corner = 0; corner < 4; corner++) {
			// Each corner sweeps a quarter turn, the top left from PI to 3PI/2. At 9 points per
			// corner, a shape has at most 36 vertices.
			float start = PConstants.PI + corner * PConstants.HALF_PI;
			for (int i = 0; i <= CORNER_SEGMENTS; i++) {
				float theta = start + PConstants.HALF_PI * i / CORNER_SEGMENTS;
				float x = centres[corner][0] + (float)Math.cos(theta) * r;
				float y = centres[corner][1] + (float)Math.sin(theta) * r;
				// Corners that touch (a radius of half a side) would repeat a point.
				float[] first = vertices.isEmpty() ? null : vertices.get(0);
				float[] last = vertices.isEmpty() ? null : vertices.get(vertices.size() - 1);
				// Skips a point equal to the previous one, and the final point when it equals the
				// first.
				if (last == null || !(near(last, x, y) || corner == 3 && i == CORNER_SEGMENTS && near(first, x, y)))
					vertex(x, y);
			}
		}
	}

	private static boolean near(float[] vertex, float x, float y) {
		return Math.abs(vertex[0] - x) < 0.001f && Math.abs(vertex[1] - y) < 0.001f;
	}

	public void vertex(float x, float y) {
		// Texture coordinates default to (0, 0).
		vertices.add(new float[] { x, y, 0, 0 });
	}

	/**
	 * A vertex with normalised texture coordinates u and v (0 to 1)
	 */
	public void vertex(float x, float y, float u, float v) {
		vertices.add(new float[] { x, y, u, v });
	}

	public void setVertex(int index, float x, float y) {
		// An index out of range throws IndexOutOfBoundsException.
		vertices.get(index)[0] = x;
		vertices.get(index)[1] = y;
	}

	public void resetVertices() {
		vertices.clear();
	}

	public int getVertexCount() {
		return vertices.size();
	}

	public float getVertexX(int index) {
		return vertices.get(index)[0];
	}

	public float getVertexY(int index) {
		return vertices.get(index)[1];
	}

	public void translate(float x, float y) {
		for (float[] vertex : vertices) {
			vertex[0] += x;
			vertex[1] += y;
		}
	}

	public void scale(float x, float y) {
		for (float[] vertex : vertices) {
			vertex[0] *= x;
			vertex[1] *= y;
		}
		// Absolute factors, so mirroring with -1 keeps the size positive.
		width *= Math.abs(x);
		height *= Math.abs(y);
	}

	/**
	 * Sets the size to the bounding box of the vertices
	 */
	public void updateSize() {
		float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
		for (float[] vertex : vertices) {
			minX = Math.min(minX, vertex[0]);
			minY = Math.min(minY, vertex[1]);
			maxX = Math.max(maxX, vertex[0]);
			maxY = Math.max(maxY, vertex[1]);
		}
		// An empty shape gets size 0 rather than infinite bounds.
		width = vertices.isEmpty() ? 0 : maxX - minX;
		height = vertices.isEmpty() ? 0 : maxY - minY;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	/**
	 * Area of the polygon (shoelace formula), whatever the winding
	 */
	public float getArea() {
		float area = 0;
		int count = vertices.size();
		for (int i = 0; i < count; i++) {
			float[] a = vertices.get(i);
			// The index wraps to the first vertex, closing the polygon. Fewer than three vertices
			// give area 0.
			float[] b = vertices.get((i + 1) % count);
			area += a[0] * b[1] - b[0] * a[1];
		}
		// The absolute value makes the winding irrelevant. A 2x2 square gives 8 / 2 = 4.
		return Math.abs(area) / 2;
	}

	public void setStroke(boolean stroke) {
		this.stroke = stroke;
	}

	public void setStroke(int color) {
		strokeColor = color;
	}

	public void setStrokeWeight(float weight) {
		strokeWeight = weight;
	}

	public void setFill(int color) {
		fillColor = color;
	}

	/**
	 * Draws with the style of the canvas instead of its own fill and stroke
	 */
	public void disableStyle() {
		style = false;
	}

	/**
	 * The texture is mapped with the u, v coordinates of the vertices
	 */
	public void texture(PImage texture) {
		this.texture = texture;
	}

	/**
	 * Draws the closed outline at the current origin of the canvas. A fan whose first vertex is
	 * the centre draws as the area it sweeps.
	 */
	public void draw(PGraphics g) {
		if (style) {
			// Pushing and popping the style leaves the canvas's fill and stroke as they were for
			// whatever draws next.
			g.pushStyle();
			g.fill(fillColor);
			if (stroke) {
				g.stroke(strokeColor);
				g.strokeWeight(strokeWeight);
			} else
				g.noStroke();
		}
		g.beginShape();
		if (texture != null) {
			// NORMAL mode reads u and v as 0 to 1, not as texture pixels.
			g.textureMode(PConstants.NORMAL);
			g.texture(texture);
		}
		for (float[] vertex : vertices) {
			if (texture != null)
				g.vertex(vertex[0], vertex[1], vertex[2], vertex[3]);
			else
				g.vertex(vertex[0], vertex[1]);
		}
		// CLOSE joins the last vertex back to the first.
		g.endShape(PConstants.CLOSE);
		if (style)
			g.popStyle();
	}
}

package selvoza.core.graphics;

import selvoza.core.variable.JVar;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;
import processing.core.PGraphics;

/**
 * Style of a text: font, size, leading, alignment and colour, drawn on a canvas at an offset.
 * With a width and height above 0 the text is wrapped inside a box centred on that offset.
 */
public class JTextStyle extends JVar {
	/** Shared by the styles that keep the default font, so it is created once. */
	private static PFont defaultFont;

	private PApplet parent;
	private PGraphics canvas;
	private PFont font;
	private float x, y;
	private float width, height;
	/**
	 * ARGB, so the top byte 0xFF makes the default grey fully opaque.
	 */
	private int color = 0xFF646464;
	private float textSize = 12;
	/**
	 * A negative leading is never passed on, so draw keeps the leading that comes with the text
	 * size.
	 */
	private float textLeading = -1;
	private int alignX = PConstants.CENTER;
	private int alignY = PConstants.CENTER;
	private boolean isVisible = true;

	public JTextStyle() {
		this(Selvoza.getParent());
	}

	public JTextStyle(PApplet parent) {
		this.parent = parent;
	}

	/**
	 * Moves the text relative to the point it is drawn at
	 */
	public void move(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Size of the box the text is wrapped in; 0 means no box
	 */
	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	/**
	 * Distance between lines; -1 keeps the leading that comes with the text size
	 */
	public void setTextLeading(float textLeading) {
		this.textLeading = textLeading;
	}

	/**
	 * @param alignX LEFT, CENTER or RIGHT
	 */
	public void setAlignX(int alignX) {
		this.alignX = alignX;
	}

	/**
	 * @param alignY TOP, CENTER, BOTTOM or BASELINE
	 */
	public void setAlignY(int alignY) {
		this.alignY = alignY;
	}

	public void setAlign(int alignX, int alignY) {
		setAlignX(alignX);
		setAlignY(alignY);
	}

	/**
	 * @param color ARGB colour
	 */
	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Replaces the alpha of the colour, from 0 to 255
	 */
	public void setAlpha(float alpha) {
		// Clamped, then rounded: 300 gives 255, -4 gives 0 and 12.6 gives 13.
		int a = Math.round(Math.max(0, Math.min(255, alpha)));
		// Only the top byte changes and the RGB bits are kept. An alpha of 128 or more sets the
		// sign bit, as ARGB ints do.
		color = (a << 24) | (color & 0xFFFFFF);
	}

	/**
	 * @param font a font family name, or the path of a .ttf or .otf file
	 * @param size the size the font is created at
	 */
	public void setFont(String font, float size) {
		// The font is made at this size; draw scales it to textSize.
		this.font = parent.createFont(font, size);
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public PGraphics getCanvas() {
		return canvas;
	}

	public void setCanvas(PGraphics canvas) {
		this.canvas = canvas;
	}

	/**
	 * Draws the text on the canvas at the style's offset, unless the style is invisible
	 */
	public void draw(String text) {
		// Without a canvas nothing is drawn, even when the style is visible.
		if (!isVisible || canvas == null)
			return;
		if (font == null) {
			// Made on the first draw by any style with no font, then shared by every such style.
			if (defaultFont == null)
				defaultFont = parent.createFont("Lucida Sans", 20);
			font = defaultFont;
		}
		// The push and pop keep this style's font, leading, alignment, fill and rect mode from
		// reaching later drawing on the canvas.
		canvas.pushStyle();
		canvas.textFont(font, textSize);
		if (textLeading >= 0)
			canvas.textLeading(textLeading);
		canvas.textAlign(alignX, alignY);
		canvas.fill(color);
		// Both sides must be above 0; with one side at 0 the text is drawn unwrapped at the point.
		if (width > 0 && height > 0) {
			// CENTER makes (x, y) the centre of the box, not its top-left corner.
			canvas.rectMode(PConstants.CENTER);
			canvas.text(text, x, y, width, height);
		} else
			canvas.text(text, x, y);
		canvas.popStyle();
	}
}

/*
 * Stacks the layout's objects vertically in list order, each centred on its own height. Each
 * object is aligned left, right or centre within the room, or relative to a set x. update
 * recomputes every position, zeroing each object's angle and speed before moving it. With no gap
 * set, the spacing fills the room height evenly; with scrolling on, mouse drags add a vertical
 * shift that persists between calls.
 */
package selvoza.core.graphics.layout;

import selvoza.annotation.SelvozaClass;
import selvoza.core.graphics.JDirection;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;

import processing.core.PApplet;

@SelvozaClass
public class JBoxLayout extends JLayout
{
	private JDirection align = JDirection.CENTER;
	/**
	 * A null gap means automatic spacing.
	 */
	private Float gap;
	private Float x = null;
	private Float y = null;
	private boolean isScrollable = false;
	/**
	 * Accumulated scroll offset; it persists across updates until resetScroll.
	 */
	float shift;

	public JBoxLayout(){}

	public JBoxLayout(JRoom room)
	{
		super(room);
	}



	@Override
	public final void update()
	{
		// Without a set y, stacking starts at the top of the room.
		float nextY = y == null ? 0 : getY();

		float gap;
		if(this.gap != null)
		{
			gap = this.gap;
		}
		else
		{
			float totalHeight = 0;
			for(JObj obj: getAll())
			{
				totalHeight += obj.getHeight();
			}

			// For example, a room 600 high with three objects 100 high gives a gap of 100.
			// Starting at 50 places the centres at 100, 300 and 500, leaving 50 above and below.
			// An automatic gap also overrides any set y.
			gap = (getRoom().getHeight() - totalHeight) / getAll().size();
			nextY = gap / 2;
		}

		if(isScrollable && getParent().mousePressed && getAll().size() > 0)
		{
			float scrollLimit = getAll().size() > 0 ? nextY + getAll().get(0).getHeight() / 2 : 0;
			float relativeShift = getRoom().mouseY - getRoom().pmouseY;

			// Once the first object has been dragged below its resting place, the shift is
			// cleared.
			if(getAll().get(0).getY() > scrollLimit)
			{
				shift = 0;
			}

			// Upward drags stop once the last object is above the limit, and downward drags are
			// ignored while the shift is zero.
			if(getAll().get(getAll().size() - 1).getY() < scrollLimit && relativeShift < 0 ) ;
			else if(shift == 0 && relativeShift > 0);
			else shift += relativeShift;
		}

		nextY += shift;

		for(JObj obj: getAll())
		{
			obj.setAngle(0);
			obj.setSpeed(0, 0);
			nextY += obj.getHeight() / 2;
			switch(align)
			{
				case LEFT:
				{
					// Without a set x, left edges sit at 0; with one, left edges sit at x.
					float nextX = x == null ? obj.getWidth() / 2 : x + obj.getWidth() / 2;
					obj.move(nextX, nextY);
					break;
				}

				case RIGHT:
				{
					float nextX = x == null ? getRoom().getWidth() - obj.getWidth() / 2 : x - obj.getWidth() / 2;
					obj.move(nextX, nextY);
					break;
				}

				default:
				{
					float nextX = x == null ? getRoom().getWidth() / 2 : x;

					obj.move(nextX, nextY);
					break;
				}
			}
			nextY += obj.getHeight() / 2;
			nextY += gap;

		}

	}



	/**
	 * An unknown constant leaves the alignment unchanged, but update still runs.
	 */
	public final JBoxLayout setAlign(int align)
	{
		if(align == PApplet.CENTER) this.align = JDirection.CENTER;
		if(align == PApplet.LEFT) this.align = JDirection.LEFT;
		if(align == PApplet.RIGHT) this.align = JDirection.RIGHT;
		update();
		return this;
	}

	public final JBoxLayout setAlign(JDirection align)
	{
		this.align = align;
		update();
		return this;
	}

	public final JDirection getAlign()
	{
		return align;
	}



	/**
	 * Takes effect at the next update; setX and setY behave the same way.
	 */
	public final JBoxLayout setGap(float gap)
	{
		// Negative gaps are ignored.
		if(gap >= 0) this.gap = gap;
		return this;
	}

	public final float getGap()
	{
		// With no gap set, the gap is the one update spreads the objects over the room height with.
		if(gap != null) return gap;
		float totalHeight = 0;
		for(JObj obj: getAll()) totalHeight += obj.getHeight();
		return (getRoom().getHeight() - totalHeight) / getAll().size();
	}



	public final JBoxLayout setX(float x)
	{
		this.x = x;
		return this;
	}



	public final JBoxLayout setY(float y)
	{
		this.y = y;
		return this;
	}



	public final JBoxLayout move(float x, float y)
	{
		setX(x);
		setY(y);
		return this;
	}



	public final float getX()
	{
		return x;
	}

	public final float getY()
	{
		return y;
	}



	public final JBoxLayout setScrollable(boolean isScrollable)
	{
		this.isScrollable = isScrollable;
		return this;
	}

	public final boolean isScrollable()
	{
		return isScrollable;
	}

	public final void resetScroll()
	{
		shift = 0;
	}

	public final PApplet getParent()
	{
		return getRoom().getParent();
	}

}

package selvoza.core.graphics;

/**
 * A static, solid and invisible wall, made by JRoom.close() along an edge of the room.
 */
public class JWall extends JObj
{
	/** Thickness of the walls along the room edges, in pixels; the edge runs along their middle. */
	private static final float THICKNESS = 10;
	/** Left and right walls run along their height, the others along their width. */
	private boolean vertical;

	/**
	 * @param side TOP, BOTTOM, LEFT or RIGHT
	 */
	public JWall(int side, JRoom room)
	{
		// The THICKNESS square is only a start; editWall sets the real size and place.
		super(THICKNESS, THICKNESS, room);
		setWall();
		editWall(side);
	}

	public JWall(float x, float y, float width, float height, JRoom room)
	{
		super(x, y, width, height, room);
		setWall();
	}

	private void setWall()
	{
		setPhysics(true);
		setStatic(true);
		setVisible(false);
	}

	/**
	 * Fits the wall to the side (TOP, BOTTOM, LEFT or RIGHT) of the room at its current size.
	 */
	public void editWall(int side)
	{
		// The room's size is read at call time, so call editWall again after the room is resized.
		float width = getRoom().getWidth();
		float height = getRoom().getHeight();
		vertical = side == LEFT || side == RIGHT;
		if (vertical)
			setSize(THICKNESS, height);
		else
			setSize(width, THICKNESS);
		switch (side)
		{
			case TOP:
				// The wall's centre sits on the edge, so half its thickness lies outside the room.
				// In an 800 by 600 room the top wall is 800 by 10 at (400, 0).
				move(width / 2, 0);
				break;
			case BOTTOM:
				move(width / 2, height);
				break;
			case LEFT:
				move(0, height / 2);
				break;
			// Any side other than TOP, BOTTOM or LEFT is taken as RIGHT.
			default:
				move(width, height / 2);
		}
	}

	/** The size along the wall. */
	public float getLength()
	{
		return vertical ? getHeight() : getWidth();
	}

	public void setLength(float length)
	{
		if (vertical)
			setSize(getWidth(), length);
		else
			setSize(length, getHeight());
	}
}

package selvoza.core.graphics;

import processing.core.PApplet;

/**
 * The default room of the application, shown until the game changes room.
 */
final class JTestRoom extends JRoom
{
	private JTestRoom(PApplet parent)
	{
		super(parent);
	}

	/**
	 * Creates the default room of the parent and makes it Selvoza's default room.
	 */
	static JTestRoom instance(PApplet parent)
	{
		JTestRoom room = new JTestRoom(parent);
		// Every call makes a new room and replaces Selvoza's default room with it.
		Selvoza.defaultRoom = room;
		return room;
	}
}

package selvoza.core.graphics;

import processing.core.PVector;
import selvoza.core.physics.Contact;

/**
 * A touch between two objects in a physics room, as found by the last step of its world.
 */
public class JContact implements Contact
{
	/**
	 * The vectors are held as given, not copied.
	 */
	private final JObj obj1;
	private final JObj obj2;
	private final PVector normal;
	private final PVector position;
	private final PVector speed;

	/**
	 * @param normal   unit vector from obj1 towards obj2
	 * @param position point of contact, in pixels
	 * @param speed    speed of obj1 relative to obj2 at the point, in pixels per second
	 */
	public JContact(JObj obj1, JObj obj2, PVector normal, PVector position, PVector speed)
	{
		this.obj1 = obj1;
		this.obj2 = obj2;
		this.normal = normal;
		this.position = position;
		this.speed = speed;
	}

	/** Returns true if obj is one of the two objects. */
	public boolean contains(JObj obj)
	{
		return obj1 == obj || obj2 == obj;
	}

	@Override
	public JObj getObj1()
	{
		return obj1;
	}

	@Override
	public JObj getObj2()
	{
		return obj2;
	}

	@Override
	public JObj getOther(JObj obj)
	{
		// Any object that is not obj1, including null or a third object, gives obj1.
		return obj == obj1 ? obj2 : obj1;
	}

	/**
	 * The same vector at each call, so a change made to it is kept.
	 */
	@Override
	public PVector getNormal()
	{
		return normal;
	}

	@Override
	public PVector getPosition()
	{
		return position;
	}

	@Override
	public PVector getSpeed()
	{
		return speed;
	}
}

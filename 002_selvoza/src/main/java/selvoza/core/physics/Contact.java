package selvoza.core.physics;

import processing.core.PVector;
import selvoza.core.graphics.JObj;

/** A touch between two objects. */
public interface Contact
{
	/**
	 * The order of obj1 and obj2 sets the direction of getNormal and getSpeed.
	 */
	JObj getObj1();

	JObj getObj2();

	/** The object touched by obj. */
	JObj getOther(JObj obj);

	/** The unit vector from obj1 towards obj2. */
	PVector getNormal();

	/** The point of contact, in pixels. */
	PVector getPosition();

	/** The speed of obj1 relative to obj2 at the point, in pixels per second. */
	PVector getSpeed();
}

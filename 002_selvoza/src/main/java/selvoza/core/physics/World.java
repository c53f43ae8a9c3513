package selvoza.core.physics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import processing.core.PApplet;
import selvoza.core.graphics.JContact;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;

/**
 * The physics simulation of a room. Positions are in pixels, angles in radians, speeds in pixels
 * per second.
 */
public interface World
{
	/**
	 * Makes the simulation of the room. Bodies that leave the area from the top-left to the
	 * bottom-right corner stop moving until they are moved back into it.
	 */
	void create(JRoom room, float topLeftX, float topLeftY, float bottomRightX, float bottomRightY, PApplet applet);

	/** If true, the forces applied are cleared after each step. */
	void setAutoClearForces(boolean autoClearForces);

	void setGrabbable(boolean grabbable);

	/** Gravity in pixels per second squared. */
	void setGravity(float x, float y);

	/** Takes every body and joint out of the world. */
	void clear();

	/**
	 * Advances the simulation by dt seconds; more iterations give more accurate contacts and
	 * joints.
	 */
	void step(float dt, int iterations);

	/**
	 * Needed when auto clearing is off, or else the forces add up over the steps.
	 */
	void clearForces();

	/** The bodies in the world, the same instances that were added. */
	List<Body> getBodies();

	/**
	 * The bodies that contain the point, at most max of them, static ones only if getStatic.
	 */
	ArrayList<Body> getBodies(float x, float y, boolean getStatic, int max);

	/** Adds the body; a body in another world leaves that one first. */
	void addBody(Body body);

	void removeBody(Body body);

	/** The contacts between touching bodies, one for each pair of objects. */
	Collection<JContact> getContacts();

	/**
	 * The first point hit by the segment from (x1, y1) to (x2, y2) on an object that passes the
	 * filter, or the end point when none is hit; never null.
	 */
	RaycastResult raycast(float x1, float y1, float x2, float y2, Predicate<? super JObj> filter);

	JRoom getRoom();
}

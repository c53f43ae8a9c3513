package selvoza.core.physics.implementation;

import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.JointDef;

import selvoza.core.physics.World;

/**
 * A joint of a world. It is in the simulation while its bodies are in that world: it leaves it
 * when one of them is taken out, and comes back when both are in again.
 */
abstract class JointImpl
{
	WorldImpl world;
	/** The jbox2d joint, while it is in the simulation. */
	Joint joint;

	/** The definition of the jbox2d joint, or null while its bodies are not in the world. */
	abstract JointDef def();

	abstract boolean involves(BodyImpl body);

	public void addToWorld(World world)
	{
		// A joint is in one world's list at most; adding it again, even to the same world, first
		// takes it out.
		removeFromWorld();
		this.world = (WorldImpl) world;
		this.world.joints.add(this);
		attach();
	}

	public void removeFromWorld()
	{
		if (world == null)
			return;
		// Before world is cleared, as detach destroys the joint through it.
		detach();
		world.joints.remove(this);
		world = null;
	}

	void attach()
	{
		if (joint != null || world == null)
			return;
		JointDef def = def();
		// A null def leaves the joint out; WorldImpl calls attach again when bodies are added or
		// rebuilt.
		if (def != null)
			joint = world.world.createJoint(def);
	}

	void detach()
	{
		if (joint == null)
			return;
		world.world.destroyJoint(joint);
		joint = null;
	}
}

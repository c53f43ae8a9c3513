package selvoza.core.support;

import processing.core.PVector;

/**
 * A 2D vector of the engine: a PVector whose operations return JVectors.
 */
public class JVector extends PVector
{
	public JVector()
	{
	}

	public JVector(float x, float y)
	{
		super(x, y);
	}

	/**
	 * The overrides return JVector, so chains such as v.mult(2).rotate(1) stay JVectors.
	 */
	@Override
	public JVector set(float x, float y)
	{
		super.set(x, y);
		return this;
	}

	@Override
	public JVector set(float x, float y, float z)
	{
		super.set(x, y, z);
		return this;
	}

	@Override
	public JVector setMag(float len)
	{
		super.setMag(len);
		return this;
	}

	@Override
	public JVector mult(float n)
	{
		super.mult(n);
		return this;
	}

	@Override
	public JVector rotate(float theta)
	{
		super.rotate(theta);
		return this;
	}

	/**
	 * @return a new unit vector pointing at the angle, in radians
	 */
	public static JVector fromAngle(float angle)
	{
		// A new JVector on each call.
		return fromAngle(angle, new JVector());
	}

	/**
	 * Sets target to the unit vector pointing at the angle, in radians.
	 * 
	 * @return target
	 */
	public static JVector fromAngle(float angle, JVector target)
	{
		// z is set to 0 to clear any z left in a reused target.
		return target.set((float) Math.cos(angle), (float) Math.sin(angle), 0);
	}
}

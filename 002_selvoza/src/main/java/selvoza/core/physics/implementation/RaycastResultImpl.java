package selvoza.core.physics.implementation;

import selvoza.core.physics.RaycastResult;

/** The point where a ray stopped, in pixels. */
class RaycastResultImpl implements RaycastResult
{
	/**
	 * Not final: the raycast callback overwrites them with each nearer hit.
	 */
	float x, y;

	RaycastResultImpl(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	@Override
	public float getX()
	{
		return x;
	}

	@Override
	public float getY()
	{
		return y;
	}
}

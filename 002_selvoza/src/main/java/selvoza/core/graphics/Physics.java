/*
 * Static factories for the physics world and shapes: each call builds a new implementation object
 * with its no-argument constructor and returns it as its interface type, so callers never name the
 * implementation classes.
 */
package selvoza.core.graphics;

import selvoza.core.physics.Blob;
import selvoza.core.physics.Box;
import selvoza.core.physics.Circle;
import selvoza.core.physics.Polygon;
import selvoza.core.physics.World;
import selvoza.core.physics.implementation.BlobImpl;
import selvoza.core.physics.implementation.BoxImpl;
import selvoza.core.physics.implementation.CircleImpl;
import selvoza.core.physics.implementation.PolygonImpl;
import selvoza.core.physics.implementation.WorldImpl;

/**
 * Package-private, so only code in selvoza.core.graphics can call these factories.
 */
class Physics
{
	public static World createWorld ()
	{
		return new WorldImpl();
	}
	
	
	public static Polygon createPolygon ()
	{
		return new PolygonImpl();
	}
	
	
	public static Box createBox ()
	{
		return new BoxImpl();
	}
	
	
	public static Circle createCircle ()
	{
		return new CircleImpl();
	}
	
	
	public static Blob createBlob ()
	{
		return new BlobImpl();
	}
}

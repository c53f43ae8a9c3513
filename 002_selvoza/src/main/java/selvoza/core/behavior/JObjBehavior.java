package selvoza.core.behavior;

import selvoza.core.graphics.JObj;

/**
 * Serves as its own lifecycle, so subclasses override only the callbacks they need.
 */
public class JObjBehavior extends Behavior<JObj, JObjLifeCycle> implements JObjLifeCycle
{
	public JObjBehavior()
	{
		super();
		// Must run before the behavior is added to an entity, because the owner is still null.
		setLifeCycle(this);
	}
	
	public final JObj getObj()
	{
		// Null until the behavior is added to an object.
		return getOwner();
	}

    /**
     * Use setup() instead.
     * @see setup()
     */
    public void loading() { }
	
	/** This method is called whenever the JObjBehavior is added to a JObj. */
	public void setup() { }
	
	/** This method is called once per "logical" frame of the game. */
	public void stepScript() { }
	
	/** This method is called once per "logical" frame of the game. */
	public void frameScript() { }
	
	/**
	 * Empty default, meant for work after frameScript in the same frame.
	 */
	public void postFrameScript() { }

	/**
	 * Empty default, meant for work after stepScript in the same frame.
	 */
	public void postStepScript() { }
	
	/** Use frameScript() or stepScript() instead. */
	public void before() { }
	
	/** Use postFrameScript() and postStepScript() instead. */
	public void after() { }
	
	/** This method is called once per "graphic" frame of the game and before the graphics event */
	public void graphics() { }
	
	/** This method is called once per "graphic" frame of the game and after the graphics event */
	public void aboveGraphics() { }
	
	/**
	 * Empty default; the name suggests it is called every frame.
	 */
	public void always() { }
	
	/**
	 * This method is called when the object is added to the room (once every room start or restart).<br>
     * NOTE: For best practice, use setup() method instead.
	 * 
	 * @see setup()
	 */
	public void onAdd() { }
	
	/** This method is called when the object is removed from the room. */
	public void onRemove() { }
	
	/** This method is called when the owner object is clicked (like a mouse pressed). */
	public void click() { }
	
	/** This method is called for a single step when the owner object is clicked. */
	public void onClick() { }
	
	/** This method is called when the owner object is no longer clicked. */
	public void noClick() { }
	
	/** This method is called for a single step when the owner object is no longer clicked. */
	public void endClick() { }
	
	/**
	 * Empty default; override to respond to a click action.
	 */
	public void clickAction() { }
	
	/**
	 * Empty default; override to react when the mouse button goes down.
	 */
	public void mousePressed() { }
	
	/**
	 * Empty default; override to react when the mouse button is released.
	 */
	public void mouseReleased() { }
	
	/** This method is called to recycle the object. */
	public void recycle() { }
}

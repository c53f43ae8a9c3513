/*
 * Base class for room behaviors: the constructor registers the object as its own lifecycle, so
 * adding it to a room wires in empty hooks. Subclasses override just the ones they need and reach
 * the room through getRoom.
 */
package selvoza.core.behavior;

import selvoza.core.graphics.JRoom;

public class JRoomBehavior extends Behavior<JRoom, JRoomLifeCycle> implements JRoomLifeCycle
{
	public JRoomBehavior()
	{
		super();
		// Must happen here, before any owner is set, because Behavior refuses setLifeCycle
		// afterwards.
		setLifeCycle(this);
	}
	
	public final JRoom getRoom()
	{
		return getOwner();
	}
	
	/**
     * @deprecated use setup()
     * @see setup()
     */
	@Deprecated
    public void loading() { }
	
	public void loadingGraphics() { }
	
	public void setup() { }
	
	public void stepScript() { }
	
	public void frameScript() { }
	
	public void postFrameScript() { }

	public void postStepScript() { }
	
	/** Use frameScript() or stepScript() instead. */
	public void before() { }
	
	/** Use postFrameScript() and postStepScript() instead. */
	public void after() { }
	
	public void graphics() { }
	
	public void aboveGraphics() { }
	
	public void click() { }
	
	public void mousePressed() { }
	
	public void onClick() { }
	
	public void noClick() { }
	
	public void endClick() { }
	
	public void mouseReleased() { }
	
	public void drag() { }
	
	public void clickAction() { }
	
	public void onDisplayBegin() { }
	
	public void onDisplayEnd() { }
}

/*
 * Timed event that asks its object for the room on each call, so it follows the object between
 * rooms.
 */
package selvoza.core.graphics;

class JObjTimedEvent extends JRoomTimedEvent {
    private JObj obj;

    public JObjTimedEvent(JObj obj, float seconds, Runnable runnable) {
	super(obj.getRoom(), seconds, runnable);
	this.obj = obj;
    }

    @Override
    public JRoom getRoom() {
	return obj.getRoom();
    }

}

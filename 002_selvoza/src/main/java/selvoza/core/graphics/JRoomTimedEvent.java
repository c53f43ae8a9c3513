/*
 * Loop task that runs its runnable once, after a room timer of the given seconds stops, and then
 * reports itself expired.
 */
package selvoza.core.graphics;

import selvoza.core.async.LoopTask;
import selvoza.core.time.JRoomTimer;

class JRoomTimedEvent implements LoopTask {
    private JRoomTimer timer;
    private Runnable runnable;
    private boolean fired;
    private JRoom room;

    public JRoomTimedEvent(JRoom room, float seconds, Runnable runnable) {
        this.timer = new JRoomTimer(room);
        this.room = room;
        this.timer.start(seconds);
        this.runnable = runnable;
    }

    public JRoom getRoom() {
        return room;
    }

    @Override
    public void execute() {
        // The timer is bound to getRoom() on every tick because subclasses may return a different
        // room each time.
        timer.setRoom(getRoom());

        // The fired flag stops a second run, and a null runnable still lets the task expire.
        if (!fired && !timer.isOn()) {
            if (runnable != null)
                runnable.run();
            fired = true;
        }
    }

    @Override
    public boolean expired() {
        return fired;
    }

}

/*
 * Collects callbacks with a delay before each one. On execute, it schedules every callback on the
 * given room at the running sum of the delays so far.
 */
package selvoza.core.time;

import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;

import java.util.ArrayList;

public class JTimeline {
	private ArrayList<Event> events = new ArrayList<Event>();
	
	public final JTimeline clear() {
		events.clear();
		return this;
	}
	
	public final JTimeline addEvent(float deltaTime, Runnable function) {
		events.add(new Event(deltaTime, function));
		return this;
	}
	
	/**
	 * Example: delays 1, 0.5 and 2 schedule at 1, 1.5 and 3.5 seconds. The list is not cleared
	 * here, so a later execute schedules the same events again.
	 */
	public final JTimeline execute(JRoom room) {
		if(room == null)
			Selvoza.exception("null room was used as a parameter");
		
		float totalTime = 0;
		for(Event event : events) {
			totalTime += event.deltaTime;
			room.runLater(totalTime, event.function);
		}
		
		return this;
	}
	
	private static class Event {
		private float deltaTime;
		private Runnable function;
		
		private Event(float deltaTime, Runnable function) {
			this.deltaTime = deltaTime;
			this.function = function;
		}
	}
}

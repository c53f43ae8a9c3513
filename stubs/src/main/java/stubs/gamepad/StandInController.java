/*
 * Stand-in gamepad device (tests and runs here only, never part of the game): one JInput
 * controller of StandInEnvironment whose component changes come from the lines the person
 * running the program gives. See StandInEnvironment for the line format.
 */
package stubs.gamepad;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

class StandInController extends AbstractController {

	private final Type type;

	/**
	 * Changes waiting for the next poll, in the order they were given.
	 */
	private final ConcurrentLinkedQueue<Change> changes = new ConcurrentLinkedQueue<>();

	/**
	 * Components that already changed in the current poll.
	 */
	private final Set<Component> changed = new HashSet<>();

	StandInController(String name, Type type, Component.Identifier[] identifiers) {
		super(name, components(identifiers), new Controller[0], new Rumbler[0]);
		this.type = type;
	}

	private static Component[] components(Component.Identifier[] identifiers) {
		Component[] components = new Component[identifiers.length];
		for (int i = 0; i < identifiers.length; i++)
			components[i] = new StandInComponent(identifiers[i]);
		return components;
	}

	@Override
	public Type getType() {
		return type;
	}

	/**
	 * Queues a new value for the component of that identifier name; false if there is none.
	 */
	boolean change(String name, float value) {
		for (Component component : getComponents()) {
			if (component.getIdentifier().getName().equals(name)) {
				changes.add(new Change((StandInComponent) component, value));
				return true;
			}
		}
		return false;
	}

	String componentNames() {
		List<String> names = new ArrayList<>();
		for (Component component : getComponents())
			names.add(component.getIdentifier().getName());
		return names.toString();
	}

	@Override
	protected void pollDevice() {
		changed.clear();
	}

	/**
	 * A poll takes the waiting changes in order, but at most one per component: a press and
	 * its release given together reach the game one poll apart, as a hand would make them.
	 */
	@Override
	protected boolean getNextDeviceEvent(Event event) {
		Change next = changes.peek();
		if (next == null || !changed.add(next.component)) return false;
		changes.poll();
		next.component.value = next.value;
		// The event is stamped when a poll takes the change, not when its line was read, so time
		// spent waiting in the queue does not show in the timestamps.
		event.set(next.component, next.value, System.nanoTime());
		return true;
	}

	private static final class Change {
		final StandInComponent component;
		final float value;

		Change(StandInComponent component, float value) {
			this.component = component;
			this.value = value;
		}
	}

	private static final class StandInComponent extends AbstractComponent {
		private float value;

		StandInComponent(Component.Identifier identifier) {
			super(identifier.getName(), identifier);
		}

		@Override
		protected float poll() {
			return value;
		}

		@Override
		public boolean isRelative() {
			return false;
		}
	}
}

/*
 * Turns Processing mouse and key callbacks into ControllerEvents for the controller manager. The
 * inner ProcessingMethods object is registered with the sketch as the keyEvent and mouseEvent
 * listener. Its callbacks append events to a queue, and fillEventQueue later passes every queued
 * event to the parent controller and empties the queue. The queue is static, so all instances
 * share one buffer. A parent must already have been set through Selvoza.start when the plugin is
 * constructed.
 */
package selvoza.core.input;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.graphics.Selvoza;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

@SelvozaInternalMember
class DefaultControllerPlugin extends JControllerPlugin {
	
	private static boolean initialized = false;

	private static ArrayList<ControllerEvent> queuedEvents = new ArrayList<>();

	public DefaultControllerPlugin() {
		if (!initialized) {
			initialize();
		}
	}

	private void initialize() {
		// Try find the parent, if this fails, Selvoza.start(this) doesn't have been done
		PApplet parent = Selvoza.getParent();
		if (parent == null) {
			Selvoza.exception("A null parent was detected, try to write Selvoza.start(this) in your setup() method");
		}
		// Register the mouse and key event methods
		registerMethods();
	}

	/* Event Functions */

	private void registerMethods() {
		Selvoza.getParent().registerMethod("keyEvent", processingMethods);
		Selvoza.getParent().registerMethod("mouseEvent", processingMethods);
	}

	private void unregisterMethods() {
		Selvoza.getParent().unregisterMethod("keyEvent", processingMethods);
		Selvoza.getParent().unregisterMethod("mouseEvent", processingMethods);
	}

	// Any new controllers to add.
	@Override
	public void findNewControllers() {
		// No new controllers to add.
	}

	@Override
	public final void fillEventQueue() {
		// Add all the events that have happened since the last frame to the controller manager
		for (ControllerEvent event : queuedEvents) {
			this.getParentController().addEvent(event);
		}
		// Clearing after delivery means each queued event reaches the controller once.
		queuedEvents.clear();
	}

	/**
	 * Field initializers run before the constructor body, so this object already exists when
	 * initialize registers it.
	 */
	private ProcessingMethods processingMethods = new ProcessingMethods();

	public class ProcessingMethods {
		
		@SelvozaInternalMember
		public void mouseEvent(MouseEvent event) {
			// A press or release becomes value 1 or 0 on the button's identifier. A move queues
			// two events whose values are the pointer's x and y. Any other action is dropped. A
			// button other than left, right or center leaves the identifier empty.
			boolean validEvent = false;
			boolean moved = false;
			int button = event.getButton();
			float x = event.getX();
			float y = event.getY();
			float value = 0;

			String inputIdentifier = "";
			switch (button) {
			case PConstants.LEFT:
				inputIdentifier = Inputs.MOUSE_LEFT.getIdentifier();
				break;
			case PConstants.RIGHT:
				inputIdentifier = Inputs.MOUSE_RIGHT.getIdentifier();
				break;
			case PConstants.CENTER:
				inputIdentifier = Inputs.MOUSE_CENTER.getIdentifier();
				break;
			}

			switch (event.getAction()) {
			case MouseEvent.PRESS:
				validEvent = true;
				value = 1;
				break;
			case MouseEvent.RELEASE:
				validEvent = true;
				value = 0;
				break;
			case MouseEvent.MOVE:
				validEvent = true;
				moved = true;
				break;
			}
			if (validEvent) {
				if (moved) {
					queuedEvents
							.add(new ControllerEvent("Mouse", ControllerType.MOUSE, Inputs.MOUSE_X.getIdentifier(), x));
					queuedEvents
							.add(new ControllerEvent("Mouse", ControllerType.MOUSE, Inputs.MOUSE_Y.getIdentifier(), y));
				} else {
					queuedEvents
							.add(new ControllerEvent("Mouse", ControllerType.MOUSE, inputIdentifier, value));
				}
			}
		}

		@SelvozaInternalMember
		public void keyEvent(KeyEvent event) {
			boolean validEvent = false;
			// The character of the key.
			char key = event.getKey();
			// The key code of the key.
			int keyCode = event.getKeyCode();

			float value = 0;
			String inputIdentifier = null;

			// Turn special characters into coded keys
			if (key == '\n') {
				key = (char) PConstants.CODED;
				keyCode = PConstants.RETURN;
			}
			if (key == '\b') {
				key = (char) PConstants.CODED;
				keyCode = PConstants.BACKSPACE;
			}
			if (key == '\t') {
				key = (char) PConstants.CODED;
				keyCode = PConstants.TAB;
			}
			if (key == '\u007F') {
				key = (char) PConstants.CODED;
				keyCode = PConstants.DELETE;
			}
			if (key == '\u001B') {
				key = (char) PConstants.CODED;
				keyCode = PConstants.ESC;
			}

			if (key != PConstants.CODED) {
				// A zero character yields no identifier, so that event is never queued.
				if (key != 0) {
					// The character itself becomes the identifier, for example "a".
					// Input.getIdentifier upper-cases both the event's and the bound input's
					// identifier, so "a" and "A" match the same binding.
					inputIdentifier = Character.toString(key);
				}
			} else {
				// Coded keys not listed here leave the identifier null, and the event is dropped.
				switch (keyCode) {
				// Special Characters.
				case PConstants.RETURN:
					inputIdentifier = Inputs.KEY_RETURN.getIdentifier();
					break;
				case PConstants.BACKSPACE:
					inputIdentifier = Inputs.KEY_BACKSPACE.getIdentifier();
					break;
				case PConstants.TAB:
					inputIdentifier = Inputs.KEY_TAB.getIdentifier();
					break;
				case PConstants.DELETE:
					inputIdentifier = Inputs.KEY_DELETE.getIdentifier();
					break;
				case PConstants.ESC:
					inputIdentifier = Inputs.KEY_ESCAPE.getIdentifier();
					break;
				// Modifiers.
				case PConstants.ALT:
					inputIdentifier = Inputs.KEY_ALT.getIdentifier();
					break;
				case PConstants.CONTROL:
					inputIdentifier = Inputs.KEY_CONTROL.getIdentifier();
					break;
				case PConstants.SHIFT:
					inputIdentifier = Inputs.KEY_SHIFT.getIdentifier();
					break;
				// Arrow keys.
				case PConstants.UP:
					inputIdentifier = Inputs.KEY_UP.getIdentifier();
					break;
				case PConstants.DOWN:
					inputIdentifier = Inputs.KEY_DOWN.getIdentifier();
					break;
				case PConstants.LEFT:
					inputIdentifier = Inputs.KEY_LEFT.getIdentifier();
					break;
				case PConstants.RIGHT:
					inputIdentifier = Inputs.KEY_RIGHT.getIdentifier();
					break;
				}
			}

			// Only press (value 1) and release (value 0) are kept; every other key action is
			// ignored.
			switch (event.getAction()) {
			case KeyEvent.PRESS:
				value = 1;
				validEvent = true;
				break;
			case KeyEvent.RELEASE:
				value = 0;
				validEvent = true;
				break;
			}

			if (validEvent && inputIdentifier != null) {
				queuedEvents
						.add(new ControllerEvent("Keyboard", ControllerType.KEYBOARD, inputIdentifier, value));
			}
		}
	}
}

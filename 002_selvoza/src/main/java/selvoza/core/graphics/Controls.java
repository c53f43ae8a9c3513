/*
 * Keeps the list of input controls and mirrors them into the shared JController singleton, unless
 * the set is paused. Each add method wraps its handler in a Control marked ONCE or LOOP, stores
 * it, and registers it straight away when not paused. pause() unregisters every control but keeps
 * the list, so resume() can register the same objects again. clear() unregisters everything and
 * then empties the list.
 */
package selvoza.core.graphics;

import selvoza.core.input.Control;
import selvoza.core.input.ControlHandler;
import selvoza.core.input.HandlerType;
import selvoza.core.input.Input;
import selvoza.core.input.JController;

import java.util.ArrayList;
import java.util.List;

class Controls {
	

	private final List<Control> controls = new ArrayList<Control>();
	private boolean paused = false;
	
	
	
	

	final void addControl(Input input, ControlHandler handler) {
		Control newControl = new Control(input, handler, HandlerType.ONCE);
		controls.add(newControl);

		// While paused the control is only stored, and resume() registers it later along with the
		// rest.
		if (!paused) addControlToController(newControl);
		
	}
	
	final void addControlLoop(Input input, ControlHandler handler) {
		Control newControl = new Control(input, handler, HandlerType.LOOP);
		controls.add(newControl);

		if (!paused) addControlToController(newControl);
	}
	
	final void addControl(final Input input, final Runnable handler) {
		Control newControl = new Control(input, handler, HandlerType.ONCE);
		controls.add(newControl);

		if (!paused) addControlToController(newControl);
	}
	
	final void addControlLoop(Input input, Runnable handler) {
		Control newControl = new Control(input, handler, HandlerType.LOOP);
		controls.add(newControl);

		if (!paused) addControlToController(newControl);
	}
	
	final int size() {
		return controls.size();
	}
	
	final void clear() {
		// This must run before the list is emptied, since it finds what to unregister by walking
		// the list.
		removeControlsFromController();
		controls.clear();
	}

	final void pause() {
		paused = true;
		JController controller = JController.getInstance();
		
		// The controls stay in the list while paused, because that list is all resume() has to
		// restore from.
		for (Control control : controls) {
			control.pause();
			controller.removeControl(control);
		}
		
	}
	
	final void resume() {
		paused = false;
		JController controller = JController.getInstance();
		
		for (Control control : controls) {
			control.resume();
			
			if (!controller.containsControl(control))
				controller.addControl(control);
		}
	}
	
	final boolean isPaused() {
		return paused;
	}
	

	

	private final void removeControlsFromController() {
		JController controller = JController.getInstance();
		
		if (controller != null) {	
			for (Control control : controls) {
				controller.removeControl(control);
			}
		}
	}
	
	private final static void addControlToController(Control control) {
		JController controller = JController.getInstance();
		
		// The containsControl check means a control that is already registered is not added to the
		// controller a second time.
		if (controller != null && !controller.containsControl(control)) {
			controller.addControl(control);
		}
	}
	
	
}

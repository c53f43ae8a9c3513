/*
 * Forwards Processing callbacks to a target held only through a weak reference, so registration
 * does not keep that target alive. The factory registers an inner ProcessingMethods instance with
 * the PApplet under each requested name, and each callback invokes the same-named method on the
 * target via JCaller, printing any error. pre is always registered because it checks for expiry;
 * once the target is collected, every registration is removed.
 */
package selvoza.util;

import selvoza.compiler.JCaller;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class WeakMethodRegister {

	private WeakReference<Object> ref;
	private PApplet parent;
	private List<String> methods;
	private ProcessingMethods processingMethods;

	/**
	 * registers a fake class (can even be a closure) to receive Processing method calls
	 * 
	 * @param parent
	 * @param obj
	 * @param methods
	 */
	public final static WeakMethodRegister register(PApplet parent, Object obj, String... methods) {
		return new WeakMethodRegister(parent, obj, Arrays.asList(methods));
	}

	private boolean registered = false;
	private boolean hasPre;

	private WeakMethodRegister(PApplet parent, Object obj, List<String> methods) {
		ref = new WeakReference<Object>(obj);
		processingMethods = new ProcessingMethods();
		this.methods = methods;
		this.parent = parent;
		// When the caller lists pre, it is registered through the list; otherwise registerAll adds
		// it separately for the expiry check.
		hasPre = methods.contains("pre");

		registerAll();
	}

	private boolean checkIfExpired() {
		if (ref.get() == null) {
			unregisterAll();
			return true;
		}
		return false;
	}

	/**
	 * unregister the fake class(and only that) from PApplet
	 */
	public final void unregisterAll() {

		// Makes repeated calls harmless, such as an explicit unregister followed by the expiry
		// check in pre.
		if (!registered)
			return;

		if (!hasPre)
			parent.unregisterMethod("pre", processingMethods);

		for(String method : methods)
			parent.unregisterMethod(method, processingMethods);

		registered = false;
	}

	/**
	 * register the fake class(and only that) to PApplet
	 */
	private final void registerAll() {

		if (registered)
			return;

		if (!hasPre)
			parent.registerMethod("pre", processingMethods);

		for(String method : methods) 
			parent.registerMethod(method, processingMethods);

		registered = true;
	}

	private void execute(String method, Object ...params) {

		try {
			Object obj = ref.get();
			// Read again because the target can be collected after the check in pre.
			if (obj != null) {
				JCaller.call(obj, method, params);
			}
		} catch (Throwable err) {
			err.printStackTrace();
		}

	}

	public class ProcessingMethods {

		public void pre() {
			if(checkIfExpired())
				return;
			// Forwarded only when requested, though pre itself runs every frame.
			if(hasPre)
				execute("pre");
		}

		public void post() {
			execute("post");
		}
		
		public void dispose() {
			execute("dispose");
		}

		public void draw() {
			execute("draw");
		}
		
		public void keyEvent(KeyEvent event) {
			execute("keyEvent", event);
		}

		public void mouseEvent(MouseEvent event) {
			execute("mouseEvent", event);
		}
		
		public void pause() {
			execute("pause");
		}
		
		public void resume() {
			execute("resume");
		}

	}


}

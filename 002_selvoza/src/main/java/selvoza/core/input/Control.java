/*
 * Binds an Input to a handler and decides, on each handle call, whether and with which values the
 * handler runs. LOOP handlers get the input's current value on every unlocked call. ONCE handlers
 * run only for values that just changed, once per distinct value for an OR input. After any
 * unlocked call the control locks itself and stays silent until unlock is called. Pausing returns
 * early and leaves the lock unchanged.
 */
package selvoza.core.input;

import selvoza.annotation.SelvozaInternalMember;

@SelvozaInternalMember
public class Control {

	private ControlHandler handler;
	private HandlerType handlerType;
	private boolean locked;

	private Input input;

	private static ControlHandler handlerFromRunnable(Input input, Runnable handler) {
		return (value) -> {
			// A Runnable fires only when the value equals the mapper applied to 1; with the
			// default identity mapper, that means exactly 1.
			if (value == input.getValueMapper().map(1)) {
				handler.run();
			}
		};
	}

	public Control(Input input, ControlHandler handler, HandlerType handlerType) {
		this.input = input;
		this.handler = handler;
		this.handlerType = handlerType;
	}

	public Control(Input input, Runnable handler, HandlerType handlerType) {
		this(input, handlerFromRunnable(input, handler), handlerType);
	}

	public void handle() {
		final float inputValue = input.getValue();
		// paused (temporarily disabled)
		if (isPaused()) {
			return;
		}

		if (!locked) {
			if (handlerType == HandlerType.LOOP) {
				handler.handle(inputValue);
			} else {
				if (input.getSubinputType() == Input.SubinputType.OR) {
					for (Float value : input.getJustChangedValues()) {
						handler.handle(value);
					}
				} else {
					// justChanged
					if (input.justChanged()) {
						handler.handle(input.getValue());
					}
				}
			}
			this.lock();
		}

	}

	/**
	 * Block this control.
	 */
	public void lock() {
		locked = true;
	}

	public void unlock() {
		locked = false;
	}

	public HandlerType getHandlerType() {
		return handlerType;
	}

	private boolean paused = false;

	/**
	 * Tells the controller to stop listening (temporarily disable) this event.
	 */
	public final void pause() {
		paused = true;
	}
	
	/**
	 * Tells the controller to start listening again this event. Does
	 * nothing if the controller isn't pause()d.
	 */
	public final void resume() {
		paused = false;
	}

	public final boolean isPaused() {
		return paused;
	}
}

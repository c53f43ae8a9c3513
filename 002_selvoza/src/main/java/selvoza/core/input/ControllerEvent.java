package selvoza.core.input;

import selvoza.annotation.SelvozaInternalMember;

/**
 * An event that occurs when the controller get a change of state
 *
 */
@SelvozaInternalMember
public class ControllerEvent {

	private String controllerName;
	private float value;

	private Input input;

	/**
	 * Create a new controller event
	 * @param controllerName the local name of the controller
	 * @param controllerType the type of controller of this controller
	 * @param inputIdentifier the component identifier
	 * @param value the value it changed to
	 */
	public ControllerEvent(String controllerName, ControllerType controllerType, String inputIdentifier, float value) {
		this.value = value;
		this.controllerName = controllerName;
		this.input = new Input(controllerType, inputIdentifier);
	}

	public ControllerType getControllerType() {
		return input.getControllerType();
	}

	public String getInputIdentifier() {
		return input.getIdentifier();
	}

	public final Input getInput() {
		return input;
	}

	/**
	 * @return the value it changed to
	 */
	public float getValue() {
		return value;
	}

	/**
	 * @return the local name of this controller
	 */
	public String getControllerName() {
		return controllerName;
	}

	/**
	 * Does this event correspond to the given Input or one of its subinputs
	 * 
	 * @param input
	 * @return
	 */
	public boolean hasInput(Input input) {
		// "ANY" as the identifier matches every identifier of the same controller type.
		boolean result = getControllerType() == input.getControllerType()
				&& (getInputIdentifier().equals(input.getIdentifier()) || input.getIdentifier().equals("ANY"));

		// Recurses into the subinputs, so the event matches if any leaf in the tree matches.
		for (Input subInput : input.getSubinputs()) {
			result |= hasInput(subInput);
		}

		return result;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer("'" + getControllerName() + "'");
		buffer.append(" (" + getControllerType() + ")").append("  component : '" + getInputIdentifier() + "'")
				.append(" changed to ");
		buffer.append(getValue());
		return buffer.toString();
	}
}

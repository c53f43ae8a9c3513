/*
 * Defines named Input constants for keyboard keys, mouse buttons and mouse axes, each made by a
 * factory that pairs a ControllerType with a string identifier. X_AXIS and Y_AXIS merge keyboard
 * keys and, when the gamepad plugin class can be loaded, stick and D-pad sources through Input.or
 * into one signed axis. When the plugin class is absent, null is passed in place of each gamepad
 * source.
 */
package selvoza.core.input;

import selvoza.gamepad.StickInputs;
import selvoza.gamepad.XBoxInputs;

public interface Inputs {
	
	/**
	 * The same identifier is used by both KEY_ANY and MOUSE_ANY, so only the controller type tells
	 * them apart.
	 */
	static final String ANY_IDENTIFIER = "ANY";
	
	/**
	 * The four factories differ only in the ControllerType they attach to the identifier.
	 */
	static Input getKey(String keyInput) {
		return new Input(ControllerType.KEYBOARD, keyInput);
	}
	
	static Input getMouse(String mouseInput) {
		return new Input(ControllerType.MOUSE, mouseInput);
	}
	
	static Input getGamepad(String input) {
		return new Input(ControllerType.GAMEPAD, input);
	}
	
	static Input getStick(String input) {
		return new Input(ControllerType.STICK, input);
	}

	Input KEY_ANY = getKey(ANY_IDENTIFIER);
	
	Input KEY_A = getKey("A");
	Input KEY_B = getKey("B");
	Input KEY_C = getKey("C");
	Input KEY_D = getKey("D");
	Input KEY_E = getKey("E");
	Input KEY_F = getKey("F");
	Input KEY_G = getKey("G");
	Input KEY_H = getKey("H");
	Input KEY_I = getKey("I");
	Input KEY_J = getKey("J");
	Input KEY_K = getKey("K");
	Input KEY_L = getKey("L");
	Input KEY_M = getKey("M");
	Input KEY_N = getKey("N");
	Input KEY_O = getKey("O");
	Input KEY_P = getKey("P");
	Input KEY_Q = getKey("Q");
	Input KEY_R = getKey("R");
	Input KEY_S = getKey("S");
	Input KEY_T = getKey("T");
	Input KEY_U = getKey("U");
	Input KEY_V = getKey("V");
	Input KEY_W = getKey("W");
	Input KEY_X = getKey("X");
	Input KEY_Y = getKey("Y");
	Input KEY_Z = getKey("Z");
	
	Input KEY_0 = getKey("0");
	Input KEY_1 = getKey("1");
	Input KEY_2 = getKey("2");
	Input KEY_3 = getKey("3");
	Input KEY_4 = getKey("4");
	Input KEY_5 = getKey("5");
	Input KEY_6 = getKey("6");
	Input KEY_7 = getKey("7");
	Input KEY_8 = getKey("8");
	Input KEY_9 = getKey("9");
	
	/**
	 * The space key is identified by a literal space character, not by a name like the other
	 * special keys.
	 */
	Input KEY_SPACE = getKey(" ");
	Input KEY_RETURN = getKey("RETURN");
	Input KEY_TAB = getKey("TAB");
	Input KEY_ESCAPE = getKey("ESCAPE");
	Input KEY_BACKSPACE = getKey("BACKSPACE");
	Input KEY_DELETE = getKey("DELETE");
	
	/**
	 * These modifiers name only the left-hand keys.
	 */
	Input KEY_SHIFT = getKey("LEFT SHIFT");
	Input KEY_CONTROL = getKey("LEFT CONTROL");
	Input KEY_ALT = getKey("LEFT ALT");
	
	Input KEY_UP = getKey("UP");
	Input KEY_DOWN = getKey("DOWN");
	Input KEY_LEFT = getKey("LEFT");
	Input KEY_RIGHT = getKey("RIGHT");
	
	Input MOUSE_RIGHT = getMouse("RIGHT");
	Input MOUSE_LEFT = getMouse("LEFT");
	Input MOUSE_CENTER = getMouse("MIDDLE");
	Input MOUSE_ANY = getMouse(ANY_IDENTIFIER);
	/**
	 * The mouse axes share the MOUSE controller type with the buttons and differ only by
	 * identifier.
	 */
	Input MOUSE_X = getMouse("X");
	Input MOUSE_Y = getMouse("Y");
	
	// Gamepad inputs are only included when the gamepad plugin is present
	Input X_AXIS = Input.or(
		JController.gamepadPluginExists() ? 
			new Input(XBoxInputs.LEFT_STICK_X, v -> Math.abs(v) >= 0.2f ? v : 0.0f)
			: null,
		JController.gamepadPluginExists() ? 
			new Input(XBoxInputs.D_PAD, v -> v == 0.5f ? 1.0f : 0.0f)
			: null, 
		new Input(getKey("A"), v -> -v), new Input(getKey("LEFT"), v -> -v), 
		JController.gamepadPluginExists() ? 
			new Input(XBoxInputs.D_PAD, v -> v == 1.0f ? -1.0f : 0.0f)
			: null, 
		getKey("D"), getKey("RIGHT"), 
		JController.gamepadPluginExists() ? 
			StickInputs.STICK_X
			: null);
	
	/**
	 * Like X_AXIS, this keeps the stick value only when its magnitude is at least 0.2, so 0.15
	 * becomes 0.0 while -0.3 passes unchanged. A D-pad value of 0.75 maps to 1.0 and 0.25 maps to
	 * -1.0, and any other D-pad value gives 0.0. S and DOWN keep their sign, while W and UP are
	 * negated, so the two key groups push the axis in opposite directions.
	 */
	Input Y_AXIS = Input.or(
		JController.gamepadPluginExists() ? 
			new Input(XBoxInputs.LEFT_STICK_Y, v -> Math.abs(v) >= 0.2f ? v : 0.0f)
			: null,
		JController.gamepadPluginExists() ? 
			new Input(XBoxInputs.D_PAD, v -> v == 0.75f ? 1.0f : 0.0f)
			: null,
		getKey("S"), getKey("DOWN"), 
		JController.gamepadPluginExists() ? 
			new Input(XBoxInputs.D_PAD, v -> v == 0.25f ? -1.0f : 0.0f)
			: null,
		new Input(getKey("W"), v -> -v), new Input(getKey("UP"), v -> -v),
		JController.gamepadPluginExists() ? 
			StickInputs.STICK_Y
			: null);
}

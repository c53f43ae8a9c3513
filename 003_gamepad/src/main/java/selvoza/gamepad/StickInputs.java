/*
 * Declares the Input constants for a joystick reported as ControllerType.STICK: two axes with a
 * 0.2 dead zone, eight buttons named "0" to "7", and four on/off directions derived from the axes.
 */
package selvoza.gamepad;

import selvoza.core.input.ControllerType;
import selvoza.core.input.Input;

public interface StickInputs {
    /** Built here, not by Inputs, whose X_AXIS and Y_AXIS read this interface's constants. */
    Input ANY = new Input(ControllerType.STICK, "Any");
    /**
     * A reading whose magnitude is under 0.2 becomes 0, so 0.15 gives 0 while -0.3 passes through
     * as -0.3; STICK_Y below uses the same rule.
     */
    Input STICK_X = new Input(ControllerType.STICK, "x", value -> Math.abs(value) >= 0.2f ? value : 0f);
    Input STICK_Y = new Input(ControllerType.STICK, "y", value -> Math.abs(value) >= 0.2f ? value : 0f);
    Input BUTTON_0 = new Input(ControllerType.STICK, "0");
    Input BUTTON_1 = new Input(ControllerType.STICK, "1");
    Input BUTTON_2 = new Input(ControllerType.STICK, "2");
    Input BUTTON_3 = new Input(ControllerType.STICK, "3");
    Input BUTTON_4 = new Input(ControllerType.STICK, "4");
    Input BUTTON_5 = new Input(ControllerType.STICK, "5");
    Input BUTTON_6 = new Input(ControllerType.STICK, "6");
    Input BUTTON_7 = new Input(ControllerType.STICK, "7");
    /**
     * Each direction is 1 or 0 with a strict threshold: x at 0.5 gives RIGHT 1, x at exactly 0.2
     * gives 0, and LEFT and DOWN need a value below -0.2.
     */
    Input RIGHT = new Input(STICK_X, value -> value > 0.2 ? 1 : 0);
    Input LEFT = new Input(STICK_X, value -> value < -0.2 ? 1 : 0);
    Input UP = new Input(STICK_Y, value -> value > 0.2 ? 1 : 0);
    Input DOWN = new Input(STICK_Y, value -> value < -0.2 ? 1 : 0);
}

/*
 * Defines the Xbox gamepad inputs for platforms other than Linux, keyed by the ids in
 * XBoxGamepadIds, such as "0" for A and "x" for the left stick's x axis.
 */
package selvoza.gamepad;

import selvoza.core.input.ControllerType;
import selvoza.core.input.Input;

interface XBoxInputsDefault {
    Input A = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.A);
    Input B = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.B);
    Input X = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.X);
    Input Y = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.Y);
    Input LEFT_STICK_X = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.L_X_AXIS);
    Input LEFT_STICK_Y = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.L_Y_AXIS);
    Input RIGHT_STICK_X = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.R_X_AXIS);
    Input RIGHT_STICK_Y = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.R_Y_AXIS);
    Input LB = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.LB);
    Input RB = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.RB);
    // Both triggers share the z axis, with opposite signs
    Input LT = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.Z_AXIS, value -> 1 * value);
    /**
     * Worked example: a z reading of -0.8 gives RT 0.8 and LT -0.8, while a reading of 0.6 gives
     * LT 0.6 and RT -0.6.
     */
    Input RT = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.Z_AXIS, value -> -1 * value);
    Input D_PAD = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.D_PAD);
    /**
     * Directions are picked by exact equality on the pov value: 0.25 gives UP 1, 0.5 RIGHT, 0.75
     * DOWN and 1.0 LEFT, and any other value, such as 0.125, leaves all four at 0.
     */
    Input UP = new Input(D_PAD, value -> value == .25 ? 1 : 0);
    Input RIGHT = new Input(D_PAD, value -> value == .5 ? 1 : 0);
    Input DOWN = new Input(D_PAD, value -> value == .75 ? 1 : 0);
    Input LEFT = new Input(D_PAD, value -> value == 1 ? 1 : 0);
    /**
     * START and BACK use the numbered ids "7" and "6", where the Linux table uses the names
     * "Start" and "Select".
     */
    Input START = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.START);
    Input BACK = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.BACK);
    Input LEFT_STICK_BUTTON = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.LEFT_STICK_BUTTON);
    Input RIGHT_STICK_BUTTON = new Input(ControllerType.GAMEPAD, XBoxGamepadIds.RIGHT_STICK_BUTTON);
}

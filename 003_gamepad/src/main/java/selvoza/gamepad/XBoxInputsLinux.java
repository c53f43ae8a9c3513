/*
 * Defines the Xbox gamepad inputs used when OSUtils.isLinux() is true, keyed by the names in
 * XBoxGamepadIdsLinux, such as "A" and "Left Thumb", in place of numbered ids.
 */
package selvoza.gamepad;

import selvoza.core.input.ControllerType;
import selvoza.core.input.Input;

interface XBoxInputsLinux {
    Input A = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.A);
    Input B = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.B);
    Input X = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.X);
    Input Y = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.Y);
    Input LEFT_STICK_X = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.L_X_AXIS);
    Input LEFT_STICK_Y = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.L_Y_AXIS);
    Input RIGHT_STICK_X = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.R_X_AXIS);
    Input RIGHT_STICK_Y = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.R_Y_AXIS);
    /**
     * LB and RB use "Left Thumb" and "Right Thumb", while the stick presses use "Left Thumb 3" and
     * "Right Thumb 3", so these four ids differ only by a suffix.
     */
    Input LB = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.LB);
    Input RB = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.RB);
    /**
     * Each trigger has its own axis here, z for LT and rz for RT, and its value passes through
     * unchanged, so unlike in the default table RT is not negated.
     */
    Input LT = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.Z_AXIS, value -> value);
    Input RT = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.R_Z_AXIS, value -> value);
    Input D_PAD = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.D_PAD);
    // D-pad states: 0.25 - UP; 0.5 - RIGHT; 0.75 - DOWN; 1.0 - LEFT
    Input UP = new Input(D_PAD, value -> value == .25 ? 1 : 0);
    /**
     * Because the comparison is exact, a value between these states, for example 0.375, leaves
     * every direction at 0.
     */
    Input RIGHT = new Input(D_PAD, value -> value == .5 ? 1 : 0);
    Input DOWN = new Input(D_PAD, value -> value == .75 ? 1 : 0);
    Input LEFT = new Input(D_PAD, value -> value == 1 ? 1 : 0);
    Input START = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.START);
    Input BACK = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.BACK);
    Input LEFT_STICK_BUTTON = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.LEFT_STICK_BUTTON);
    Input RIGHT_STICK_BUTTON = new Input(ControllerType.GAMEPAD, XBoxGamepadIdsLinux.RIGHT_STICK_BUTTON);
}

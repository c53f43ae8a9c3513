/*
 * Exposes the Xbox gamepad inputs that callers use, picking each constant from the Linux or the
 * default table according to OSUtils.isLinux(). Each field holds the same object as the chosen
 * table's field, so A is XBoxInputsLinux.A, keyed by "A", on Linux, and XBoxInputsDefault.A, keyed
 * by "0", elsewhere.
 */
package selvoza.gamepad;

import selvoza.core.input.ControllerType;
import selvoza.core.input.Input;
import selvoza.util.OSUtils;

public interface XBoxInputs {
    /**
     * ANY is the same on every platform. It is built here, not by Inputs, whose constants read
     * these: a call into Inputs would start it while these are still null.
     */
    Input ANY = new Input(ControllerType.GAMEPAD, "Any");
    /**
     * Only the taken branch of the conditional is evaluated, so this interface reads fields from
     * just the selected table.
     */
    Input A = OSUtils.isLinux() ? XBoxInputsLinux.A : XBoxInputsDefault.A;
    Input B = OSUtils.isLinux() ? XBoxInputsLinux.B : XBoxInputsDefault.B;
    Input X = OSUtils.isLinux() ? XBoxInputsLinux.X : XBoxInputsDefault.X;
    Input Y = OSUtils.isLinux() ? XBoxInputsLinux.Y : XBoxInputsDefault.Y;
    Input LEFT_STICK_X = OSUtils.isLinux() ? XBoxInputsLinux.LEFT_STICK_X : XBoxInputsDefault.LEFT_STICK_X;
    Input LEFT_STICK_Y = OSUtils.isLinux() ? XBoxInputsLinux.LEFT_STICK_Y : XBoxInputsDefault.LEFT_STICK_Y;
    Input RIGHT_STICK_X = OSUtils.isLinux() ? XBoxInputsLinux.RIGHT_STICK_X : XBoxInputsDefault.RIGHT_STICK_X;
    Input RIGHT_STICK_Y = OSUtils.isLinux() ? XBoxInputsLinux.RIGHT_STICK_Y : XBoxInputsDefault.RIGHT_STICK_Y;
    Input LB = OSUtils.isLinux() ? XBoxInputsLinux.LB : XBoxInputsDefault.LB;
    Input RB = OSUtils.isLinux() ? XBoxInputsLinux.RB : XBoxInputsDefault.RB;
    /**
     * The triggers differ by table: the default one reads both from the z axis with opposite
     * signs, while the Linux one reads LT from z and RT from rz.
     */
    Input LT = OSUtils.isLinux() ? XBoxInputsLinux.LT : XBoxInputsDefault.LT;
    Input RT = OSUtils.isLinux() ? XBoxInputsLinux.RT : XBoxInputsDefault.RT;
    /**
     * D_PAD carries the raw pov value, and UP, RIGHT, DOWN and LEFT are derived from it as 1 or 0.
     */
    Input D_PAD = OSUtils.isLinux() ? XBoxInputsLinux.D_PAD : XBoxInputsDefault.D_PAD;
    Input UP = OSUtils.isLinux() ? XBoxInputsLinux.UP : XBoxInputsDefault.UP;
    Input RIGHT = OSUtils.isLinux() ? XBoxInputsLinux.RIGHT : XBoxInputsDefault.RIGHT;
    Input DOWN = OSUtils.isLinux() ? XBoxInputsLinux.DOWN : XBoxInputsDefault.DOWN;
    Input LEFT = OSUtils.isLinux() ? XBoxInputsLinux.LEFT : XBoxInputsDefault.LEFT;
    Input START = OSUtils.isLinux() ? XBoxInputsLinux.START : XBoxInputsDefault.START;
    Input BACK = OSUtils.isLinux() ? XBoxInputsLinux.BACK : XBoxInputsDefault.BACK;
    /**
     * Each field asks OSUtils.isLinux() on its own, so all constants come from one table only as
     * long as that call answers the same way every time.
     */
    Input LEFT_STICK_BUTTON = OSUtils.isLinux() ? XBoxInputsLinux.LEFT_STICK_BUTTON :
            XBoxInputsDefault.LEFT_STICK_BUTTON;
    Input RIGHT_STICK_BUTTON = OSUtils.isLinux() ? XBoxInputsLinux.RIGHT_STICK_BUTTON :
            XBoxInputsDefault.RIGHT_STICK_BUTTON;
}

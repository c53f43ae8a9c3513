package selvoza.gamepad;

/**
 * Component identifier names as JInput reports them for a gamepad, used to build
 * XBoxInputsDefault.
 */
interface XBoxGamepadIds {

    // The buttons on your gamepad are most likely different and here is where you can map names to the buttons.
    // This mapping is used on every platform except Linux.
    String A = "0";
    String B = "1";
    String X = "2";
    String Y = "3";
    String L_X_AXIS = "x";
    String L_Y_AXIS = "y";
    String R_X_AXIS = "rx";
    String R_Y_AXIS = "ry";
    String LB = "4";
    String RB = "5";
    String Z_AXIS = "z";
    String D_PAD = "pov";
    String BACK = "6";
    String START = "7";
    String LEFT_STICK_BUTTON = "8";
    String RIGHT_STICK_BUTTON = "9";
}

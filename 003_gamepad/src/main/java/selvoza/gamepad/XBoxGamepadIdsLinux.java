package selvoza.gamepad;

/**
 * Linux reports buttons by name rather than by number, and the triggers come as two axes, z and
 * rz.
 */
interface XBoxGamepadIdsLinux {

    // The buttons on your gamepad are most likely different and here is where you can map names to the buttons.

    // For Linux by default is mapping like that.
    String A = "A";
    String B = "B";
    String X = "X";
    String Y = "Y";
    String L_X_AXIS = "x";
    String L_Y_AXIS = "y";
    String R_X_AXIS = "rx";
    String R_Y_AXIS = "ry";
    String LB = "Left Thumb";
    String RB = "Right Thumb";
    String Z_AXIS = "z";
    String R_Z_AXIS = "rz";
    String D_PAD = "pov";
    String BACK = "Select";
    String START = "Start";
    String LEFT_STICK_BUTTON = "Left Thumb 3";
    String RIGHT_STICK_BUTTON = "Right Thumb 3";
}

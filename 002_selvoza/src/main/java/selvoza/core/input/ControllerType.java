/*
 * Kinds of device an input comes from; input groups use UNKNOWN.
 */
package selvoza.core.input;

public enum ControllerType {
	KEYBOARD,
	MOUSE,
	GAMEPAD,
	STICK,
	VIRTUAL,
	UNKNOWN;
}

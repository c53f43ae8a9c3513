/*
 * Callback that receives an input value whenever a Control fires.
 */
package selvoza.core.input;

public interface ControlHandler {

	void handle(float value);
}

package selvoza.core.input;

/**
 * ONCE handles only fresh changes; LOOP calls the handler with the current value every cycle.
 */
public enum HandlerType {
	ONCE,
	LOOP
}

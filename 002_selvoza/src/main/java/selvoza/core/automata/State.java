/*
 * Pairs one enum value with an optional callback; StateMachine calls reachState when it enters the
 * state, and a null callback is skipped.
 */
package selvoza.core.automata;

import selvoza.core.graphics.Selvoza;

class State <E extends Enum<?>>
{
	private final E value;
	private final Runnable onStateReached;
	
	State(E value, Runnable onStateReached)
	{
		if (value == null)
			Selvoza.exception("A null value for state is forbidden");
		this.value = value;
		this.onStateReached = onStateReached;
	}
	
	E getValue()
	{
		return value;
	}
	
	void reachState()
	{
		if (onStateReached != null)
			onStateReached.run();
	}

}

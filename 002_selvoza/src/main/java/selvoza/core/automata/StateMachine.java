/*
 * Registers enum states with optional callbacks; setState switches to a registered state and fires
 * its callback when the value changes or on the first set, and nextState moves to whatever the
 * transition function returns. getState and checkState need a prior setState, since the current
 * state starts null.
 */
package selvoza.core.automata;

import selvoza.core.graphics.Selvoza;

import java.util.HashMap;

public class StateMachine<E extends Enum<?>>
{
	private HashMap<E, State<E>> stateMap;
	private State<E> currentState;
	
	private StateTransitionFunction<E> transitionFunction;
	
	/**
	 * With this identity default, nextState re-selects the current state and fires no callback.
	 */
	private final StateTransitionFunction<E> DEFAULT_TRANSITION_FUNCTION = (state) -> state;
	
	public StateMachine()
	{
		stateMap = new HashMap<>();
		setTransitionFunction(DEFAULT_TRANSITION_FUNCTION);
	}
	
	public StateMachine(StateTransitionFunction<E> transitionFunction)
	{
		stateMap = new HashMap<>();
		setTransitionFunction(transitionFunction);
	}
	
	public void setTransitionFunction(StateTransitionFunction<E> transitionFunction)
	{
		if (transitionFunction == null)
			Selvoza.exception("A null value for transitionFunction is forbidden");
		this.transitionFunction = transitionFunction;
	}
	
	public E getState()
	{
		return currentState.getValue();
	}
	
	public void setState(E stateValue)
	{
		State<E> result = stateFromValue(stateValue);
		if (result == null)
			Selvoza.exception("The state is not present in the machine, add this state using the addState method before calling setState");
		
		State<E> previousState = currentState;
		
		currentState = stateMap.get(stateValue);
		
		// Example: from A, setState(A) runs nothing and setState(B) runs B's callback; == suffices
		// because each enum constant is unique.
		if ((previousState != null && currentState != null && previousState.getValue() != currentState.getValue()) || (previousState == null && currentState != null))
			currentState.reachState();
	}
	
	public void addState(E stateValue)
	{
		addState(stateValue, null);
	}
	
	public void addState(E stateValue, Runnable onStateReached)
	{
		// Adding a value again replaces its State and callback.
		stateMap.put(stateValue, new State<E>(stateValue, onStateReached));
	}
	
	public boolean checkState(E state)
	{
		return getState() == state;
	}
	
	private State<E> stateFromValue(E value)
	{
		return stateMap.get(value);
	}
	
	public void nextState()
	{
		if (currentState != null)
			setState(transitionFunction.next(getState()));
	}
}

/*
 * Maps the current enum state to the next one for StateMachine.nextState.
 */
package selvoza.core.automata;

public interface StateTransitionFunction <E extends Enum<?>>
{
	E next(E state);
}

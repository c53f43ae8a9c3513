/*
 * Checks that a StateMachine runs a state's callback once per entry, even when that state is set
 * twice, advances by its transition function, and throws a SelvozaException for a state never
 * added.
 */
package selvoza.core.automata;

import static org.junit.Assert.*;

import org.junit.Test;

import selvoza.exception.SelvozaException;

public class StateMachineTest
{
	enum Light
	{
		RED, GREEN, YELLOW
	}

	@Test
	public void statesRunTheirCallbackOnceWhenReachedAndFollowTheTransition()
	{
		StringBuilder reached = new StringBuilder();
		// Cycles by ordinal: YELLOW, ordinal 2, gives (2 + 1) % 3 = 0, which is RED.
		StateMachine<Light> machine = new StateMachine<>(light -> Light.values()[(light.ordinal() + 1) % 3]);
		machine.addState(Light.RED, () -> reached.append("R"));
		machine.addState(Light.GREEN, () -> reached.append("G"));
		machine.addState(Light.YELLOW);
		machine.setState(Light.RED);
		machine.setState(Light.RED);
		machine.nextState();
		assertTrue(machine.checkState(Light.GREEN));
		machine.nextState();
		machine.nextState();
		assertEquals(Light.RED, machine.getState());
		assertEquals("RGR", reached.toString());

		StateMachine<Light> partial = new StateMachine<>();
		partial.addState(Light.RED);
		assertThrows(SelvozaException.class, () -> partial.setState(Light.GREEN));
	}
}

package selvoza.core.variable;

import static org.junit.Assert.*;

import org.junit.Test;

public class JVarTest
{
	@Test
	public void holdsNumbersOfEachKindAndComputesWithThem()
	{
		assertEquals(8, new JVar(5).add(3).getInt());
		assertEquals(2, new JVar(7).div(3).getInt());
		assertEquals(3.5, new JVar(7.0).div(2).getDouble(), 1e-9);
		assertEquals(10, new JVar().limitBetween(1, 10).set(20).getInt());
		assertEquals(Integer.class, new JVar(4).as(Integer.class).get().getClass());
		assertEquals(Double.class, new JVar(4).as(Double.class).get().getClass());
	}

	@Test(expected = ArithmeticException.class)
	public void integerDivisionByZeroThrows()
	{
		new JVar(1).div(0);
	}

	@Test
	public void similarityIgnoresCaseAndTellsWordsApart()
	{
		assertEquals(1.0, new JVar("Hello").similarity("hello"), 1e-9);
		assertTrue(new JVar("secuirty").similarity("security") > 0.9);
		assertTrue(new JVar("door").similarity("toilet") < 0.9);
	}
}

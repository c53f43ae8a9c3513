package selvoza.core.variable;

import static org.junit.Assert.*;

import org.junit.Test;

public class JVarTest
{
	@Test
	public void holdsNumbersOfEachKindAndComputesWithThem()
	{
		assertEquals(8, new JVar(5).add(3).getInt());
		// Integers divide as integers: 7 / 3 gives 2.
		assertEquals(2, new JVar(7).div(3).getInt());
		assertEquals(3.5, new JVar(7.0).div(2).getDouble(), 1e-9);
		// A value set past the limits is clamped: 20 becomes 10.
		assertEquals(10, new JVar().limitBetween(1, 10).set(20).getInt());
		assertEquals(Integer.class, new JVar(4).as(Integer.class).get().getClass());
		assertEquals(Double.class, new JVar(4).as(Double.class).get().getClass());
		// a letter counts as its code
		assertEquals(10 + 'A', new JVar(10).add('A').getInt());
	}

	/** A limit picks by the value being set, and what is removed of it no longer holds. */
	@Test
	public void limitsFollowTheNewValueAndWhatIsRemoved()
	{
		JVar fixed = new JVar(0).limit(3);
		// noLimits drops the fixed limit 3, so the later list limit lets 2 through.
		fixed.noLimits();
		assertEquals(2, fixed.limit(1, 2, 3).set(2).getInt());
		// A limit list may mix numbers and text; setting one of its entries keeps it.
		assertEquals("zebra", new JVar(10).limit(10, 20, "zebra").set("zebra").getString());
		JVar ceiling = new JVar(5).limitBetween(1, 10), floor = new JVar(5).limitBetween(1, 10);
		ceiling.removeMin();
		floor.removeMax();
		// Only the removed bound stops holding: ceiling lost its minimum, floor its maximum.
		assertEquals(-5, ceiling.set(-5).getInt());
		assertEquals(20, floor.set(20).getInt());
		assertEquals(10, new JVar(5).setMin(1).setMax(10).set(20).getInt());
	}

	/** Texts are cut, split, joined and counted by what is written, dots and brackets included. */
	@Test(timeout = 10000)
	public void textsAreCutJoinedAndCountedAsWritten()
	{
		// Sub removes the text as written; the brackets are not a pattern.
		assertEquals("cost ", new JVar("cost [5]").sub("[5]").getString());
		// Dividing by a text removes each occurrence of it.
		assertEquals("a)b)", new JVar("(a)(b)").div("(").getString());
		// The dot is replaced literally, not as a pattern.
		assertEquals("1-5-0", new JVar("1.5.0").replace(".", "-").getString());
		// A negative count leaves the text as it is.
		assertEquals("hello", new JVar("hello").sub(-2).getString());
		// Multiplying by a text puts it between each pair of letters.
		assertEquals("a-b-c-d", new JVar("abcd").mult("-").getString());
		// Merging an empty array gives an empty text, whatever the JVar held.
		assertEquals("", new JVar("x").mergeArray(new JVar[0], ", ").getString());
		assertEquals("hello", new JVar("hello world").delete(5, 11).getString());
		// An empty search counts nothing; the method's timeout turns an endless count into a
		// failure.
		assertEquals(0, new JVar("abc").match(""));
	}

	/** An operation leaves its operand as it is, and match counts the occurrences of a text. */
	@Test
	public void operationsLeaveTheirOperandAsItIs()
	{
		JVar a = new JVar(1), b = new JVar(2), seven = new JVar(7);
		a.add(b);
		a.add(5);
		assertEquals(2, b.getInt());
		// 1 + 2 + 5: a took both sums, while b is left at 2.
		assertEquals(8, a.getInt());
		assertTrue(new JVar(3).less(seven));
		new JVar(1).less(100);
		assertEquals(7, seven.getInt());
		assertEquals(2, new JVar("a1b1").match("1"));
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
		assertEquals(1.0, new JVar("a").similarity("A"), 1e-9);
		// Two swapped letters still score above 0.9.
		assertTrue(new JVar("secuirty").similarity("security") > 0.9);
		assertTrue(new JVar("door").similarity("toilet") < 0.9);
	}
}

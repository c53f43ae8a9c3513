/*
 * Wraps a primitive int as a JValue. The arithmetic methods read the other operand through getInt,
 * so a double operand is truncated first. They use int math, which wraps on overflow.
 */
package selvoza.core.variable;

class JInt extends JValue<Integer> {
	int value;

	public JInt(int value) {
		set(value);
	}

	@Override
	public void set(Integer value) {
		// Unboxing a null argument throws NullPointerException.
		this.value = value;
	}

	@Override
	public Integer get() {
		return value;
	}

	@Override
	public Integer add(JVar obj) {
		return value + obj.getInt();
	}

	@Override
	public Integer sub(JVar obj) {
		return value - obj.getInt();
	}

	@Override
	public Integer mult(JVar obj) {
		return value * obj.getInt();
	}

	@Override
	public Integer div(JVar obj) {
		// Integer division truncates toward zero, so 7 / 2 gives 3, and a zero divisor throws
		// ArithmeticException.
		return value / obj.getInt();
	}

	@Override
	public short getShort() {
		return (short) getInt();
	}

	@Override
	public int getInt() {
		return value;
	}

	@Override
	public float getFloat() {
		return value;
	}

	@Override
	public double getDouble() {
		return value;
	}

	@Override
	public byte getByte() {
		return (byte) value;
	}

	@Override
	public char getChar() {
		return (char) value;
	}

	@Override
	public boolean getBoolean() {
		if (value != 0)
			return true;
		return false;
	}

	@Override
	public long getLong() {
		return value;
	}

	@Override
	public JInt copy() {
		return new JInt(value);
	}
}

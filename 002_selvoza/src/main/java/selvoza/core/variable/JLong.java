/*
 * Wraps a long as a JValue. Arithmetic reads the other operand as a long and overflows silently.
 * Division truncates toward zero and throws ArithmeticException on a zero operand. Narrower
 * getters keep only the low bits, so 4294967297 gives int 1. getBoolean is true for any non-zero
 * value.
 */
package selvoza.core.variable;

class JLong extends JValue<Long> {
	long value;

	public JLong(long value) {
		set(value);
	}

	@Override
	public void set(Long value) {
		this.value = value;
	}

	@Override
	public Long get() {
		return value;
	}

	@Override
	public Long add(JVar obj) {
		return value + obj.getLong();
	}

	@Override
	public Long sub(JVar obj) {
		return value - obj.getLong();
	}

	@Override
	public Long mult(JVar obj) {
		return value * obj.getLong();
	}

	@Override
	public Long div(JVar obj) {
		return value / obj.getLong();
	}

	@Override
	public short getShort() {
		return (short) getInt();
	}

	@Override
	public int getInt() {
		return (int) value;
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
	public JLong copy() {
		return new JLong(value);
	}
}

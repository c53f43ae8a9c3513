/*
 * Wraps a short as a JValue. Arithmetic reads the other operand as a short and casts back, so
 * results wrap: 30000 + 10000 gives -25536. Division truncates and throws ArithmeticException on a
 * zero operand. getBoolean is true for any non-zero value.
 */
package selvoza.core.variable;

class JShort extends JValue<Short> {
	short value;

	public JShort(short value) {
		set(value);
	}

	@Override
	public void set(Short value) {
		this.value = value;
	}

	@Override
	public Short get() {
		return value;
	}

	@Override
	public Short add(JVar obj) {
		return (short) (value + obj.getShort());
	}

	@Override
	public Short sub(JVar obj) {
		return (short) (value - obj.getShort());
	}

	@Override
	public Short mult(JVar obj) {
		return (short) (value * obj.getShort());
	}

	@Override
	public Short div(JVar obj) {
		return (short) (value / obj.getShort());
	}

	@Override
	public short getShort() {
		return value;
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

	/**
	 * Negative values wrap to high codes, so -1 becomes 65535.
	 */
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
	public JShort copy() {
		return new JShort(value);
	}
}

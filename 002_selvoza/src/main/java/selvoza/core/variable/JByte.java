/*
 * Wraps a byte as a JValue. Arithmetic reads the other operand as a byte and casts the result
 * back, so results wrap: 100 + 100 gives -56. Division by a zero operand throws
 * ArithmeticException. getBoolean is true for any non-zero value.
 */
package selvoza.core.variable;

class JByte extends JValue<Byte> {
	byte value;

	public JByte(byte value) {
		set(value);
	}

	@Override
	public void set(Byte value) {
		this.value = value;
	}

	@Override
	public Byte get() {
		return value;
	}

	@Override
	public Byte add(JVar obj) {
		return (byte) (value + obj.getByte());
	}

	@Override
	public Byte sub(JVar obj) {
		return (byte) (value - obj.getByte());
	}

	@Override
	public Byte mult(JVar obj) {
		return (byte) (value * obj.getByte());
	}

	@Override
	public Byte div(JVar obj) {
		return (byte) (value / obj.getByte());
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
		return value;
	}

	/**
	 * Negative bytes sign-extend, so -1 becomes the char with code 65535.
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
	public JByte copy() {
		return new JByte(value);
	}
}

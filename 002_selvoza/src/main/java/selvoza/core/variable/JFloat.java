/*
 * Wraps a float as a JValue. Arithmetic reads the other operand as a float, so dividing by zero
 * gives infinity or NaN instead of throwing. Narrower getters truncate toward zero: 2.9 gives 2
 * and -2.9 gives -2. getBoolean is true for any non-zero value, NaN included.
 */
package selvoza.core.variable;

class JFloat extends JValue<Float> {
	float value;

	public JFloat(float value) {
		set(value);
	}

	@Override
	public void set(Float value) {
		this.value = value;
	}

	@Override
	public Float get() {
		return value;
	}

	@Override
	public Float add(JVar obj) {
		return value + obj.getFloat();
	}

	@Override
	public Float sub(JVar obj) {
		return value - obj.getFloat();
	}

	@Override
	public Float mult(JVar obj) {
		return value * obj.getFloat();
	}

	@Override
	public Float div(JVar obj) {
		return value / obj.getFloat();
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
		return (long) value;
	}

	@Override
	public JFloat copy() {
		return new JFloat(value);
	}
}

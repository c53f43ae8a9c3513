/*
 * Wraps a primitive double as a JValue. The arithmetic methods read the other operand through
 * getDouble and return a new boxed result without changing this value. Each getter narrows with a
 * Java cast, so getInt truncates toward zero and getShort narrows that int again.
 */
package selvoza.core.variable;

class JDouble extends JValue<Double> {
	double value;

	public JDouble(double value) {
		set(value);
	}

	@Override
	public void set(Double value) {
		this.value = value;
	}

	@Override
	public Double get() {
		return value;
	}

	@Override
	public Double add(JVar obj) {
		return value + obj.getDouble();
	}

	@Override
	public Double sub(JVar obj) {
		return value - obj.getDouble();
	}

	@Override
	public Double mult(JVar obj) {
		return value * obj.getDouble();
	}

	@Override
	public Double div(JVar obj) {
		return value / obj.getDouble();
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
		return (float) value;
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
		// NaN compares unequal to 0, so it reads as true.
		if (value != 0)
			return true;
		return false;
	}
	
	@Override
	public long getLong() {
		return (long) value;
	}

	@Override
	public JDouble copy() {
		return new JDouble(value);
	}
}

/*
 * Wraps a char as a JValue. Arithmetic works on the codes of both chars, so '1' plus '1' gives
 * code 98, 'b'. Wider numeric getters go through getInt, while getByte casts the raw code.
 */
package selvoza.core.variable;

class JChar extends JValue<Character> {
	char value;

	public JChar(char value) {
		set(value);
	}

	@Override
	public void set(Character value) {
		this.value = value;
	}

	@Override
	public Character get() {
		return value;
	}

	@Override
	public Character add(JVar obj) {
		return (char) (value + obj.getChar());
	}

	@Override
	public Character sub(JVar obj) {
		return (char) (value - obj.getChar());
	}

	@Override
	public Character mult(JVar obj) {
		return (char) (value * obj.getChar());
	}

	@Override
	public Character div(JVar obj) {
		return (char) (value / obj.getChar());
	}

	@Override
	public short getShort() {
		return (short) getInt();
	}

	@Override
	public int getInt() {
		// A decimal digit gives its value and anything else gives its code: '7' gives 7, 'A' gives
		// 65.
		int numeric = Character.digit(value, 10);
		
		if (numeric != -1)
			return numeric;
		return value;
	}

	@Override
	public float getFloat() {
		return getInt();
	}

	@Override
	public double getDouble() {
		return getInt();
	}

	@Override
	public byte getByte() {
		return (byte) value;
	}

	@Override
	public char getChar() {
		return value;
	}

	@Override
	public boolean getBoolean() {
		if ((value == (char) 0) || (value == '0'))
			return false;
		return true;
	}

	@Override
	public long getLong() {
		return getInt();
	}
	
	@Override
	public JChar copy() {
		return new JChar(value);
	}
	
	/**
	 * The operand is first stored by setOperand. If it is not a number, the two are compared as
	 * strings. Otherwise the result is the sign of the float difference.
	 */
	@Override
	public int compareTo(Object obj) {
		setOperand(obj);
		
		if (operand.isNumber() == false)
			return getString().compareTo(operand.getString());

		return sign(getFloat() - operand.getFloat());
	}
}

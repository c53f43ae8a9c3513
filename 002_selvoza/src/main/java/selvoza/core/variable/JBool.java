/*
 * Wraps a boolean as a JValue and maps arithmetic onto logic. Add is OR. Mult and div are both
 * AND. Sub returns NOT this OR NOT the other, so it is false only when both are true. Every
 * numeric getter gives 1 for true and 0 for false.
 */
package selvoza.core.variable;

class JBool extends JValue<Boolean> {
	boolean value;

	public JBool(boolean value) {
		set(value);
	}

	@Override
	public void set(Boolean value) {
		this.value = value;
	}

	@Override
	public Boolean get() {
		return value;
	}

	@Override
	public Boolean add(JVar obj) {
		return value || obj.getBoolean();
	}

	@Override
	public Boolean sub(JVar obj) {
		return !value || !obj.getBoolean();
	}

	@Override
	public Boolean mult(JVar obj) {
		return value && obj.getBoolean();
	}
	
	@Override
	public Boolean div(JVar obj) {
		return value && obj.getBoolean();
	}
	
	@Override
	public boolean and(JVar obj) {
		return value && obj.getBoolean();
	}
	
	@Override
	public boolean or(JVar obj) {
		return value || obj.getBoolean();
	}
	
	@Override
	public boolean not() {
		return !value;
	}
	
	@Override
	public short getShort() {
		return (short) getInt();
	}
	
	@Override
	public int getInt() {
		if (value)
			return 1;
		return 0;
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
		return (byte) getInt();
	}

	/**
	 * 48 is the code of the digit zero, so true gives '1' and false gives '0'.
	 */
	@Override
	public char getChar() {
		return (char) (getInt() + 48);
	}

	@Override
	public boolean getBoolean() {
		return value;
	}
	
	@Override
	public long getLong() {
		return getInt();
	}

	@Override
	public JBool copy() {
		return new JBool(this.value);
	}
}

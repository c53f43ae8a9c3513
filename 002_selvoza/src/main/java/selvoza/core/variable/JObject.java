/*
 * Wraps any object as a JValue without applying arithmetic. Add, sub, mult and div return this
 * wrapper itself and leave the value unchanged. Numeric getters report only presence, 1 for a
 * non-null object and 0 for null, and getBoolean matches.
 */
package selvoza.core.variable;

class JObject extends JValue<Object> {
	Object value;

	public JObject(Object value) {
		set(value);
	}

	@Override
	public void set(Object value) {
		this.value = value;
	}

	@Override
	public Object get() {
		return value;
	}

	@Override
	public Object add(JVar obj) {
		return this;
	}

	@Override
	public Object sub(JVar obj) {
		return this;
	}

	@Override
	public Object mult(JVar obj) {
		return this;
	}
	
	@Override
	public Object div(JVar obj) {
		return this;
	}

	@Override
	public short getShort() {
		return (short) getInt();
	}
	
	@Override
	public int getInt() {
		return (value == null) ? 0 : 1;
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
	 * Gives the char with code 1 or 0, not the digits '1' or '0'.
	 */
	@Override
	public char getChar() {
		return (char) getInt();
	}

	@Override
	public boolean getBoolean() {
		return value != null;
	}

	@Override
	public long getLong() {
		return getInt();
	}
	
	@Override
	public JObject copy() {
		return new JObject(value);
	}
}

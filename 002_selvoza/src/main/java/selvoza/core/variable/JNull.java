/*
 * Null object for the JValue family. Set is ignored, get and all four arithmetic methods return
 * Java null, and every primitive getter returns zero, false or the null char.
 */
package selvoza.core.variable;

final class JNull extends JValue<Object> {
	/**
	 * Null object
	 *
	 */
	
	private static JNull instance;
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static JNull getInstance() {
		if(instance == null)
			instance = new JNull();
		
		return instance;
	}
	
	/**
	 * Creates a null-object, used in place of Java <code>null</code> values.
	 */
	private JNull() {
	}

	@Override
	public void set(Object value) { }

	@Override
	public Object get() {
		return null;
	}

	@Override
	public Object add(JVar obj) {
		return null;
	}

	@Override
	public Object sub(JVar obj) {
		return null;
	}

	@Override
	public Object mult(JVar obj) {
		return null;
	}
	
	@Override
	public Object div(JVar obj) {
		return null;
	}

	@Override
	public short getShort() {
		return 0;
	}
	
	@Override
	public int getInt() {
		return 0;
	}

	@Override
	public float getFloat() {
		return 0;
	}

	@Override
	public double getDouble() {
		return 0;
	}

	@Override
	public byte getByte() {
		return 0;
	}

	@Override
	public char getChar() {
		return '\0';
	}

	@Override
	public boolean getBoolean() {
		return false;
	}

	@Override
	public long getLong() {
		return 0;
	}
	
	/**
	 * Returns a new object, not the shared instance, so an identity check against getInstance() is
	 * false for a copy.
	 */
	@Override
	public JNull copy() {
		return new JNull();
	}
}

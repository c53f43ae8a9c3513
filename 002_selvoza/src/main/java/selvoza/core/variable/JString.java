/*
 * Wraps a String as a JValue and gives arithmetic text meanings. Add concatenates. Sub and div
 * remove matching text or trim by a count. Mult repeats the text or interleaves it. Numeric
 * getters read a single character by its numeric value and longer text by parsing it as a double.
 * For longer text, "true" counts as 1 and other unparsable text as 0.
 */
package selvoza.core.variable;

import java.util.regex.Pattern;

class JString extends JValue<String> {
	String value;

	public JString(String value) {
		set(value);
	}

	@Override
	public void set(String value) {
		this.value = value;
	}

	@Override
	public String get() {
		return value.toString();
	}

	@Override
	public String add(JVar obj) {
		return value + obj.getString();
	}

	@Override
	public String sub(JVar obj) {
		// Stays empty when a numeric count exceeds the length. Example: "hello" minus 2 gives
		// "hel", while "hello" minus 9 gives "".
		String result = "";

		// Text or char operands are removed once, as they are written; a negative count removes
		// nothing.
		if (obj.isNumber() == false || obj.isChar()) {
			result = value.replaceFirst(Pattern.quote(obj.getString()), "");
		} else if (value.length() >= obj.getInt())
			result = value.substring(0, value.length() - Math.max(0, obj.getInt()));

		return result;
	}

	@Override
	public String mult(JVar obj) {
		String result = value;

		StringBuilder base = new StringBuilder(result);
		StringBuilder temp = new StringBuilder();

		if (obj.isNumber()) {
			// The sign is read from the float but the count from the truncated int. So "ab" times
			// -2 gives "baba", while times -0.5 or 0 gives "".
			if (obj.getFloat() < 0) 
				base.reverse(); 
			
			for (int i = 0; i < Math.abs(obj.getInt()); i++) {
				temp.append(base);
			}

			result = temp.toString();
		} else {
			// Example: "abc" times "-" gives "a-b-c". Empty text stays empty.
			temp.append(base);
			// A text operand is inserted between the characters of the value, stepping past each
			// insertion.
			for (int i = 0; i < temp.length() - 1; i += obj.length() + 1) {
				temp.insert(i + 1, obj.getString());
			}

			result = temp.toString();
		}

		return result;
	}
	
	@Override
	public String div(JVar obj) {
		// A numeric operand keeps the leading share: "abcdef" divided by 2 gives "abc". A count
		// below 1 leaves the result empty.
		String result = "";

		if (obj.isNumber() == false || obj.isChar()) {
			// Removes every match of the operand as it is written.
			result = value.replace(obj.getString(), "");
		} else if (obj.getInt() >= 1)
			result = value.substring(0, (value.length()) / obj.getInt());

		return result;
	}
	
	@Override
	public String getString() {
		return value.toString();
	}

	@Override
	public short getShort() {
		return (short) getInt();
	}
	
	@Override
	public int getInt() {
		// Character.getNumericValue is used for one character, so "7" gives 7, "a" gives 10 and
		// "+" gives -1. Longer text truncates its parsed double, so "12.9" gives 12.
		if (value.length() == 1)
			return Character.getNumericValue(value.charAt(0));
		return (int) getDouble();
	}

	@Override
	public float getFloat() {
		if (value.length() == 1)
			return getInt();
		return (float) getDouble();
	}

	@Override
	public double getDouble() {
		if (value.length() == 1)
			return getInt();

		try {
			return Double.parseDouble(value.toString());
		} catch (Exception e) {
			if (value.toString().equalsIgnoreCase("true")) {
				return 1;
			}

			return 0;
		}
	}

	@Override
	public byte getByte() {
		if (value.length() == 1)
			return (byte) getInt();
		return (byte) getDouble();
	}

	/**
	 * Example: "true" gives '1', and any text that getBoolean reads as false gives '0'. Otherwise
	 * the first character is returned, so "12" gives '1'.
	 */
	@Override
	public char getChar() {
		if (value.toString().equalsIgnoreCase("true")) {
			return '1';
		}

		if (getBoolean() == false)
			return '0';

		return value.charAt(0);
	}

	@Override
	public boolean getBoolean() {
		if (value.toString().equals("")
				|| value.toString().equalsIgnoreCase("false")
				|| value.toString().equalsIgnoreCase("null") )
			return false;

		// Numeric text is true unless it equals zero, so "0.0" is false. Unparsable text such as
		// "abc" is true.
		try {
			if (Double.parseDouble(value.toString()) != 0)
				return true;
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	public long getLong() {
		if (value.length() == 1)
			return getInt();
		return (long) getDouble();
	}
	
	@Override
	public String toString() {
		return value.toString();
	}
	
	/**
	 * Numbers sort before text, as judged by JTypeChecking.isNumber. Two texts compare lexically,
	 * text against a number gives 1, a number against text gives -1, and two numbers give the sign
	 * of their difference.
	 */
	@Override
	public int compareTo(Object obj) {
		setOperand(obj);
		
		if (JTypeChecking.isNumber(getString()) == false) {
			if (operand.isNumber() == false)
				return value.toString().compareTo(operand.toString());
			else return 1;
		}

		if (JTypeChecking.isNumber(operand) == false)
			return -1;
		
		return sign(getFloat() - operand.getFloat());
	}
	
	@Override
	public JString copy() {
		return new JString(value.toString());
	}
}

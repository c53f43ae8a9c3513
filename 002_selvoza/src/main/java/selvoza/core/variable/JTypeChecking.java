package selvoza.core.variable;

/**
 * Each check accepts the boxed Java type or its J wrapper, so raw objects and stored values test
 * alike.
 */
class JTypeChecking {
  
  //share methods to check object instances
  
  static boolean isInt(Object o) {
    return o instanceof Integer || o instanceof JInt;
  }
  
  static boolean isShort(Object obj) {
    return obj instanceof Short || obj instanceof JShort;
  }
  
  static boolean isFloat(Object obj) {
    return obj instanceof Float || obj instanceof JFloat;
  }
  
  static boolean isBoolean(Object obj) {
    return obj instanceof Boolean || obj instanceof JBool;
  }
  
  static boolean isString(Object obj) {
    // All three character sequence kinds count as strings, so a builder passed to set is stored as
    // text.
    return obj instanceof String || obj instanceof StringBuilder || obj instanceof StringBuffer || obj instanceof JString;
  }
  
  static boolean isChar(Object obj) {
    return obj instanceof Character || obj instanceof JChar;
  }
  
  static boolean isLong(Object obj) {
    return obj instanceof Long || obj instanceof JLong;
  }
  
  static boolean isByte(Object obj) {
    return obj instanceof Byte || obj instanceof JByte;
  }
  
  static boolean isDouble(Object obj) {
    return obj instanceof Double || obj instanceof JDouble;
  }
  
  /**
   * Both a Java null and the JNull holder count as null.
   */
  static boolean isNull(Object obj) {
    return obj == null || obj instanceof JNull;
  }
  
  static boolean isJVar(Object obj) {
    return obj instanceof JVar;
  }
  
  static boolean isJValue(Object obj) {
    return obj instanceof JValue;
  }
  
  static boolean isAscii(JVar v) {
  	//Check for char and singular 'JVar(<symbol>)' syntax
    if(v.isChar() || v.length() == 1) return true;
    //Check if fits in ASCII encoding
    return v.getInt() >= 0 && v.getInt() <= 255;
  }

  static boolean isDoubleInt(double n) {
    // Values with no fractional part give a remainder of zero, e.g. 4.0 % 1 == 0 but 4.5 % 1 ==
    // 0.5; negatives keep their sign, so -4.5 % 1 == -0.5 is not zero either.
    //Check if has a double-like number format ('<int>.0')
    return (n % 1 == 0);
  }

  static boolean isNumber(Object o) {//true if is number in any form
    //Null counts as a number
    if(o == null) return true;
		
		//Direct and indirect number checking
    if (isFloat(o) || isInt(o) || isDouble(o) || isLong(o) || isByte(o) || isBoolean(o)) return true;
		
		// Any other object counts as a number when its text parses as a double, so a numeric
		// string such as "3.5" passes; for a JVar its current value's text is tested.
		String str = o.toString();
		
		//Parse 'true' and 'false' as numbers
		if(str.toLowerCase().equals("true") || str.toLowerCase().equals("false")) return true;
		
		//Try to parse
    try {
				Double.parseDouble(o.toString());
				return true;
		} catch (Exception e) {
				return false;
		}
  }
}

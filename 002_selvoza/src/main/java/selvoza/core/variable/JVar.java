package selvoza.core.variable;

import selvoza.annotation.SelvozaClass;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Pattern;

/** 
 * <h1>What is a JVar?</h1><br><br>
 * 
 * The <code>JVar</code> class is the main 'variable' structure in SelvoZa,
 * and can hold any type of information inside.<br><br>
 * 
 * JVar offers native <i>limits</i>. A limit is a restriction of values for a certain
 * variable. For example, if a variable is limited in a range from 1 to 10, trying to set
 * the variable to '0' will set it to the minimum value, '1'. <br><br>
 * 
 * 
 * <h2>Limits types</h2>
 * 
 * <ul>
 *   <li><b>Limit from range</b><br>
 *   Limits the value of the variable to a certain range:<br><br>
 *   <code>JVar var = new JVar().limitBetween(1, 10);</code></li><br>
 *   
 *   <li><b>Limits from a set of values</b><br>
 *   Limits the value of the variable to a set of defined values:<br><br>
 *   <code>JVar var = new JVar().limit(1, 5, 20, "string", 'y');</code></li><br>
 *   
 *   <li><b>Limit max only</b><br>
 *   Limits the 'maximum' value that this variable can hold:<br><br>
 *   <code>JVar var = new JVar().setMax(10);</code></li><br>
 *   
 *   <li><b>Limit min only</b><br>
 *   Limits the 'minimum' value that this variable can hold:<br><br>
 *   <code>JVar var = new JVar().setMin(10);</code></li>
 * </ul><br><br>
 * 
 * String, numbers and objects can have limits.
 *
 */

@SelvozaClass
public class JVar implements Comparable<JVar>, Comparator<JVar>{
  private JValue<?> value;
  private JVar operand;
	
  private boolean isNumber = true;
  private JValue<?> max;
  private JValue<?> min;
	
  private ArrayList<JValue<?>> compositeLimit;
	
  private boolean isLimited;
  private boolean rangeLimited;
  private boolean compositeLimited;
  private boolean minLimited;
  private boolean maxLimited;
  private boolean isFinal;
  private OnChangeListener onChange;
  
  /** Wraps the given object into a new JVar
   * 
   * @param obj El objeto a ser guardado
   * @return JVar holding that object
   */
  public static final JVar from(Object obj) {
    return new JVar(obj);
  }
  
  /**
   * Creates a new JVar, initializing it with an empty String {@code ""} value.
   */
  
  public JVar() {
    this("");
  }
	
  /** Creates a new JVar, initializing it with the given Object value
   * 
   * @param obj The initial object to be held by the variable
   */
  
  public JVar(Object obj) {
    // The value starts as JNull before set runs, so setValue always has a previous value to read
    // and report.
    value = JNull.getInstance();
    set(obj);
  }

  private final JVar set(short nValue) {
    isNumber = true;
    JValue<Short> v;
    // When the held value already has this type it is reused and changed in place; otherwise a new
    // wrapper is made.
    if(JTypeChecking.isShort(value)) v = (JValue<Short>) value;
    else v = new JShort(nValue);
    return setValue(v, nValue);
  }
  
  private final JVar set(int nValue) {
    isNumber = true;
    JValue<Integer> v;
    if (JTypeChecking.isInt(value)) v = (JValue<Integer>) value;
    else v = new JInt(nValue);
    return setValue(v, nValue);
  }

  private final JVar set(float nValue) {
    isNumber = true;
    JValue<Float> v;
    if(JTypeChecking.isFloat(value)) v = (JValue<Float>) value;
    else v = new JFloat(nValue);
    return setValue(v, nValue);
  }
  
  private final JVar set(long nValue) {
    isNumber = true;
    JValue<Long> v;
    if (JTypeChecking.isLong(value)) v = (JValue<Long>) value;
    else v = new JLong(nValue);
    return setValue(v, nValue);
  }
  
  private final JVar set(double d) {
    isNumber = true;
    JValue<Double> v;
    if(JTypeChecking.isDouble(value)) v = (JValue<Double>)value;
    else v = new JDouble(d);
    return setValue(v, d);
  }

  /**
   * Unlike the numeric setters this leaves isNumber as it was; setValue recomputes it in any case.
   */
  private final JVar set(char nValue) {
    JValue<Character> v;
    if (JTypeChecking.isChar(value)) v = (JValue<Character>) value;
    else v = new JChar(nValue);
    return setValue(v, nValue);
  }
  
  private final JVar set(byte nValue) {
    isNumber = true;
    JValue<Byte> v;
    if (JTypeChecking.isByte(value)) v = (JValue<Byte>) value;
    else v = new JByte(nValue);
    return setValue(v, nValue);
  }
  
  private final JVar set(boolean nValue) {
    isNumber = true;
    JValue<Boolean> v;
    if (JTypeChecking.isBoolean(value)) v = (JValue<Boolean>) value;
    else v = new JBool(nValue);
    return setValue(v, nValue);
  }
  
  private final JVar set(String nValue) {
    JValue<String> v;
    if(JTypeChecking.isString(value)) v = (JValue<String>) value;
    else v = new JString(nValue);
    return setValue(v, nValue);
  }
  
  private final JVar set(JVar obj) {
    // A copy of the other JVar's JValue is adopted, so a later set of either var leaves the other
    // as it is.
    return setValue(obj.getJValue().copy(), null);
  }
  
  private final <T> JVar setValue(JValue<T> v, T nValue) {
    // The previous value is read before v.set, since v may be the current value mutated in place.
    Object prev = this.value.get();
    if (nValue != null) v.set(nValue);
    // Limits run after the new value is written, so a limited var holds a copy of the clamped or
    // chosen value.
    this.value = applyLimit(v);
    setIsNumber();
    Object now = this.value.get();
    // The listener fires on every set, even when the value did not change.
    if (onChange != null ) onChange.onChange(prev, now);
    return this;
  }
	
  /** Makes this JVar hold the given Object value
   * 
   * @param o Value to be added
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar set(Object o) {
    // Order matters: JValue and JVar go before the type checks, and the casts below assume a raw
    // Java type, since a J wrapper passed here would also pass is... checks but fail the cast.
    if (o == null) setValue(JNull.getInstance(), null);
    else if(JTypeChecking.isJValue(o)) setValue((JValue<?>) o, null);
    else if(JTypeChecking.isJVar(o)) set((JVar)o);
    else if(JTypeChecking.isShort(o)) set(((Short) o).shortValue());
    else if(JTypeChecking.isInt(o)) set(((Integer) o).intValue());
    else if(JTypeChecking.isFloat(o)) set(((Float) o).floatValue());
    else if(JTypeChecking.isBoolean(o)) set(((Boolean) o).booleanValue());
    else if(JTypeChecking.isLong(o)) set(((Long) o).longValue());
    else if(JTypeChecking.isDouble(o)) set(((Double) o).doubleValue());
    else if(JTypeChecking.isByte(o)) set(((Byte) o).byteValue());
    else if(JTypeChecking.isChar(o)) set(((Character) o).charValue());
    else if(JTypeChecking.isString(o)) set(o.toString());
    else setValue(new JObject(o), null);
    return this;
  }
	
  /**
   * Handles the change of the holding value.
   * This method will pass onto OnChangeListener the previous value and the new
   * assigned value that JVar is about to assume as his value.
   * <p><p>
   * @param onChange OnChangeListener that will be called when any value is about be asigned
   */
  
  public void setOnChangeListener(OnChangeListener onChange) {
    this.onChange = onChange;
  }
  
  /**
   * Reuses one operand per JVar, so nested calls that also use the operand overwrite it; callers
   * read operand before calling another method that sets it.
   */
  private final void setOperand(Object obj) {
    if(operand == null) operand = new JVar(obj);
    else operand.set(obj);
  }

  /** Return a JVar with this value plus the given value
   * 
   * @param o Value to be added
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar add(Object o) {
    setOperand(o);
    Object no;
    // An int plus a fractional operand is done in doubles, so 3 + 0.5 becomes the double 3.5
    // instead of an int result from the int add.
    if (JTypeChecking.isInt(value) && !JTypeChecking.isDoubleInt(operand.getDouble())) {
      no = value.getDouble() + operand.getDouble();
    } else {
      no = value.add(operand);
    }
    return set(no);
  }

  /** Returns a JVar with this value minus the given value
   * 
   * @param o Value to be subtracted
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar sub(Object o) {
    setOperand(o);
    Object no;
    if (JTypeChecking.isInt(value) && !JTypeChecking.isDoubleInt(operand.getDouble())) {
      no = value.getDouble() - operand.getDouble();
    } else {
      no = value.sub(operand);
    }
    return set(no);
  }

  /** Returns a JVar with this value multiplied by the given value
   * 
   * @param o Value to be multiplied
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar mult(Object o) {
    setOperand(o);
    Object no;
    if (JTypeChecking.isInt(value) && !JTypeChecking.isDoubleInt(operand.getDouble())) {
      no = value.getDouble() * operand.getDouble();
    } else {
      no = value.mult(operand);
    }
    return set(no);
  }

  /** Returns a JVar with this value divided by the given value
   * 
   * @param o Value to be divided
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar div(Object o) {
    setOperand(o);
    Object no;
    // The zero check sends int / 0 to the int div, leaving its handling to JInt.
    if(JTypeChecking.isInt(value) && !JTypeChecking.isDoubleInt(operand.getDouble()) && operand.getDouble() != 0) {
      no = value.getDouble() / operand.getDouble();
    } else {
      no = value.div(operand);
    }
    return set(no);
  }
  
  /** Rounds this value if it is a number
   * 
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar round() {
    // Math.round on a double yields a long, so the var becomes a long.
    return set(Math.round(getDouble()));
  }
  
  /** Returns the logical AND of this value and all other given vals.
   * 
   * @param vals Values to be tested
   * @return true if this value and all of the given vals are true
   */
  
  public final boolean and(Object... vals) {
    boolean res = true;
    for(Object obj : vals) {
      setOperand(obj);
      // Short-circuit: after the first false, value.and is no longer called for later vals. With
      // no vals the result is true.
      res = res && value.and(operand);
    }
    return res;
  }
  
  /** Returns the logical OR of this value and the given vals.
   * 
   * @param vals Values to be tested
   * @return true if this value or any of the given vals is true
   */
  
  public final boolean or(Object... vals) {
    boolean res = false;
    for(Object obj : vals) {
      setOperand(obj);
      // With no vals the result is false, whatever this value is.
      res = res || value.or(operand);
    }
    return res;
  }
  
  /** Returns the logical negation of this value
   * 
   * @return the opposite boolean value of this one
   */
  
  public final boolean not() {
    return value.not();
  }

  /** Compares values and tests if this is equal to the given value
   * 
   * @param o Value to be compared
   * @return true if both values are the same
   */
  
  public final boolean equalsTo(Object o) {
    // Comparison is numeric through JValue.compareTo, so non-number operands never count as equal.
    return (value.compareTo(o) == 0);
  }
  
  /** Compares values and tests if this is greater than the given value
   * 
   * @param o Value to be compared
   * @return true if the value of this JVar is greater than the given one
   */
  
  public final boolean greater(Object o) {
    return (value.compareTo(o) > 0);
  }

  /** Compares values and tests if this is less to the given value
   * 
   * @param o Value to be compared
   * @return true if the value of this JVar is less than the given one
   */
  
  public final boolean less(Object o) {
    return (value.compareTo(o) < 0);
  }
  
  /** Compares values and tests if this is greater or equal to the given value
   * 
   * @param o Value to be compared
   * @return true if the value of this JVar is greater or equal than the given one
   */
  
  public final boolean greaterEquals(Object o) {
    return (value.compareTo(o) >= 0);
  }

  /** Compares values and tests if this is less or equal to the given value
   * 
   * @param o Value to be compared
   * @return true if the value of this JVar is less or equal than the given one
   */
  
  public final boolean lessEquals(Object o) {
    return (value.compareTo(o)<=0);
  }
  
  /** Returns the value instance of this JVar
   * 
   * @param <Any> The instance of the value of this JVar
   */
  
  public final <Any> Any get() {
    return (Any) value.get();
  }
  
  public final boolean isInt() {
    // Also true for any non-boolean number with no fractional part, e.g. a double 5.0 or a numeric
    // string "7".
    return JTypeChecking.isInt(value) || (isNumber() && (int)getDouble() == getDouble() && !isBoolean());
  }
  
  public final boolean isShort() {
    return JTypeChecking.isShort(value);
  }

  public final boolean isFloat() {
    return JTypeChecking.isFloat(value);
  }
  
  public final boolean isBoolean() {
    return JTypeChecking.isBoolean(value);
  }
  
  public final boolean isString() {
    return JTypeChecking.isString(value);
  }
  
  public final boolean isChar() {
    return JTypeChecking.isChar(value);
  }
  
  public final boolean isLong() {
    return JTypeChecking.isLong(value);
  }
  
  public final boolean isByte() {
    return JTypeChecking.isByte(value);
  }
  
  public final boolean isDouble() {
    return JTypeChecking.isDouble(value);
  }
  
  public final boolean isJValue() {
    // Tests for a JVar, the same as isJVar.
    return JTypeChecking.isJVar(value);
  }
  
  public final boolean isNull() {
    return JTypeChecking.isNull(value);
  }
  
  public final boolean isJVar() {
    return JTypeChecking.isJVar(value);
  }
  
  public final boolean isAscii() {
    return JTypeChecking.isAscii(this);
  }
	
  /** Tests if this JVar is instance of the given class
   * 
   * @param theClass Class to be compared
   * @return true if this JVar is instance of the given class
   */
	
  public final boolean is(Class<?> theClass) {
    // Tests this JVar object itself, not the held value, so it is true only for JVar and its
    // supertypes.
    return theClass.isInstance(this);
  }
	
  /** Returns the stored object value as an int
   * 
   * @return the stored object value as an int
   */
	
  public final int getInt() {
    return value.getInt();
  }
  
  /** Returns the stored object value as a short
   * 
   * @return the stored object value as a short
   */
  
  public final short getShort() {
    return value.getShort();
  }

	/** Returns the stored object value as a float
   * 
   * @return the stored object value as a float
   */
	
  public final float getFloat() {
    return value.getFloat();
  }

	/** Returns the stored object value as a double
   * 
   * @return the stored object value as a double
   */
	
  public final double getDouble() {
    return value.getDouble();
  }
  
  /** Returns the stored object value as a long
   * 
   * @return the stored object value as a long
   */
  
  public final long getLong() {
    return value.getLong();
  }
  
  /** Returns the stored object value as a byte
   * 
   * @return the stored object value as a byte
   */
  
  public final byte getByte() {
    return value.getByte();
  }
  
  /** Returns the stored object value as a boolean
   * 
   * @return the stored object value as a boolean
   */
  
  public final boolean getBoolean() {
    return value.getBoolean();
  }
  
  /** Returns the stored object value as a String
   * 
   * @return <code> String </code> with the information of this variable.
   */
  
  public final String getString() {
    return value.getString();
  }
  
  /** Returns the ascii of the stored value
   * 
   * @return <code> int </code> with value of ascii
   */
  
  public final int getAscii() {
    // Returns the char code of getChar as an int.
    return getChar();
  }
  
  /** Returns the stored object value as a char
   * 
   * @return the stored object value as a char
   */
  
  public final char getChar() {
    return value.getChar();
  }
  
  public final JValue<?> getJValue() {
    return value;
  }
	
  /** Parse the stored object value as an int
   * 
   * @return <code>JVar</code> that is changed
   */
	
  public final JVar asInt() {
    return set(getInt());
  }
  
  /** Parse the stored object value as a float
   * 
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar asFloat() {
    return set(getFloat());
  }
  
  /** Parse the stored object value as a double
   * 
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar asDouble() {
    return set(getDouble());
  }
  
  /** Parse the stored object value as a long
   * 
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar asLong() {
    return set(getLong());
  }
  
  /** Parse the stored object value as a byte
   * 
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar asByte() {
    return set(getByte());
  }
  
  /** Parse the stored object value as a boolean
   * 
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar asBoolean() {
    return set(getBoolean());
  }
  
  /** Parse the stored object value as a String
   * 
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar asString() {
    return set(getString());
  }
  
  /** Parse the stored object value as a char
   * 
   * @return <code>JVar</code> that is changed
   */
  
  public final JVar asChar() {
    return set(getChar());
  }
	
  /** Parse the stored object value as a given class
   * 
   * @param clazz Class of object
   * @return <code>JVar</code> that is changed
   */
	
  public final JVar as(Class<?> clazz) {
    // Short and other classes fall through and leave the value unchanged.
    if (clazz == Integer.class || clazz == JInt.class) return asInt();
    if (clazz == String.class || clazz == JString.class) return asString();
    if (clazz == Float.class || clazz == JFloat.class) return asFloat();
    if (clazz == Long.class || clazz == JLong.class) return asLong();
    if (clazz == Double.class || clazz == JDouble.class) return asDouble();
    if (clazz == Byte.class || clazz == JByte.class) return asByte();
    if (clazz == Character.class || clazz ==JChar.class) return asChar();
    if (clazz == Boolean.class || clazz == JBool.class) return asBoolean();
    return this;
  }
  
  public String toString() {
    return getString();
  }
  
  private JValue<?> applyLimit(JValue<?> newVars) {
    // Only one limit kind applies, by priority: composite, range (or both a min and a max), min, max.
    if(isLimited) {
      if(compositeLimited) {
        newVars = checkCompositeLimit(newVars);
      } else if(rangeLimited || minLimited && maxLimited) {
        newVars = checkLimit(newVars);
      } else if(minLimited) {
        newVars = checkMin(newVars);
      } else if(maxLimited) {
        newVars = checkMax(newVars);
      }
      // Copied so the stored value never aliases a limit value or the caller's JValue.
      newVars = newVars.copy();
    }
    return newVars;
  }
  
  private JValue<?> checkLimit(JValue<?> newVar) {
    // Clamp: e.g. with a range of 1 to 10, 0 becomes 1 and 15 becomes 10.
    return max(min,min(max,newVar));
  }
  
  private JValue<?> checkMin(JValue<?> newVar) {
    return max(min,newVar);
  }
  
  private JValue<?> checkMax(JValue<?> newVar) {
    return min(max,newVar);
  }
  
  private JValue<?> checkCompositeLimit(JValue<?> newVar) {
    // The most similar allowed value wins; on ties ">=" picks the later entry.
    double maxSimilarity = 0;
    JValue<?> closest = null;
    if(!isFinal) {
      // The new value is compared, not the one held before it.
      JVar candidate = new JVar(newVar);
      for(int i = 0; i < compositeLimit.size(); i++) {
        double sim = candidate.similarity(compositeLimit.get(i));
        if(sim >= maxSimilarity) {
          maxSimilarity = sim;
          closest = compositeLimit.get(i);
        }
      }
      return closest;
    } else {
      // With a single allowed value the var is fixed at it whatever is set.
      return compositeLimit.get(0);
    }
  }
	
  /** Removes every limitation of this JVar.
   * <br>
   * No parameters.
   * <p><p>
   * @see #limit(Object... values)
   * @see #setMax(Object val)
   * @see #setMin(Object val)
   * @see #limitBetween(Object minVal, Object maxVal)
	 */
	
  public final void noLimits() {
    isLimited = false;
    rangeLimited = false;
    compositeLimited = false;
    minLimited = false;
    maxLimited = false;
    isFinal = false;
    // The min/max values stay set; only the flags are cleared.
    if (compositeLimit != null) compositeLimit.clear();
  }
	
  /** Defines a composite limit ('A', 'B' and 'C') of what value are allowed to stay on this JVar.
   * <br>
   * setting new values not specified on the JVar limit will cause the new value assignation
   * to be limited to one of the values set on this method.<br>
   * <p>
   * If only one value is specified on this method, the JVar will be immutable at the set value.
   * @see #noLimits()
   * @see #setMax(Object val)
   * @see #setMin(Object val)
   * @see #limitBetween(Object minVal, Object maxVal)
	 * <p><p>
   * @param values Values to be allowed
   * @return <code>JVar</code> that is changed
   */

  public final JVar limit(Object... values) {
    isLimited = true;
    // No values: limits are cleared, but isLimited was set first and noLimits resets it.
    if (values.length == 0) noLimits();
    else {
      compositeLimited = true;
      // isFinal stays true after more values are added, and later entries are never chosen.
      if (values.length == 1) isFinal = true;
      if (compositeLimit == null) compositeLimit = new ArrayList<>();
      // Values append to any existing list instead of replacing it.
      for (Object o : values) compositeLimit.add(new JVar(o).getJValue());
    }
    // Apply the limit immediately to the current value
    return setValue(value, null);
  }

  /** Defines a range limit of values ('0' to '300') for this JVar.
   * <br>
   * Setting out of range values will be capped to the max or min value.
   * <p>
   * @see #noLimits()
   * @see #setMax(Object val)
   * @see #setMin(Object val)
   * @see #limit(Object... values)
   * <p>
   * @param minVal Minimun value
   * @param maxVal Maximun value
   * @return <code>JVar</code> que foi alterado
   */
	
  public final JVar limitBetween(Object minVal, Object maxVal) {
    // rangeLimited is set before setMin and setMax, which also mark min and max as limited.
    rangeLimited = true;
    setMin(minVal);
    setMax(maxVal);
    // Apply the limit immediately to the current value
    return setValue(value, null);
  }
  
  /**
   * Does not re-apply the limit to the current value; it takes effect on the next set.
   */
  public final JVar addLimit(Object val) {
    isLimited = true;
    compositeLimited = true;
    if(compositeLimit == null) compositeLimit = new ArrayList<>();
    compositeLimit.add(new JVar(val).getJValue());
    return this;
  }

  /** Defines a maximun value for this JVar.
	 * <br>
   * This method limits all values bigger than val to have the value of val.
   * <p><p>
   * @see #noLimits()
   * @see #setMin(Object val)
   * @see #limitBetween(Object minVal, Object maxVal)
   * @see #limit(Object... values)
   * @param val Maximun value to be set
   * @return <code>JVar</code> that is changed
   */
	
  public final JVar setMax(Object val) {
    maxLimited = true;
    isLimited = true;
    // setOperand reads through the shared operand, so the value is copied before the operand is
    // reused.
    setOperand(val);
    max = operand.getJValue().copy();
    return this;
  }

  /** Defines a minimun value for this JVar.
   * <br>
   * This method limits all values lesser than val to have the value of val.
   * <p><p>
   * @see #noLimits()
   * @see #setMax(Object val)
   * @see #limitBetween(Object minVal, Object maxVal)
   * @see #limit(Object... values)
   * @param val Minimun value to be set
   * @return <code>JVar</code> that is changed
   */
	
  public final JVar setMin(Object val) {
    minLimited = true;
    isLimited = true;
    setOperand(val);
    min = operand.getJValue().copy();
    return this;
  }


  /** Removes the minimun limit of this <code>JVar</code>.
   * <p>
   * @see #setMin(Object val)
   */
  
  public final void removeMin() {
    minLimited = false;
    // A range limit ends here, and its max check keeps working on its own.
    if (rangeLimited) maxLimited = true;
    rangeLimited = false;
  }

  /** Removes the maximum limit of this <code>JVar</code>.
   * <p>
	 * @see #setMax(Object val)
   */
  
  public final void removeMax() {
    maxLimited = false;
    if (rangeLimited) minLimited = true;
    rangeLimited = false;
  }
	
  static final JValue<?> min(JValue<?> val1, JValue<?> val2) {
    // Ties keep val1, the limit value.
    if (val1.compareTo(val2) <= 0) return val1;
    else return val2;
  }
	
  static final JValue<?> max(JValue<?> val1, JValue<?> val2) {
    if (val1.compareTo(val2) >= 0) return val1;
    else return val2;
  }
	
  /**
   * Returns true if this JVar is a:
   * <ul>
   *   <li><code>Number</code> interface implementation;</li>
   *   <li>Can be converted to a fully working number with the instruction <code>JVar.getDouble()</code>;</li>
   *   <li>Another JVar holding a valid number;</li>
   *   <li>Can be parsed into a number by the <code>Double.parseDouble</code> method;</li>
   *   <li>Boolean with <code>'true'</code> or <code>'false'</code> values.</li>
   * </ul>
	 * <p>
	 * @return true if the stored value is a Number
	 */
  
  public final boolean isNumber() {
    return isNumber;
  }
	
  private void setIsNumber() {
    if(JTypeChecking.isNumber(value)) isNumber = true;
    else isNumber = false;
  }
	
  /** If this <code>JVar</code> is a String, returns its length.
	 * <p>
	 * @return Length of this String
	 */
	
  public final int length() {
    return getString().length();
  }
	
  /** If this <code>JVar</code> is a String, returns the char at the specified position.
	 * <p>
	 * @return Character in the specified position
	 */
  
  public final char charAt(int index) {
    return getString().charAt(index);
  }
	
  /** Returns the similarity of this <code>JVar</code> with another one
   * <p>
   * @param o Other JVar
   * @return <code> double </code> with similarity value between 0 and 1
   */
	
  public final double similarity(Object o) {
    setOperand(o);
    return JaroSelvoza.similarity(this, operand);
  }
  
  /** Converts this <code>JVar</code> into a <code>JVar</code> array: words separated by the space char (" ")
   * if it is not a number, single characters otherwise.
   * <p>
   * @return <code>JVar</code> array
   */
  
  public final JVar[] toArray() {
    JVar[] res;
    if(!isNumber()) {
      // Text splits into words on single spaces; numbers split into single characters, e.g. 123
      // gives "1", "2", "3".
      String[] split = getString().split(" ");
      res = new JVar[split.length];
      for(int i = 0; i < split.length; i++) {
        res[i] = new JVar(split[i]);
      }
    } else {
      char[] split = getString().toCharArray();
      res = new JVar[split.length];
      for(int i = 0; i < split.length; i++) {
        res[i] = new JVar(split[i]);
      }
    }
    return res;
  }

  /** Converts this <code>JVar</code> into a <code>JVar</code> array with the elements separated by o.
   * <p>
   * @return <code>JVar</code> array
   */
  
  public final JVar[] toArray(Object o) {
    setOperand(o);
    // The separator is taken as it is written, so a "." splits at dots.
    String[] split = getString().split(Pattern.quote(operand.getString()));
    JVar[] res = new JVar[split.length];
    for(int i = 0; i < split.length; i++) {
      res[i] = new JVar(split[i]);
    }
    return res;
  }

  /** Joins the given array with join between the elements and makes this <code>JVar</code> hold the result.
   * <p>
   * @return Changed <code>JVar</code>
   */
  
  public final JVar mergeArray(JVar[] array, Object join) {
    setOperand(join);
    // No overhead concatenation
    StringBuilder builder = new StringBuilder();
    for (JVar jVar : array) {
      builder.append(jVar.getString()).append(operand.getString());
    }
    // Removes the trailing separator; an empty array has none and joins to an empty text.
    if (array.length > 0) builder.delete(builder.length() - operand.length(), builder.length());
    return set(builder.toString());
  }
  
  /** Removes extra empty spaces from this <code>JVar</code> if it is an String and returns the changed object.
   * <p>
   * @return Changed JVar
   */

  public final JVar trimSpace() {
    // Numeric values are returned as they are.
    if (isNumber) return this;
    String str = getString();
    if (str.equals("")) return this;
    // Splitting on one space yields empty pieces for runs of spaces; these are dropped to join
    // words with single spaces.
    String[] resArray = str.split(" ");
    // No overhead concatenation
    StringBuilder builderString = new StringBuilder();
    for (String s : resArray) {
      if (!s.equals("")) {
        builderString.append(s).append(" ");
      }
    }
    if (builderString.length() > 0) builderString.setLength(builderString.length() - 1);
    return set(builderString.toString());
  }
  
	
  /** Returns an exact copy of this <code>JVar</code>.
	 * <p>
   * @return <code>JVar</code> that is a copy of this <code>JVar</code>
   */
	
  public JVar copy() {
    // A new var copying only the value: limits and listener are not carried over.
    return new JVar(value.copy());
  }

  /** A clone holds its own value, so setting one of the two leaves the other as it is. */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    JVar clone = (JVar) super.clone();
    clone.value = value.copy();
    return clone;
  }
	
  /** If this <code>JVar</code> is a String, inserts a set of vars into the specified position.
	 * <p>
   * @return Changed <code>JVar</code>
   */
	
  public final JVar insert(int position, Object... vars) {
    StringBuilder builder = new StringBuilder(getString());
    int currentPosition = position;
    for (Object o : vars) {
      setOperand(o);
      builder.insert(currentPosition, operand.getString());
      // Advances past each insertion so the vars appear in the given order.
      currentPosition += operand.length();
    }
    return set(builder.toString());
  }

  /** If this <code>JVar</code> is a String, removes the char at the specified position.
	 * <p>
   * @param position Position of the Character to be removed
   * @return Changed <code>JVar</code>
   */
	
  public final JVar delete(int position) {
    if (position < 0 || position >= length()) return this;
    return set(new StringBuilder(getString()).deleteCharAt(position));
  }

  /** If this <code>JVar</code> is a String, removes a part of this String.
	 * <p>
   * @param init Start index
   * @param end End index
   * @return Changed <code>JVar</code>
   */
	
  public final JVar delete(int init, int end) {
    // end may be the length, so the range can reach the last char.
    if (init < 0 || end > length()) return this;
    return set(new StringBuilder(getString()).delete(init, end));
  }

  /** If this <code>JVar</code> is a String, replaces the char at the specified position with o.
	 * <p>
   * @param position Position of the char to be replaced
   * @param o Object to be inserted
   * @return Changed <code>JVar</code>
   */
	
  public final JVar replace(int position, Object o) {
    return replace(position, position + 1, o);
  }

  /** If this <code>JVar</code> is a String, replaces a part of the String.
	 * <p>
   * @param init Start index
   * @param end End index
   * @param o Object to be inserted
   * @return Changed <code>JVar</code>
   */
	
  public final JVar replace(int init, int end, Object o) {
    setOperand(o);
    return set(new StringBuilder(getString()).replace(init, end, operand.getString()));
  }

  /** Replaces all instances of obj with replace in this <code>JVar</code>.
	 * <p>
	 * @return Changed <code>JVar</code>
	 */
	
  public final JVar replace(Object obj, Object replace) {
    // A space is appended before splitting so a match at the end still produces a trailing piece;
    // trimSpace then removes the extra spaces, including any collapse of inner space runs.
    add(" ");
    setOperand(obj);
    JVar[] array = toArray(operand.getString());
    setOperand(replace);
    return mergeArray(array, operand.getString()).trimSpace();
  }
	
  /** Returns the index of the first occurrence of o in this String.
	 * <p>
   * @param o Object to be searched
   * @return Index of the first ocurrence of o
   */
	
  public final int indexOf(Object o) {
    setOperand(o);
    return getString().indexOf(operand.getString());
  }
	
  /** Returns a sub-JVar of this one, from initPosition to the end of this JVar.
	 * <p>
   * @param initPosition First index
   * @return Sub-JVar
   */
	
  public final JVar subJVar(int initPosition) {
    return new JVar(getString().substring(initPosition));
  }

  /** Returns a sub-JVar of this one, from initPosition to end.
	 * <p>
   * @param init First index
   * @param end Last index
   * @return Sub-JVar
   */
	
  public final JVar subJVar(int init, int end) {
    return new JVar(getString().substring(init, end));
  }

  /** Returns how many times o appears inside this JVar.
	 * <p>
   * @param o Object to be searched
   * @return Count of appearances
   */
	
  public final int match(Object o) {
    setOperand(o);
    String text = getString(), search = operand.getString();
    int match = 0;
    // An empty text is no occurrence, and searching for it would never move on.
    if (search.isEmpty()) return 0;
    // Each find is counted once, and the search goes on after it.
    for (int i = text.indexOf(search); i >= 0; i = text.indexOf(search, i + search.length()))
      match++;
    return match;
  }

  /** Tests if this String starts with o.
	 * <p>
	 * @param o Object to be tested
	 * @return True if this JVar starts with o
	 */

  public final boolean startsWith(Object o) {
    setOperand(o);
    return getString().startsWith(operand.getString());
  }

  /** Tests if this String ends with o.
   * <p>
   * @param o Object to be tested
   * @return True if this JVar ends with o
   */
	
  public final boolean endsWith(Object o) {
    setOperand(o);
    return getString().endsWith(operand.getString());
  }

  /** Tests if this String ends with obj.
	 * <p>
	 * @param obj String to be tested
	 * @return True if this JVar ends with obj
	 */
	
  public final boolean endsWith(JVar obj) {
    return getString().endsWith(obj.getString());
  }
  
  /** Tests if this String ends with obj.
   * <p>
   * @param obj String to be tested
   * @return True if this JVar ends with obj
   */
  
  public final boolean endsWith(String obj) {
    return getString().endsWith(obj);
  }

  /** Tests if this String contains o.
	 * <p>
	 * @param o Object to be tested
	 * @return True if this JVar contains o
	 */
	
  public final boolean contains(Object o) {
    setOperand(o);
    return getString().contains(operand.getString());
  }
  
  /** Returns this JVar All Lower Case if it's a String
   * 
   * @return this JVar All Lower Case if it's a String
   */
  
  public final JVar toLowerCase() {
    if(!isNumber()) set(getString().toLowerCase());
    return this;
  }
  
  /** Returns this JVar All Upper Case if it's a String
   * 
   * @return this JVar All Upper Case if it's a String
   */
  
  public final JVar toUpperCase() {
    if(!isNumber()) set(getString().toUpperCase());
    return this;
  }

    /**
     * Returns a negative integer, zero, or a positive integer as this JVar
     * is less than, equal to, or greater than the specified JVar.
     * <p>
     * @param var Object <code>JVar</code> to be compared to this <code>JVar</code>
     * @return Integer indicating if this <code>JVar</code> is greater than var
     */
  
  @Override
  public int compareTo(JVar var) {
    return value.compareTo(var);
  }

  /**
   * Delegate method to Comparator
   *
   * @param o1 Object <code>JVar<code/> to be compared
   * @param o2 Object to be compared to o1 <code>JVar</code>
   * @return Integer indicating if o1 is equals, greater, or lesser to o2
   */
  
  @Override
  public int compare(JVar o1, JVar o2) {
  	return o1.compareTo(o2);
	}
  
  public final boolean inRange(JVar low, JVar high) {
    return inRange(this, low, high);
  }

  public final boolean inRange(Object low, Object high) {
    return inRange(this, toJVar(low), toJVar(high));
  }
  
  public static final JVar toJVar(Object obj) {
    return new JVar(obj);
  }
  
  public static final boolean inRange(JVar val, JVar low, JVar high) {
    // Bounds may come in either order; equal bounds fall to the second test.
    if(low.less(high)) {
      return val.greaterEquals(low) && val.lessEquals(high);
    }
    return val.greaterEquals(high) && val.lessEquals(low);
  }
}

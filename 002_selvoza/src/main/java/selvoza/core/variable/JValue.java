/*
 * Abstract base for the typed values a JVar holds: subclasses supply the getters, arithmetic and
 * copy, while string, logic and ordering are built on them here. Ordering wraps the other object
 * in one static JVar operand, shared by every instance and reused on each call, then compares both
 * sides as doubles.
 */
package selvoza.core.variable;

import selvoza.annotation.SelvozaClass;

@SelvozaClass
public abstract class JValue<T> implements Comparable<Object> {
  /**
   * Shared by all instances; each compareTo overwrites it through setOperand.
   */
  static JVar operand;
  //This is the main value class that is extended by JInt, JBool, JString, etc
  
  public abstract T get();
  
  public abstract void set(T newValue);
  
  public abstract short getShort();
  
  public abstract int getInt();

  public abstract float getFloat();
  
  public abstract double getDouble();
  
  public abstract byte getByte();
  
  public abstract char getChar();
  
  public abstract boolean getBoolean();
  
  public abstract long getLong();
  
  public String getString() {
    Object value = get();
    return value != null ? value.toString() : "null";
  }
  
  public abstract T add(JVar otherValue);
  
  public abstract T sub(JVar otherValue);
  
  public abstract T mult(JVar otherValue);
  
  public abstract T div(JVar otherValue);
  
  public boolean and(JVar otherValue) {
    return otherValue.getBoolean() && getBoolean();
  }
  
  public boolean or(JVar otherValue) {
    return otherValue.getBoolean() || getBoolean();
  }
  
  public boolean not() {
    // Negation runs on a boolean copy in a fresh JVar, so this value stays as it is.
    JVar obj = new JVar(get());
    obj.asBoolean();
    return obj.not();
  }
  
  public abstract JValue<T> copy();
  
  @Override
  public int compareTo(Object otherValue) {
    setOperand(otherValue);
    // A non-number operand gives -1 whatever this value is.
    if(!operand.isNumber()) return -1;
    // E.g. 3.5 against 2 gives 1.5, so sign returns 1.
    return sign(getDouble() - operand.getDouble());
  }
  
  public int sign(double d) {
    if (d < 0) return -1;
    if (d > 0) return 1;
    return 0;
  }
  
  public String toString() {
    return getString();
  }
  
  /**
   * Built on first use, then only reset with set.
   */
  protected static JVar setOperand(Object obj) {
    if(operand == null) operand = new JVar(obj);
    else operand.set(obj);
    return operand;
  }
}

/*
 * Turns a comma-separated list of values into an array by returning the varargs array the compiler
 * builds for the call: array for any reference type, and one parray overload for each primitive
 * type.
 */
package selvoza.core.builtin;

@Deprecated
public class JBuiltIn {
	
	@SafeVarargs
	public static final <T> T[] array( T... vars ) { return vars; }
	
	public static final boolean[] parray( boolean... vars ) { return vars; }
	
	public static final int[] parray( int... vars ) { return vars; }
	
	public static final long[] parray( long... vars ) { return vars; }
	
	public static final float[] parray( float... vars ) { return vars; }
	
	public static final double[] parray( double... vars ) { return vars; }
	
	public static final short[] parray( short... vars ) { return vars; }
	
	public static final byte[] parray( byte... vars ) { return vars; }
	
	public static final char[] parray( char... vars ) { return vars; }
	
}

/*
 * Maps one float to another, and as a single-method interface it can be supplied as a lambda.
 */
package selvoza.core.input;

public interface ValueMapper {
	
	float map(float value);

}

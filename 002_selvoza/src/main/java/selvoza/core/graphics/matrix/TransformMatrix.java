package selvoza.core.graphics.matrix;

import processing.core.PVector;

/**
 * Transformations accumulate in call order; the reverse matrix is a separate snapshot refreshed
 * only by computeReverse().
 */
public interface TransformMatrix {

	/**
	 * Rotate the matrix
	 * @param angle Angle for the rotation
	 */
	void rotate(float angle);
	
	/**
	 * Translate the matrix
	 * @param x
	 * @param y
	 */
	void translate(float x, float y);
	
	/**
	 * Uniform scale the matrix
	 * @param scale
	 */
	void scale(float scale);
	
	/**
	 * Scale the matrix
	 * @param x
	 * @param y
	 */
	void scale(float x, float y);
	
	/**
	 * Apply the matrix to the vector and store the result inside it
	 * @param pVector
	 */
	void apply(PVector pVector);
	
	/**
	 * Compute the reverse matrix and store it.
	 * Must be called before first use of reverse method 
	 */
	void computeReverse();
	
	/**
	 * Apply the reverse matrix to the vector and store the result inside it
	 * @param pVector
	 */
	void reverse(PVector pVector);
	
	/**
	 * Reset the matrix and the reverse one
	 */
	void reset();
}

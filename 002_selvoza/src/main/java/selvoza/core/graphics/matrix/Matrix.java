/*
 * Factory that hands out new, independent transform matrices behind the TransformMatrix interface.
 */
package selvoza.core.graphics.matrix;

public class Matrix {

	public static TransformMatrix createTransformMatrix() {
		return new TransformMatrixImpl();
	}
}

/*
 * Builds a 2D affine transform on a Processing PMatrix2D and maps vectors through it in place,
 * keeping a second matrix for the inverse. Rotate, translate and scale only change the forward
 * matrix. The inverse is a snapshot taken by computeReverse, so reverse uses whatever inverse was
 * last computed, and reset returns both to identity.
 */
package selvoza.core.graphics.matrix;

import processing.core.PMatrix2D;
import processing.core.PVector;

/**
 * In-house transform matrix
 */
class TransformMatrixImpl implements TransformMatrix {

	private PMatrix2D internalMatrix;
	private PMatrix2D internalReverseMatrix;

	public TransformMatrixImpl() {
		internalMatrix = new PMatrix2D();
		internalReverseMatrix = new PMatrix2D();
	}

	@Override
	public void rotate(float angle) {
		internalMatrix.rotate(angle);
	}

	@Override
	public void translate(float x, float y) {
		internalMatrix.translate(x, y);
	}

	@Override
	public void scale(float scale) {
		scale(scale, scale);
	}

	@Override
	public void scale(float x, float y) {
		internalMatrix.scale(x, y);
	}

	@Override
	public void computeReverse() {
		// Copying first keeps the forward matrix intact, since invert works on the copy in place.
		internalReverseMatrix.set(internalMatrix);
		internalReverseMatrix.invert();
	}

	@Override
	public void apply(PVector pVector) {
		// The vector is used as both input and output
		internalMatrix.mult(pVector, pVector);
	}

	@Override
	public void reverse(PVector pVector) {
		internalReverseMatrix.mult(pVector, pVector);
	}

	@Override
	public void reset() {
		internalMatrix.reset();
		internalReverseMatrix.reset();
	}
}

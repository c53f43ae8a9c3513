package selvoza.core.graphics;

/**
 * Something that draws itself below and above its children.
 */
public interface JDrawable
{
	/**
	 * Drawn before the children.
	 */
	void graphics();

	/**
	 * Drawn after the children, so it shows on top of them.
	 */
	void aboveGraphics();
}

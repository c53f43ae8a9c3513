package selvoza.core.graphics;

/**
 * Alignment of a layout.
 */
public enum JDirection
{
	CENTER, LEFT, RIGHT
}

package selvoza.core.graphics;

/**
 * Shapes of an object; the names are saved in JML and TMX files.
 */
public enum JShapeType
{
	/**
	 * Renaming a constant breaks the JML and TMX files that saved the old name.
	 */
	RECTANGLE, CIRCLE, ELLIPSE, POLYGON
}

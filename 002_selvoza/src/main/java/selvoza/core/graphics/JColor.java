package selvoza.core.graphics;

/**
 * Marker of the engine's classes that work with ARGB colours.
 */
public interface JColor
{
}

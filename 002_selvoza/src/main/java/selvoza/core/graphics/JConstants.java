package selvoza.core.graphics;

import processing.core.PConstants;

/**
 * Processing's constants, with the object properties and shapes of the engine.
 */
public interface JConstants extends PConstants
{
	/**
	 * These let implementing classes name the properties unqualified.
	 */
	JProp PHYSICS = JProp.PHYSICS;
	JProp NOT_PHYSICS = JProp.NOT_PHYSICS;
	JProp SOLID = JProp.SOLID;
	JProp NOT_SOLID = JProp.NOT_SOLID;
	JProp NOT_STATIC = JProp.NOT_STATIC;
	JProp NOT_ROTATABLE = JProp.NOT_ROTATABLE;
	JProp NOT_VISIBLE = JProp.NOT_VISIBLE;
	JProp NOT_MOUSE_INTERACTION = JProp.NOT_MOUSE_INTERACTION;
	JProp SILENT = JProp.SILENT;

	JShapeType CIRCLE = JShapeType.CIRCLE;
}

package selvoza.tile;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;

/**
 * JTileObject references a JObj of a room by its ID.<br>
 * <br>
 * A JObjModel reference all the objects that are in a JRoom or the TileMap.<br>
 * A JObj will run the display() method of the model to draw it.
 *
 */
@Deprecated
public class JTileObject {
	/**
	 * The designed JObj
	 */
	private JObj obj = null;
	/**
	 * Determines if the object will be drawn, etc.
	 */
	private boolean visible = false;
	/**
	 * The identifier of the object
	 */
	private String objectID;
	/**
	 * Create a JTileObject to draw the JObj of the ID.<br>
	 * @param objectID - The ID of the JObj to load
	 */
	public JTileObject(String objectID) {
		setID(objectID);
	}
	/**
	 * Set the JObj ID to display
	 * @param objectID - The ID to display
	 */
	public void setID(String objectID) {
		this.objectID = objectID;
	}
	/**
	 * Determine if the object will be drawn, etc.
	 * @param visible - True if the JTileObject managed JObj will be visible
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	/**
	 * @return True if the JObj will be visible and drawn
	 */
	public boolean isVisible() {
		return visible;
	}
	/**
	 * @return The JObj id managed by this JTileObject
	 */
	public String getID() {
		return objectID;
	}
	/**
	 * The first valid object found is kept; later calls do nothing, and the default object
	 * returned for an unknown id is not stored.
	 */
	private void setObj(JRoom room) {
		if (obj != null) {
			return;
		}

		// This local shadows the field; the field is set only after the checks below.
		JObj obj = room.getObj(objectID);
		if (obj == null || obj == Selvoza.getDefaultObj()) {
			return;
		}

		this.obj = obj;
	}
	/**
	 * @return The JObj managed by the JTileObject
	 */
	public JObj getObj() {
		return obj;
	}
	/**
	 * Draws nothing.
	 * @param room - The Room to which the JObj is attached to
	 */
	public void draw(JRoom room, float offsetX, float offsetY) {
	}
	/**
	 * Same as draw(room, 0, 0).
	 * @param room - The Room that use the JTileObject
	 */
	public void draw(JRoom room) {
		draw(room, 0, 0);
	}
}

package selvoza.tile;

import selvoza.core.graphics.JRoom;

/**
 * Interface for TileMap layers methods.<br>
 * You can create custom map layers to add unusual stuff to the TileMap (3D view for example).
 * @see JTileMap
 * @see LayerSettings
 */
public interface JTileMapLayer {
	/**
	 * Needs settings to be set first.
	 */
	default String getName() {
		return getSettings().getName();
	}
	/**
	 * Set default layer settings.
	 * @param settings - The layer settings
	 */
	void setSettings(LayerSettings settings);
	/**
	 * @return The layer settings
	 */
	LayerSettings getSettings();
	/**
	 * Return a deterministic identifier for the layer.
	 */
	int getId();
	/**
	 * Draw the layer to the Room.<br>
	 * @param room - The room where the layer needs to be drawn
	 */
	void drawLayer(JRoom room);
	/**
	 * Get the tile id at the specified position on layer
	 * @param x - The x position
	 * @param y - The y position
	 * @return The tile id for the specified position
	 */
	int getTileId(float x, float y);
}

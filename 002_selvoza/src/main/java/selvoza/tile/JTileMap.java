package selvoza.tile;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.jlab.jml.model.JObjModel;
import selvoza.util.OrderedMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PMatrix;
import processing.core.PVector;

/**
 * TileMap<br>
 * <br>
 * This class contains a list of tiles to be attributed to a layer in a room.
 *
 */
public class JTileMap {
	/**
	 * Empty tile constant<br>
	 * <li>If you want to draw nothing for a specific tile id, you can use this tile.</li>
	 */
	public final JTile EMPTY_TILE;
	/**
	 * The number of layers added to the tilemap
	 */
	private int layerCount = 0;
	/**
	 * The tilesets for the tilemap.
	 */
	private OrderedMap<String, JTileset> tilesets = new OrderedMap<String, JTileset>();
	/**
	 * The layers that form the tilemap
	 */
	private HashMap<String, JTileMapLayer> layers = new OrderedMap<String, JTileMapLayer>();
	/**
	 * The tiles that the tilemap contains<br>
	 * Associate a tile to a global id
	 */
	private HashMap<Integer, JTile> tiles = new HashMap<Integer, JTile>(32);
	/**
	 * Tilemap background color
	 */
	private Integer bgColor = null;

	/**
	 * width and height count tiles, not pixels; tileCount is their product.
	 */
	private int tileWidth, tileHeight, width, height, tileCount;
	// Custom tileset property to change the animation frequency of all animations
	float frequency = 1f;
	// Bit flags of the TMX map format
	// Bit 32 is the horizontal flip flag
	static final int FLIPPED_HORIZONTALLY_FLAG = 0x80000000;

	// Bit 31 is the vertical flip flag
	static final int FLIPPED_VERTICALLY_FLAG = 0x40000000;

	// Bit 30 is the anti-diagonal flag (top-left <-> bottom-right axis flip
	// usually associated with 90 degrees clockwise rotation plus a horizontal
	// flip)
	static final int FLIPPED_DIAGONALLY_FLAG = 0x20000000;

	// Bits 1-29 are the ID mask
	static final int ID_MASK = 0x1FFFFFFF;

	/**
	 * Quarter turn used for the anti-diagonal flag.
	 */
	static final float PI_DIV_2 = PConstants.PI / 2;

	/**
	 * Create a tilemap
	 * @param tileWidth - The horizontal tile size in pixels
	 * @param tileHeight - The vertical tile size in pixels
	 * @param width - The number of horizontal part of tilemap layer
	 * @param height - The number of vertical part of tilemap layer
	 */
	public JTileMap(int tileWidth, int tileHeight, int width, int height) {
		this.width = width;
		this.height = height;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.tileCount = width * height;

		// Built with id 0 and no tileset, so it has no image and measures 0 by 0; getTile returns
		// it for any unknown id.
		EMPTY_TILE = new JTile(this, null, 0, null, null);
	}


	/**
	 * Create an empty tilemap
	 */
	public JTileMap() {
		this(0, 0, 0, 0);
	}

	/**
	 * Draw a single tile to the specified PGraphics
	 *
	 * @param canvas - The PGraphics where the tile will be drawn
	 * @param readId - The raw ID of the tile (might contain flip flags)
	 * @param indexInData - The index of the tile in the data array (for maps)
	 * @param matrix - The inverted canvas matrix used to skip tiles out of screen, can be null
	 * @param width - The requested width of the tile
	 * @param height - The requested height of the tile
	 * @param frequency - A multiplier of the animation frequency
	 */
	private void drawTile(PGraphics canvas, int readId, Integer indexInData, PMatrix matrix, float width, float height, float frequency) {
		// The top three bits carry flip flags and must be cleared before the lookup, otherwise a
		// flipped tile falls back to EMPTY_TILE.
		int id = readId & ID_MASK;
		JTile tile = getTile(id);
		float x = 0, y = 0;
		// Without a data index the tile is drawn at the current origin, so callers position it
		// with their own transform.
		if (indexInData != null) {
			x = tile.getX(indexInData);
			y = tile.getY(indexInData);
		}

		if (matrix != null) {
			if (isTileOutOfScreen(tile, canvas, x, y, matrix)) {
				return;
			}
		}

		boolean horizontalFlip = checkFlag(readId, FLIPPED_HORIZONTALLY_FLAG);
		boolean verticalFlip = checkFlag(readId, FLIPPED_VERTICALLY_FLAG);
		boolean diagonalFlip = checkFlag(readId, FLIPPED_DIAGONALLY_FLAG);

		// Flip transforms are applied after translation so they mirror the tile around its own
		// centre rather than the map origin.
		canvas.pushMatrix();
		{
			canvas.translate(x, y);
			// The diagonal flag is applied first; when it is set, a later horizontal or vertical
			// flip acts on the swapped axis, which is why their scale arguments are exchanged.
			if (diagonalFlip) {
				canvas.rotate(-PI_DIV_2);
				canvas.scale(-1, 1);
			}
			if (horizontalFlip) {
				canvas.scale(diagonalFlip ? 1 : -1, diagonalFlip ? -1 : 1);
			}
			if (verticalFlip) {
				canvas.scale(diagonalFlip ? -1 : 1, diagonalFlip ? 1 : -1);
			}

			tile.draw(canvas, width, height, frequency);
		}
		canvas.popMatrix();
	}
	/**
	 * Draw a specific tile at the specified position
	 * @param canvas
	 * @param readId
	 * @param width
	 * @param height
	 */
	public void drawTile(PGraphics canvas, int readId, float width, float height) {
		drawTile(canvas, readId, width, height, 1f);
	}
	/**
	 * Draw a specific tile at the specified position
	 * @param canvas
	 * @param readId
	 * @param width
	 * @param height
	 * @param frequency
	 */
	public void drawTile(PGraphics canvas, int readId, float width, float height, float frequency) {
		drawTile(canvas, readId, null, null, width, height, frequency);
	}
	/**
	 * Draw a specific tile at the specified position
	 * @param canvas
	 * @param readId
	 */
	public void drawTile(PGraphics canvas, int readId) {
		drawTile(canvas, readId, null, null, -1, -1, 1f);
	}
	/**
	 * Draw a specific tile at the specified position
	 * @param canvas
	 * @param readId
	 * @param indexInData
	 */
	public void drawTile(PGraphics canvas, int readId, int indexInData) {
		drawTile(canvas, readId, indexInData, null, -1, -1, 1f);
	}
	/**
	 * Return the image associated to the tile id.<br>
	 * @param id - The tile id to pick
	 * @return The image associated to the tile id.<br>
	 *
	 */
	PImage getTileImage(int id) {
		// Id 0 and negative ids mean no tile and yield no image.
		if (id <= 0) {
			return null;
		}
		return getTile(id).getImage();
	}
	/**
	 * Return the tile associated with the tile id.<br>
	 * If none, return the empty tile.
	 * @param id - Tile id
	 * @return Tile associated with the tile id
	 */
	public JTile getTile(int id) {
		JTile result = tiles.get(id);
		if (result == null) {
			return EMPTY_TILE;
		}
		return result;
	}
	/**
	 * @return The number of tile in the tilemap
	 */
	public int getTileCount() {
		return tileCount;
	}
	/**
	 * @return The width of the tilemap
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * @return The height of the tilemap
	 */
	public int getHeight() {
		return height;
	}
	/**
	 * @return The width of the tiles in the tilemap
	 */
	public int getTileWidth() {
		return tileWidth;
	}
	/**
	 * @return The height of the tiles in the tilemap
	 */
	public int getTileHeight() {
		return tileHeight;
	}
	/**
	 * Add a tileset to the tilemap
	 * @param tileset - The tileset to add
	 */
	public void addTileset(JTileset tileset) {
		if (tileset == null) {
			return;
		}
		// Adding the same tileset twice is ignored, so its tiles are not registered again under
		// new ids.
		if (tilesets.values().contains(tileset)) {
			return;
		}

		tilesets.put(tileset.getName(), tileset);

		int firstID = tileset.getFirstID();
		// A first id of -1 means none was set; the tileset then follows the tiles already added,
		// starting at one past their count.
		if (firstID == -1) {
			firstID = tiles.size() + 1;
		}

		// Global ids are first id plus local id, so a tileset with first id 1 puts local 0 at
		// global 1; overlapping ranges replace earlier tiles.
		for (Integer localID : tileset.getIDs()) {
			int globalID = firstID + localID;
			JTileAnimation animation = tileset.getAnimation(localID);
			List<JObjModel> objectgroup = tileset.getObjectgroup(localID);
			tiles.put(globalID, new JTile(this, tileset, localID, animation, objectgroup));
		}
	}

	/**
	 * Computed from insertion order and tile counts, which matches addTileset only when every
	 * tileset used the automatic first id; returns 0 for an unknown tileset.
	 */
	public final int getGlobalTileID(int localID, JTileset tileset) {
		if (!tilesets.values().contains(tileset)) {
			return 0;
		}

		int baseIndex = 0;
		for(JTileset ts : tilesets.values()) {
			if (ts == tileset) {
				break;
			}
			baseIndex += ts.getTileCount();
		}
		// Automatic first ids start at 1, one past the tiles before.
		return baseIndex + 1 + localID;
	}
	/**
	 * Set the background color of the tilemap
	 * @param color - The color index
	 */
	public final void setBackgroundColor(Integer color) {
		this.bgColor = color;
	}
	/**
	 * @return The background color of the tilemap
	 */
	public final Integer getBackgroundColor() {
		return bgColor;
	}
	/**
	 * Add a new tile layer to the tilemap
	 * @param data - The tiles to display
	 * @param settings - Layer settings to use
	 */
	public final void addLayer(int[] data, LayerSettings settings) {
		JTileMapLayer layer = new TileLayer(data);
		layer.setSettings(settings);
		addLayer(layer);
	}
	/**
	 * Add an objectgroup layer to the tilemap<br>
	 * It draws the objects of the room that are assigned to this layer.
	 * @param settings - Layer settings to use
	 */
	public final void addLayer(LayerSettings settings) {
		JTileMapLayer layer = new ObjectGroup();
		layer.setSettings(settings);
		addLayer(layer);
	}
	/**
	 * Add an image tilemap layer
	 * @param imageFilePath - File path to the layer image
	 * @param settings - Layer settings to use
	 */
	public final void addLayer(String imageFilePath, LayerSettings settings) {
		JTileMapLayer layer = new ImageLayer(imageFilePath);
		layer.setSettings(settings);
		addLayer(layer);
	}

	public final void addLayer(JTileMapLayer layer) {
		// Layers are keyed by name, so a new layer with an existing name replaces the old one; the
		// OrderedMap gives the draw order.
		layers.put(layer.getSettings().getName(), layer);
	}
	/**
	 * Get the layer with the specified name
	 * @param name - The name of the layer
	 * @return The layer with the specified name
	 */
	public final JTileMapLayer getLayer(String name) {
		return layers.get(name);
	}
	/**
	 * @return All the layers of the tilemap
	 */
	public final Collection<JTileMapLayer> getLayers() {
		return layers.values();
	}
	/**
	 * @return The names of all the layers of the tilemap
	 */
	public final String[] getLayerNames() {
		Set<String> keySet = layers.keySet();
		return keySet.toArray(new String[keySet.size()]);
	}
	/**
	 * Remove a layer from the tilemap
	 * @param name - The name of the layer to remove
	 */
	public final void removeLayer(String name) {
		layers.remove(name);
	}
	/**
	 * Remove the layer that has the specified deterministic id
	 * @param id - The id of the layer to remove
	 */
	public final void removeLayer(int id) {
		// Every layer with the id is removed while the values view is being iterated.
		for (JTileMapLayer layer : layers.values()) {
			if (layer.getId() == id) {
				layers.remove(layer.getSettings().getName());
			}
		}
	}

	/**
	 * Clear tilemap<br>
	 * Delete layers, tiles, tilesets
	 */
	public final void clear() {
		layers.clear();
		tiles.clear();
		tilesets.clear();
	}
	/**
	 * Shortcut to draw the tilemap to the Room.<br>
	 * @param room - The Room where the TileMap needs to be drawn
	 */
	public void draw(JRoom room) {
		// Style and matrix are saved around all layers so per-layer tint and parallax do not leak
		// to the room.
		PGraphics canvas = room.getCanvas();
		canvas.pushStyle();
		canvas.pushMatrix();
		for (JTileMapLayer layer : layers.values()) {
			layer.drawLayer(room);
		}
		canvas.popMatrix();
		canvas.popStyle();
	}

	/**
	 * Manually draw a TileMap layer
	 * @param name - The layer to draw
	 * @param room - The room where the layer is drawn
	 * @param x - Unused
	 * @param y - Unused
	 */
	public void drawLayer(String name, JRoom room, float x, float y) {
		JTileMapLayer layer = layers.get(name);
		if (layer != null) {
			layer.drawLayer(room);
		}
		else {
			Selvoza.exception("Layer not found : " + name);
		}
	}

	/**
	 * Shared scratch vectors make isTileOutOfScreen allocation-free but not usable from more than
	 * one thread at once.
	 */
	private static PVector parentUpperLimitVector = new PVector();
	private static PVector parentLowerLimitVector = new PVector();
	/**
	 * Make a calculation to check if the tile can be drawn to the canvas
	 * @param tile - The tile to check
	 * @param g - The PGraphics where the tile is drawn
	 * @param x - The horizontal position of the tile
	 * @param y - The vertical position of the tile
	 * @param reverseMatrix - The reverse transform matrix
	 * @return True if the tile is outside the visible area, false if not
	 */
	private final boolean isTileOutOfScreen(JTile tile, PGraphics g, float x, float y, PMatrix reverseMatrix) {
		parentUpperLimitVector.set(g.width, g.height);
		parentLowerLimitVector.set(0, 0);
		// The canvas corners are mapped back into map space with the inverted matrix, so the test
		// works under any camera, parallax and offset.
		reverseMatrix.mult(parentLowerLimitVector, parentLowerLimitVector);
		reverseMatrix.mult(parentUpperLimitVector, parentUpperLimitVector);
		// Integer halves of the tile size, measured from the centre given by JTile.getX and getY.
		int halfTileWidth = tile.getWidth() / 2;
		int halfTileHeight = tile.getHeight() / 2;

		if (x - halfTileWidth > parentUpperLimitVector.x) {
			return true;
		}
		if (y - halfTileHeight > parentUpperLimitVector.y) {
			return true;
		}
		if (x + halfTileWidth < parentLowerLimitVector.x) {
			return true;
		}
		if (y + halfTileHeight < parentLowerLimitVector.y) {
			return true;
		}
		return false;
	}
	/**
	 * Return the tile id for the specified layer at the specified position
	 * @param layerName - The layer to check
	 * @param x - The x position
	 * @param y - The y position
	 * @return The tile for the specified layer at the specified position
	 */
	public int getTileId(String layerName, float x, float y) {
		JTileMapLayer layer = layers.get(layerName);
		if (layer == null) {
			return 0;
		}
		return layer.getTileId(x, y);
	}
	/**
	 * Base class for the layers of the tilemap
	 */
	private abstract class TileMapLayer implements JTileMapLayer {
		/**
		 * The deterministic id
		 */
		private int id;
		LayerSettings settings;
		TileMapLayer() {
			// Ids count up per map from 1 and are never reused, even after a layer is removed.
			JTileMap.this.layerCount++;
			id = JTileMap.this.layerCount;
		}
		@Override
		public final int getId() {
			return id;
		}
		@Override
		public abstract void drawLayer(JRoom room);
		@Override
		public abstract int getTileId(float x, float y);


		@Override
		public void setSettings(LayerSettings settings) {
			this.settings = settings;
		}
		@Override
		public LayerSettings getSettings() {
			return settings;
		}
	}
	private class TileLayer extends TileMapLayer {
		/**
		 * Contains tiles of the current layer
		 */
		private int[] data;

		TileLayer(int[] data) {
			super();
			this.data = data;
		}

		@Override
		public int getTileId(float x, float y) {
			x -= getSettings().getOffsetX();
			y -= getSettings().getOffsetY();

			// The position is relative to the layer offset; a point outside the map has no tile.
			if (x < 0 || y < 0 || x >= width * tileWidth || y >= height * tileHeight) {
				return 0;
			}
			int col = (int) (x / tileWidth);
			int row = (int) (y / tileHeight);
			int index = col + (row * width);
			return data[index];
		}

		@Override
		public void drawLayer(JRoom room) {
			if (!getSettings().isVisible()) {
				return;
			}

			PGraphics canvas = room.getCanvas();
			canvas.pushStyle();
			canvas.pushMatrix();
			// CENTER matches JTile.getX and getY, which return the tile centre.
			canvas.imageMode(PConstants.CENTER);
			applyParallax(room, getSettings().getParallaxX(), getSettings().getParallaxY());
			canvas.translate(getSettings().getOffsetX(), getSettings().getOffsetY());
			canvas.tint(canvas.color(getSettings().getTintColor(), getSettings().getOpacity()));
			// The matrix is read after parallax and offset are applied so culling uses the layer's
			// final transform.
			PMatrix matrix = canvas.getMatrix();
			matrix.invert();
			if (matrix != null) {
				for (int i = 0; i < data.length; i++) {
					// Zero in the data marks an empty cell and is skipped.
					if (data[i] != 0) {
						drawTile(canvas, data[i], i, matrix, -1, -1, 1f);
					}
				}
			}
			canvas.popMatrix();
			canvas.popStyle();
		}
	}
	/**
	 * Layer that draws the room objects assigned to it
	 *
	 */
	private class ObjectGroup extends TileMapLayer {

		private ObjectGroup() {
			super();
		}

		@Override
		public void drawLayer(JRoom room) {
			if (!getSettings().isVisible()) {
				return;
			}

			PGraphics canvas = room.getCanvas();
			canvas.pushStyle();
			canvas.pushMatrix();
			applyParallax(room, getSettings().getParallaxX(), getSettings().getParallaxY());

			// Same shift that applyParallax puts on the canvas, handed to each object as an
			// offset.
			float parallaxOffsetX = -(room.getCamera().getX() * (getSettings().getParallaxX() - 1f));
			float parallaxOffsetY = -(room.getCamera().getY() * (getSettings().getParallaxY() - 1f));
			for (JObj obj : room.getAll()) {
				if (obj.getTileMapLayer() != null && obj.getTileMapLayer().equals(settings.getName())) {
					canvas.tint(getSettings().getTintColor());
					drawObj(obj, parallaxOffsetX, parallaxOffsetY);
				}
			}
			canvas.popMatrix();
			canvas.popStyle();
		}

		private void drawObj(JObj obj, float offsetX, float offsetY) {
			if (obj == null) {
				return;
			}

			obj.setOffset(offsetX, offsetY);
			if (obj.isSetup() && obj.isActive() && obj.isVisible()) {
				if (obj.isUpdatingOffscreen() || obj.isOnScreen()) {
					obj.display();
				}
			}
		}

		@Override
		public int getTileId(float x, float y) {
			return 0;
		}


	}
	private class ImageLayer extends TileMapLayer {
		/**
		 * The layer image
		 */
		private PImage image;
		private String imageFilePath;
		ImageLayer(String imageFilePath) {
			super();
			image = null;
			this.imageFilePath = imageFilePath;
		}

		@Override
		public int getTileId(float x, float y) {
			return 0;
		}
		@Override
		public void drawLayer(JRoom room) {
			if (!getSettings().isVisible()) {
				return;
			}

			if (image == null) {
				// The image is loaded on the first visible draw and then kept.
				image = room.getParent().loadImage(imageFilePath);
			}

			PGraphics canvas = room.getCanvas();
			canvas.pushStyle();
			canvas.pushMatrix();
			canvas.imageMode(PConstants.CORNER);
			applyParallax(room, getSettings().getParallaxX(), getSettings().getParallaxY());
			canvas.translate(getSettings().getOffsetX(), getSettings().getOffsetY());
			canvas.tint(getSettings().getTintColor(), getSettings().getOpacity());
			canvas.image(image, 0, 0);
			canvas.popMatrix();
			canvas.popStyle();
		}
	}


	public final void setFrequency(float frequency) {
		this.frequency = frequency;
	}

	public final float getFrequency() {
		return frequency;
	}

	/**
	 * Check if the value have the bit flag of flag
	 * @param value - The integer that store the flags
	 * @param flag - The flags to check
	 * @return True if all the bits of flag are set in value
	 */
	static boolean checkFlag(int value, int flag) {
		// With a flag made of several bits, every bit must be set.
		return (value & flag) == flag;
	}
	/**
	 * Toggle the horizontal flip flag of a tile ID
	 * @param tileId - The tile ID to flip
	 * @return The flipped tile ID
	 */
	public static int flipTileHorizontally(int tileId) {
		// XOR toggles the flag, so calling it twice restores the original id.
		return tileId ^ FLIPPED_HORIZONTALLY_FLAG;
	}
	/**
	 * Toggle the vertical flip flag of a tile ID
	 * @param tileId - The tile ID to flip
	 * @return The flipped tile ID
	 */
	public static int flipTileVertically(int tileId) {
		return tileId ^ FLIPPED_VERTICALLY_FLAG;
	}
	/**
	 * Apply a parallax effect to the canvas
	 * @param room - The room to which the effect is applied
	 * @param parallaxX - The horizontal parallax value
	 * @param parallaxY - The vertical parallax value
	 */
	private static void applyParallax(JRoom room, float parallaxX, float parallaxY) {
		PGraphics canvas = room.getCanvas();
		float translateX = 0, translateY = 0;
		translateX = -room.getCamera().getX();
		translateY = -room.getCamera().getY();
		// A parallax of 1 leaves the canvas where the camera put it; 0.5 with the camera at x 200
		// shifts by 100, so the layer moves at half speed.
		canvas.translate(translateX * (parallaxX - 1f), translateY * (parallaxY - 1f));
	}


	/**
	 * Get the tileset with the specified index
	 * @param tilesetIndex - The index of the tileset
	 * @return The tileset with the specified index
	 * @see getTileset(String)
	 */
	public final JTileset getTileset(int tilesetIndex) {
		// Looks up by insertion position, not by first id.
		return tilesets.get(tilesetIndex);
	}
	/**
	 * Get the tileset with the specified name
	 * @param tilesetName - The name of the tileset
	 * @return The tileset with the specified name
	 * @see getTileset(int)
	 */
	public final JTileset getTileset(String tilesetName) {
		return tilesets.get(tilesetName);
	}

	private String name;

	public final String setName(String name) {
		// Returns the name just set.
		return this.name = name;
	}
	public final String getName() {
		return name;
	}
}

package selvoza.tile;

import selvoza.core.graphics.JSprite;
import selvoza.core.graphics.Selvoza;
import selvoza.jlab.jml.model.JObjModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import processing.core.PGraphics;
import processing.core.PImage;

/**
 * Tileset used to create the tilemap
 *
 */
public class JTileset {

	/* Small margin added to the drawn tile size */
	private static final float IMAGE_EPSILON = 0.0004f;

	private PImage image;
	private final HashMap<Integer, PImage> tileImages;
	private int tileWidth, tileHeight, columns, rows, spacing, margin;
	private String name = "";

	private int firstID = -1;
	private HashMap<Integer, List<JObjModel>> tileObjectgroups = new HashMap<>();
	private HashMap<Integer, JTileAnimation> animations = new HashMap<Integer, JTileAnimation>();
	/**
	 * Build a square tileset from the image<br>
	 * Can be used only if all the tiles in the image are related to the tileset configuration<br>
	 * Spacing : The space between two tiles<br>
	 * Margin : The space between the border of the image and the first tile
	 * @param image - The tileset image
	 * @param tileWidth - The tile width
	 * @param tileHeight - The tile height
	 * @param margin - The margin between the image and the tile
	 * @param spacing - The space between two tiles
	 */
	public JTileset(PImage image, int tileWidth, int tileHeight, int margin, int spacing) {
		if (image == null) {
			Selvoza.exception("The image cannot be null for JTileset");
		}

		this.image = image;

		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.spacing = spacing;
		this.margin = margin;

		// With margin on both sides and one spacing fewer than tiles, a 100 px image, 16 px tiles,
		// margin 2 and spacing 1 gives (100-4+1)/17 = 5 columns; integer division drops any
		// remainder.
		columns = (image.width - margin * 2 + spacing) / (tileWidth + spacing);
		rows = (image.height - margin * 2 + spacing) / (tileHeight + spacing);

		if ((rows % 1 != 0) || (columns % 1 != 0)) {
			Selvoza.exception("Incompatible image size with current tileset configuration");
		}

		int tileCount = columns * rows;
		tileImages = new HashMap<Integer, PImage>();
		// Cuts every tile out now so the sheet can be released; afterwards getTileImage only
		// returns cached tiles.
		for (int i = 0; i < tileCount; i++) {
			getTileImage(i);
		}
		this.image = null;
	}
	/**
	 * Build the tileset by using a list of image
	 * @param images - The list of image to use
	 */
	public JTileset(HashMap<Integer, PImage> images) {
		// The map is used as given, so its keys become the tileset's local ids.
		tileImages = images;
	}

	public void addAnimation(int tileId, JTileAnimation animation) {
		animation.setTileset(this);
		this.animations.put(tileId, animation);
	}

	public JTileAnimation getAnimation(int tileId) {
		return animations.get(tileId);
	}

	void addObjectgroup(int tileId, List<JObjModel> objectgroup) {
		tileObjectgroups.put(tileId, objectgroup);
	}

	List<JObjModel> getObjectgroup(int tileId) {
		return tileObjectgroups.get(tileId);
	}

	public Set<Integer> getIDs() {
		return tileImages.keySet();
	}

	/**
	 * @return The tile width
	 */
	public int getTileWidth() {
		return tileWidth;
	}
	/**
	 * @return The tile height
	 */
	public int getTileHeight() {
		return tileHeight;
	}
	/**
	 * Draw the specified tile to the PGraphics
	 * @param canvas
	 * @param tileId
	 */
	public void drawTile(PGraphics canvas, int tileId) {
		drawTile(canvas, tileId, -1, -1);
	}

	/**
	 * Draw the specified tile to the PGraphics
	 * @param canvas
	 * @param tileId
	 * @param displayWidth
	 * @param displayHeight
	 */
	public void drawTile(PGraphics canvas, int tileId, float displayWidth, float displayHeight) {
		PImage tileImage = getTileImage(tileId);

		if ((displayWidth >= 0) && (displayHeight >= 0)) {
			// The small epsilon widens the image slightly so neighbouring tiles overlap by a
			// fraction of a pixel.
			canvas.image(tileImage, 0, 0, displayWidth + IMAGE_EPSILON, displayHeight + IMAGE_EPSILON);
		} else {
			canvas.image(tileImage, 0, 0, tileImage.width + IMAGE_EPSILON, tileImage.height + IMAGE_EPSILON);
		}
	}
	/**
	 * Get the image related to a tile
	 * @param tileID - The tile ID
	 * @return The image associated to the tile
	 */
	public PImage getTileImage(int tileID) {
		PImage tileImage = tileImages.get(tileID);
		if (tileImage != null) {
			return tileImage;
		}

		if (image != null) {
			// No tileImage for this ID
			// Let's extract it from the big image
			int col = tileID % columns;
			int row = tileID / columns;
			// Offsets add the margin once and spacing for each earlier column.
			int upperLeftX = (tileWidth + (col != 0 ? spacing : 0)) * col + margin;
			int upperLeftY = (tileHeight + (row != 0 ? spacing : 0)) * row + margin;
			// Only possible while the sheet is still held, which is during construction.
			tileImage = image.get(upperLeftX, upperLeftY, tileWidth, tileHeight);
			tileImages.put(tileID, tileImage);
		}
		return tileImage;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

	public int getTileCount() {
		return tileImages.size();
	}

	public int getColumnCount() {
		return columns;
	}

	public int getRowCount() {
		return rows;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Assumes local ids run from 0 to count minus 1; a tileset built from a map with gaps gives
	 * null frames.
	 */
	public JSprite createSprite() {
		ArrayList<PImage> images = new ArrayList<PImage>();
		for (int i = 0; i < this.getTileCount(); i++) {
			images.add(this.getTileImage(i));
		}
		return JSprite.fromImages(images);
	}

	public void setFirstID(int firstID) {
		this.firstID = firstID;
	}

	public int getFirstID() {
		return firstID;
	}
}

package selvoza.tile;

import selvoza.jlab.jml.model.JObjModel;

import java.util.List;

import processing.core.PGraphics;
import processing.core.PImage;

/**
 * Tile
 *
 */
public class JTile {
	/**
	 * The Tilemap to which the tile is related
	 */
	private JTileMap tileMap;
	/**
	 * The unique tile identifier
	 */
	private int id;
	/**
	 * The animation for the tile
	 */
	private JTileAnimation animation = null;
	private int width;
	private int height;
	List<JObjModel> objectgroup = null;
	private JTileset tileset;


	/**
	 * The id is the tileset-local id, not the global id the map stores this tile under; getImage
	 * looks it up in the tileset directly.
	 */
	JTile(JTileMap tileMap, JTileset tileset, int localID, JTileAnimation animation, List<JObjModel> objectgroup) {
		this.tileMap = tileMap;
		this.id = localID;
		this.animation = animation;
		this.objectgroup = objectgroup;
		this.tileset = tileset;

		// For an animated tile the size is the largest frame in each direction, so frames of
		// different sizes still fit the culling box; frames with no image are ignored and an
		// animation with no frames gives 0 by 0.
		if (animation != null) {
			// Pick the biggest width/height from the animation
			int maxWidth = 0;
			int maxHeight = 0;
			for (int i = 0; i < animation.getFrameCount(); i++) {
				PImage tileImage = animation.getTileset().getTileImage(animation.getTileID(i));
				if (tileImage != null)  {
					if (tileImage.width > maxWidth) {
						maxWidth = tileImage.width;
					}
					if (tileImage.height > maxHeight) {
						maxHeight = tileImage.height;
					}
				}
			}
			width = maxWidth;
			height = maxHeight;
		}
		else {
			// A tile with no tileset, such as EMPTY_TILE, keeps width and height at 0.
			PImage image = getImage();
			if (image != null) {
				width = image.width;
				height = image.height;
			}

		}
	}
	/**
	 * @return The PImage associated with this tile.
	 */
	public final PImage getImage() {
		if (tileset == null) {
			return null;
		}
		return tileset.getTileImage(id);
	}
	/**
	 * @return The TileMap to which the tile is related
	 */
	public final JTileMap getTileMap() {
		return tileMap;
	}
	/**
	 * @return The unique tile identifier
	 */
	public final int getId() {
		return id;
	}
	public final int getWidth() {
		return width;
	}
	public final int getHeight() {
		return height;
	}
	public final float getX(int indexInData) {
		// Column times tile width plus half this tile's width gives the image centre, matching the
		// CENTER image mode of tile layers; for a map 10 wide with 16 px tiles, index 23 on a 16
		// px tile gives 16*3+8 = 56.
		return tileMap.getTileWidth() * (indexInData % tileMap.getWidth()) + width / 2f;
	}
	public final float getY(int indexInData) {
		// Tiles are anchored to the bottom of their cell, so taller tiles grow upward; index 23,
		// map 10 wide, 16 px cells, 32 px tile gives 16*2+16-16 = 16.
		int tileHeight = tileMap.getTileHeight();
		return tileHeight * (indexInData / tileMap.getWidth()) + tileHeight
				- height / 2f;
	}
	/**
	 * @return The animation for the tile
	 */
	public final JTileAnimation getAnimation() {
		return animation;
	}
	/**
	 * @return True if the tile has animation
	 */
	public final boolean isAnimated() {
		return animation != null;
	}
	public final void draw(PGraphics g) {
		draw(g, -1, -1);
	}
	public final void draw(PGraphics g, float width, float height) {
		draw(g, width, height, 1f);
	}
	public final void draw(PGraphics g, float width, float height, float frequency) {
		// A width or height below 0 means the tileset draws the image at its own size.
		if (!isAnimated()) {
			tileset.drawTile(g, id, width, height);
		}
		else {
			// The map-wide frequency is multiplied by the per-call one and pushed to the timer on
			// every draw, so a change to either takes effect on the next frame.
			animation.setFrequency(tileMap.frequency * frequency);
			tileset.drawTile(g, animation.getCurrentTileId(), width, height);
		}
	}

	public final JTileset getTileset() {
		return tileset;
	}
	@Override
	public final String toString() {
		if (tileset == null) {
			return "Tile : Empty";
		}
		else {
			return "Tile : " + tileset.getName() + "_" + getId();
		}
	}

}

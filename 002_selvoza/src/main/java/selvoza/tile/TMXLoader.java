/*
 * Reads an orthogonal Tiled TMX map with CSV layer data and builds two things from it: a JTileMap
 * and a JRoomModel with one layer that holds every object model and tile collision shape. The
 * constructor resolves the path, loads the XML through the running PApplet and calls parse. parse
 * reads the map attributes and the tilesets, then each tile, object and image layer in document
 * order. createRoom later builds the room from that model and the tile map. Tilesets and templates
 * are cached in static maps shared by every loader, while transformed tile collision masks are
 * cached per loader, keyed by the full tile id with its flip flags; parseTileCollisionMask must
 * fill that cache before createCollisionMaskInstance or applyCollisionMaskToObjModel read it.
 */
package selvoza.tile;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.JShapeType;
import selvoza.core.graphics.Selvoza;
import selvoza.jlab.jml.JMLModel;
import selvoza.jlab.jml.model.JLayerModel;
import selvoza.jlab.jml.model.JObjModel;
import selvoza.jlab.jml.model.JRoomModel;
import selvoza.jlab.jml.model.JSpriteModel;
import selvoza.jlab.jml.model.JTextStyleModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import processing.core.PConstants;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.XML;

/**
 * A TMX Loader.
 * 
 * <h3>Class creation info</h3>
 * <i>type from map</i>
 * <p>The map class is taken from a map class written as <i>"class Name"</i> or <i>"java Name"</i>, otherwise from the <i>"class"</i> property of the map.</p>
 * <i>type from objects (CASE 1)</i>
 * <p>Here you normally have the <i>type</i> property set, if not, the TMXLoader will create a generic <i>JObjModel</i>.</p>
 * <i>type from objects (CASE 2)</i>
 * <p>If in the Object Properties there is a <i>"class"</i> property, the TMXLoader uses it as class type and ignores the <i>type</i> property.</p>
 * 
 * <h3>Objects types info</h3>
 * <p>The object types you can create by default</p>
 * <ul><li>Rectangle</li>
 * <li>Ellipse</li>
 * <li>Polygon</li>
 * <li>Text</li>
 * <li>Tile</li>
 * </ul>
 * 
 * <h3>Usage</h3>
 * <i>create the room (example)</i>
 * 
 *  <pre>{@code 
 *  public MyRoom roomExample(String fileName) {
 *      TMXLoader loader = new TMXLoader(fileName);
 *      return loader.createRoom(MyRoom.class);
 *  }
 *  }</pre>
 */
public class TMXLoader {
	/** The default .tmx file extension */
	private static final String EXTENSION = ".tmx";

	/**
	 * Load the room instance using default settings, you can call this method
	 * 
	 * @param fileName
	 *            the .tmx file path
	 * @return a room template of JRoom
	 */
	public static final JRoom loadRoom(String fileName) {
		// Passing JRoom means the room class still comes from the map when it names one, and is
		// JRoom otherwise.
		return loadRoom(fileName, JRoom.class);
	}

	/**
	 * Load the room instance using default settings, you can call this method
	 * 
	 * @param fileName
	 *            the .tmx file path
	 * @param roomClass
	 *            the room Class to load
	 * @param <T>
	 *            the room type to load
	 * @return a room template of type T (if the TMX file pack a compatible
	 *         class for T)
	 */
	public static final <T extends JRoom> T loadRoom(String fileName, Class<T> roomClass) {
		T result = null;
		// A null class skips reading the file entirely and returns null.
		if(roomClass != null) {
			result = new TMXLoader(fileName).createRoom(roomClass);
		}
		return result;
	}

	/**
	 * Create a new instance of this class
	 * 
	 * @param fileName
	 *            the .tmx file path
	 * @return a new TMXLoader instance
	 */
	public static final TMXLoader load(String fileName) {
		// The map is read and parsed inside the constructor, so file problems show up here rather
		// than at createRoom.
		return new TMXLoader(fileName);
	}

	/**
	 * Create a new TMX Loader. The TMX Loader uses the main PApplet to load the
	 * file.
	 * 
	 * @param fileName
	 *            the .tmx file path
	 */
	public TMXLoader(String fileName) {

		// Every later XML and image load goes through the parent PApplet, so its presence is
		// checked before anything is read.
		if (Selvoza.getParent() == null) {
			Selvoza.exception(
					"Selvoza has not found a main PApplet, try to wrtite Selvoza.start(this) at the beginning of your setup() method.");
		}

		// The check ignores case, so "map.TMX" is kept as is while "map" becomes "map.tmx" and
		// "map.xml" becomes "map.xml.tmx".
		if (!fileName.toLowerCase().endsWith(EXTENSION)) {
			fileName += EXTENSION;
		}

		XML xml = Selvoza.getParent().loadXML(JSpriteModel.getAbsolutePath(fileName));
		// Must be set before parse, which uses it for the tile map name and the room's tile_map
		// property.
		this.fileName = fileName;
		parse(xml);

		// The transformed masks are only needed while parsing; the placed instances were already
		// copied from them with copyIn.
		tileCollisionMaskCache.clear();
	}

	/**
	 * after the TMXLoader is build it has all the possibility used in the loader.
	 * It isn't only a builder of the room but you can still use this class
	 * information to build your project.
	 * 
	 * @return the TileMap builded in the loader.
	 */
	public JTileMap getTileMap() {
		return tileMap;
	}

	@SelvozaInternalMember
	public JRoomModel getRoomModel() {
		return roomModel;
	}

	// LAYER CACHING
	private HashMap<Integer, List<JObjModel>> tileCollisionMaskCache = new HashMap<Integer, List<JObjModel>>();
	
	/**
	 * Keyed by absolute tileset path and static, so a tileset file is read once and the same
	 * JTileset object is reused by later loaders.
	 */
	private static HashMap<String,JTileset> tilesetCache = new HashMap<String,JTileset>();
	/**
	 * Keyed by absolute template path, shared by all loaders like the tileset cache.
	 */
	private static HashMap<String,XML> templateCache = new HashMap<String,XML>();
	/**
	 * An empty object element used as the template of objects without one, so the template-aware
	 * getters fall through to their defaults instead of needing a null check.
	 */
	private static XML DEFAULT_TEMPLATE = null;
	
	static {
		try {
			DEFAULT_TEMPLATE = XML.parse("<object/>");
		} catch (IOException | ParserConfigurationException | SAXException e) {
			e.printStackTrace();
		}
	}

	// LOADING
	private JTileMap tileMap;
	private String fileName;
	private JRoomModel roomModel;

	/**
	 * Map tile size in pixels, read in parse and used for the room's pixel size.
	 */
	private int tileWidth = 0;
	private int tileHeight = 0;

	/**
	 * Runs once from the constructor: map attributes and properties first, then every tileset,
	 * then every layer in file order, and only at the end names the shared layer model.
	 */
	private void parse(XML xml) {

		HashMap<String, String> roomProperties = getProperties(xml);

		int width = xml.getInt("width");
		int height = xml.getInt("height");
		tileWidth = xml.getInt("tilewidth");
		tileHeight = xml.getInt("tileheight");

		// "class Door" or "java Door" gives Door; any other form such as plain "Door" gives null,
		// and then the map's "class" custom property is used.
		String roomType = xml.getString("class", null);
		String roomClassName = javaClassNameFromString(roomType);
		if (roomClassName == null) {
			roomClassName = roomProperties.get("class");
		}

		String bgColorString = xml.getString("backgroundcolor");
		// "#336699" becomes 0xFF336699; a missing attribute gives null, which is passed on as the
		// background color.
		Integer bgColor = hexStringToColor(bgColorString);

		tileMap = new JTileMap(tileWidth, tileHeight, width, height);
		tileMap.setBackgroundColor(bgColor);
		tileMap.setName(removeExtension(fileName));

		if (!xml.getString("orientation").equals("orthogonal")) {
			Selvoza.exception("Only orthogonal map are supported");
		}

		roomModel = new JRoomModel();
		// The model's default layer is dropped; the single layer built below gets the id "Base
		// Layer" at the end and receives every model from this map.
		roomModel.removeLayerModel("Base Layer");
		roomModel.setParent(Selvoza.getParent());
		// The room size is in pixels, e.g. 40 tiles of 16 px gives a width of 640.
		roomModel.setProperty("width", width * tileWidth);
		roomModel.setProperty("height", height * tileHeight);
		roomModel.setProperty("tile_map", fileName);
		roomModel.setProperty("background_color", bgColor);
		if (roomClassName != null) {
			roomModel.setProperty("class", roomClassName);
		}
		assignCustomProperties(roomProperties, roomModel);

		// Tilesets are added before any layer so that tile ids in layer data and objects can be
		// resolved with getTile.
		for (XML tilesetXML : xml.getChildren("tileset")) {
			tileMap.addTileset(parseTileset(tilesetXML));
		}

		JLayerModel layerModel = new JLayerModel();
		getRoomModel().addLayerModel(layerModel);

		// Walking all children in document order keeps Tiled's stacking order for tile, object and
		// image layers; other children such as tileset or properties match no branch.
		for (XML layerXML : xml.getChildren()) {
			if (layerXML.getName().equals("layer")) {

				LayerSettings settings = layerSettingsFromXML(layerXML);
				XML dataXML = layerXML.getChild("data");

				// Only CSV data is decoded by parseCSVData.
				if (!dataXML.getString("encoding").equals("csv")) {
					Selvoza.exception("only csv encoded supperted.");
				}
				int[] data = parseCSVData(dataXML.getContent());

				for (int i = 0; i < data.length; i++) {
					// Builds and caches the flipped collision shapes of this cell's tile, which
					// the next line turns into instances placed at cell i.
					parseTileCollisionMask(data[i]);

					for (JObjModel model : createCollisionMaskInstance(settings, data[i], i)) {
						layerModel.addModel(model, true);
					}
				}
				// The tile layer is added after its collision instances, with the raw ids
				// including flip flags.
				tileMap.addLayer(data, settings);
			}

			if (layerXML.getName().equals("objectgroup")) {
				LayerSettings settings = layerSettingsFromXML(layerXML);

				List<JObjModel> models = new ArrayList<JObjModel>();
				// Object layers add no tile data; their objects become models in the shared layer,
				// and tileMap gets a layer holding only the settings.
				parseObjectGroup(layerXML, models);

				for (int i = 0; i < models.size(); i++) {
					JObjModel model = models.get(i);
					layerModel.addModel(model, false);
				}
				tileMap.addLayer(settings);
			}

			if (layerXML.getName().equals("imagelayer")) {
				LayerSettings settings = layerSettingsFromXML(layerXML);

				// Each image child adds a separate tile map layer with the same layer settings.
				for (XML imageXML : layerXML.getChildren()) {
					if (imageXML.getName().equals("image")) {
						String imageFilePath = JSpriteModel.getAbsolutePath(imageXML.getString("source"));
						tileMap.addLayer(imageFilePath, settings);
					}
				}
			}
		}

		// The id is set after all models are added, so the new layer takes the name of the removed
		// default layer.
		layerModel.setProperty("id", "Base Layer");
		layerModel.setProperty("editable", false);
		layerModel.setProperty("from_external_map", true);
	}

	/**
	 * Builds a JTileset from an embedded tileset element or from the external file named in
	 * source, reading the sheet image, per-tile images, animations and per-tile object groups.
	 */
	private JTileset parseTileset(XML tilesetXML) {
		PImage image = null;
		HashMap<Integer,PImage> imagesGroup = null;

		int margin = 0;
		int spacing = 0;
		String source = JSpriteModel.getAbsolutePath(tilesetXML.getString("source"));
		JTileset tileset;
		int firstgid = 0;
		// Tilesets with an external source are cached statically by absolute path and shared
		// across all loaders. On a cache hit the firstgid from this map is applied to the shared
		// tileset, so the map adding it next places its tiles at this map's ids.
		if (source == null || tilesetCache.get(source) == null) {
			// firstgid sits on the map's tileset reference, so it is read before tilesetXML is
			// replaced with the external file's root.
			firstgid = tilesetXML.getInt("firstgid", 0);

			if (source != null) {

				tilesetXML = Selvoza.getParent().loadXML(source);
			}
			XML imageXML = tilesetXML.getChild("image");
			if (imageXML != null) {
				image = Selvoza.getParent().loadImage(JSpriteModel.getAbsolutePath(imageXML.getString("source")));
			}

			int tilesetTileWidth = tilesetXML.getInt("tilewidth");
			int tilesetTileHeight = tilesetXML.getInt("tileheight");
			String name = tilesetXML.getString("name");
			margin = tilesetXML.getInt("margin", 0);
			spacing = tilesetXML.getInt("spacing", 0);

			XML[] tilesXML = tilesetXML.getChildren("tile");

			// Without a sheet image the tileset is built over imagesGroup, which the tile loop
			// below fills by local tile id.
			if (image != null) {
				tileset = new JTileset(image, tilesetTileWidth, tilesetTileHeight, margin, spacing);
			} else {
				imagesGroup = new HashMap<>();
				tileset = new JTileset(imagesGroup);
			}
			
			tileset.setFirstID(firstgid);
			tileset.setName(name);
			
			for (XML tileXML : tilesXML) {
				// Tile ids here are local to the tileset, starting at 0, not map-global ids.
				int tileID = tileXML.getInt("id", 0);

				JTileAnimation animation = null;
				XML tileImgeXML = tileXML.getChild("image");

				if (tileImgeXML != null) {
					PImage tileImage = Selvoza.getParent()
							.loadImage(JSpriteModel.getAbsolutePath(tileImgeXML.getString("source")));
					imagesGroup.put(tileID, tileImage);
				}

				XML animationXML = tileXML.getChild("animation");
				if (animationXML != null) {
					// Each frame names a local tile id and a duration, added in file order.
					animation = new JTileAnimation();
					for (XML frame : animationXML.getChildren("frame")) {
						int ftileID = frame.getInt("tileid", 0);
						int duration = frame.getInt("duration", 0);
						animation.addFrame(ftileID, duration);
					}
					tileset.addAnimation(tileID, animation);
				}
	
				XML objectGroupXML = tileXML.getChild("objectgroup");				
				if (objectGroupXML != null) {
					List<JObjModel> models = new ArrayList<JObjModel>();
					// A tile's object group is parsed with the same object parser and stored by
					// tile id; these shapes are what parseTileCollisionMask later transforms.
					parseObjectGroup(objectGroupXML,models);
					tileset.addObjectgroup(tileID, models);
				}
			}
		} else {
			tileset = tilesetCache.get(source);
			tileset.setFirstID(tilesetXML.getInt("firstgid", 0));
		}
		
		// Embedded tilesets have no source path and are never cached.
		if(source != null) {
			tilesetCache.put(source, tileset);
		}

		return tileset;
	}

	/**
	 * For one full tile id, builds copies of the tile's collision shapes transformed by its flip
	 * flags and caches them under that id; a tile without an object group gets no entry, so later
	 * lookups find nothing.
	 */
	private void parseTileCollisionMask(int fullTileID) {
		// strip the three flip flags
		int tileID = fullTileID & JTileMap.ID_MASK;
		JTile tile = tileMap.getTile(tileID);

		List<JObjModel> objectgroup = tile.objectgroup;
		List<JObjModel> transformatedGroup = null;

		if (objectgroup != null) {
			// The key includes the flip flags, so the same tile placed flipped and unflipped gets
			// two separate cached groups.
			transformatedGroup = tileCollisionMaskCache.get(fullTileID);
			if (transformatedGroup == null) {
				transformatedGroup = new ArrayList<JObjModel>();
				for (JObjModel model : objectgroup) {

					JObjModel maskModel = new JObjModel();
					// The copy keeps the tile's own object group untouched, since it is shared by
					// every placement of the tile.
					model.copyIn(maskModel);
					
					Float[] polygonVertices = JObjModel.parse2DPolygon(maskModel.getProperty("polygon_2d").getString());
					float finalScaleX = 1f;
					float finalScaleY = 1f;
					float finalAngle = 0f;

					float collisionMaskX = maskModel.getProperty("position_x").getFloat();
					float collisionMaskY = maskModel.getProperty("position_y").getFloat();

					boolean horizontalFlip = JTileMap.checkFlag(fullTileID, JTileMap.FLIPPED_HORIZONTALLY_FLAG);
					boolean verticalFlip = JTileMap.checkFlag(fullTileID, JTileMap.FLIPPED_VERTICALLY_FLAG);
					boolean diagonalFlip = JTileMap.checkFlag(fullTileID, JTileMap.FLIPPED_DIAGONALLY_FLAG);

					// A diagonal flip is a 90° rotation followed by mirroring X; after it the
					// horizontal and vertical flips act on the swapped axes. Diagonal alone gives
					// scale (-1, 1), diagonal plus horizontal gives (-1, -1), and horizontal alone
					// gives (-1, 1) with angle 0.
					if (diagonalFlip) {
						finalAngle = JTileMap.PI_DIV_2;
						finalScaleX *= -1;
						finalScaleY *= 1;
					}

					if (horizontalFlip) {
						finalScaleX *= diagonalFlip ? 1 : -1;
						finalScaleY *= diagonalFlip ? -1 : 1;
					}
					if (verticalFlip) {
						finalScaleX *= diagonalFlip ? -1 : 1;
						finalScaleY *= diagonalFlip ? 1 : -1;
					}

					// Polygon vertices are moved to the mask's position, rotated about the tile
					// centre, mirrored, and moved back; a mirrored axis is then shifted by the
					// tile size so the shape stays inside the tile. For a 16 px tile flipped
					// horizontally, x = 4 becomes -4 and then 12.
					if (polygonVertices != null) {
						JObjModel.translateVertices(polygonVertices, collisionMaskX, collisionMaskY);
						JObjModel.rotateVertices(polygonVertices, finalAngle, tile.getWidth() / 2, tile.getHeight() / 2);
						JObjModel.scaleVertices(polygonVertices, finalScaleX, finalScaleY);
						JObjModel.translateVertices(polygonVertices, -collisionMaskX, -collisionMaskY);
						PVector finalAlign = new PVector(finalScaleX == -1 ? tile.getWidth() : 0,
								finalScaleY == -1 ? tile.getHeight() : 0);
						JObjModel.translateVertices(polygonVertices, finalAlign.x, finalAlign.y);
						maskModel.setProperty("polygon_2d", JObjModel.verticesToString(polygonVertices));
					} else {
						// Other shapes only move their centre: with a 16×16 tile and a horizontal
						// flip, a mask at (4, 8) becomes (-4, 0) relative to the centre, then (4,
						// 0) when mirrored, then (12, 8). The angle is stored in degrees.
						PVector finalPosition = new PVector(collisionMaskX, collisionMaskY);
						finalPosition.sub(tile.getWidth() / 2, tile.getHeight() / 2);
						JObj.rotatePoint(finalPosition, finalAngle, 0, 0);
						finalPosition.set(finalPosition.x * finalScaleX, finalPosition.y * finalScaleY);
						finalPosition.add(tile.getWidth() / 2, tile.getHeight() / 2);

						collisionMaskX = finalPosition.x;
						collisionMaskY = finalPosition.y;

						maskModel.setProperty("position_x", collisionMaskX);
						maskModel.setProperty("position_y", collisionMaskY);
						maskModel.setProperty("angle", finalAngle * PConstants.RAD_TO_DEG);
					}
					transformatedGroup.add(maskModel);
				}
				tileCollisionMaskCache.put(fullTileID, transformatedGroup);
			}
		}
	}
	
	/**
	 * Gives a tile object the collision shape of its tile. The object's own size becomes the
	 * sprite size, the mask's size and shape become the body's, and the body is moved by the
	 * mask's offset from the sprite centre while the sprite is moved back by the same amount so
	 * the image stays put. Example: a 32×32 sprite with a mask at (20, 16) gives a displacement of
	 * (4, 0), so position_x grows by 4 and sprite_x is -4.
	 */
	private void applyCollisionMaskToObjModel(JObjModel destModel, int fullTileID) {
		List<JObjModel> transformatedGroup = tileCollisionMaskCache.get(fullTileID);
		if (transformatedGroup != null) {

			Iterator<JObjModel> iterator = transformatedGroup.iterator();
			// only the first mask of the tile is applied
			if (iterator.hasNext()) {
				JObjModel transformatedMaskModel = iterator.next();

				float spriteWidth = destModel.getProperty("width").getFloat();
				float spriteHeight = destModel.getProperty("height").getFloat();

				// custom_image_collision scale correction
				destModel.setProperty("custom_sprite_size", true);
				destModel.setProperty("sprite_width", spriteWidth);
				destModel.setProperty("sprite_height", spriteHeight);

				destModel.setProperty("width", transformatedMaskModel.getProperty("width"));
				destModel.setProperty("height", transformatedMaskModel.getProperty("height"));

				destModel.setProperty("shape", transformatedMaskModel.getProperty("shape"));
				destModel.setProperty("polygon_2d", transformatedMaskModel.getProperty("polygon_2d"));
				destModel.setProperty("use_polygon_size", true);

				float maskDisplacementX = transformatedMaskModel.getProperty("position_x").getFloat() - (spriteWidth / 2f);
				float maskDisplacementY = transformatedMaskModel.getProperty("position_y").getFloat() - (spriteHeight / 2f);

				destModel.setProperty("position_x",
						destModel.getProperty("position_x").getFloat() + maskDisplacementX);
				destModel.setProperty("position_y",
						destModel.getProperty("position_y").getFloat() + maskDisplacementY);

				destModel.setProperty("sprite_x", -maskDisplacementX);
				destModel.setProperty("sprite_y", -maskDisplacementY);

				// The mask's class is used only when the object still has the default class, so a
				// class set from the map wins.
				if (destModel.getProperty("class").toString().equals(destModel.getDefaultProperty("class").toString())) {
					destModel.setProperty("class",
							transformatedMaskModel.getProperty("class"));
				}
			}
		}
	}

	/**
	 * Places the cached masks around explicit coordinates rather than a layer data cell.
	 */
	private ArrayList<JObjModel> createCollisionMaskInstance(int fullTileID, Float x, Float y) {
		return createCollisionMaskInstance(null, fullTileID, x, y, null);
	}

	/**
	 * Places the cached masks at the cell given by indexInData in a tile layer.
	 */
	private ArrayList<JObjModel> createCollisionMaskInstance(LayerSettings settings, int fullTileID,
			Integer indexInData) {
		return createCollisionMaskInstance(settings, fullTileID, null, null, indexInData);
	}

	/**
	 * Returns one new model per cached mask of the tile, or an empty list when the tile has no
	 * masks. The position is the tile coordinate, minus half a tile, plus the mask's local
	 * position and the layer offset; with x = 48, a 16 px tile, a mask at 4 and no offset,
	 * position_x is 44.
	 */
	private ArrayList<JObjModel> createCollisionMaskInstance(LayerSettings settings, int fullTileID, Float x, Float y,
			Integer indexInData) {
		ArrayList<JObjModel> result = new ArrayList<JObjModel>();

		// strip the three flip flags
		int tileID = fullTileID & JTileMap.ID_MASK;

		JTile tile = tileMap.getTile(tileID);
		List<JObjModel> transformatedGroup = tileCollisionMaskCache.get(fullTileID);
		if (transformatedGroup != null) {

			for (JObjModel transformatedMaskModel : transformatedGroup) {

				JObjModel instanceModel = new JObjModel();
				transformatedMaskModel.copyIn(instanceModel);

				float tileX = (x == null ? tile.getX(indexInData) : x) - (tile.getWidth() / 2f);
				float tileY = (y == null ? tile.getY(indexInData) : y) - ((tile.getHeight()) / 2f);

				instanceModel.setProperty("position_x",
						instanceModel.getProperty("position_x").getFloat() + tileX
								+ (settings != null ? settings.getOffsetX() : 0f));
				instanceModel.setProperty("position_y",
						instanceModel.getProperty("position_y").getFloat() + tileY
								+ (settings != null ? settings.getOffsetY() : 0f));

				instanceModel.setProperty("id", instanceModel.getParentModel());
				instanceModel.setProperty("tile", 0);

				result.add(instanceModel);
			}
		}

		return result;
	}

	/**
	 * Loads a template file once per absolute path; later objects using the same template read the
	 * cached XML.
	 */
	private XML loadTemplate(String templatePath) {
		String source = JSpriteModel.getAbsolutePath(templatePath);

		XML template = templateCache.get(source);
		if(template != null) {
			return template;
		}
		
		template = Selvoza.getParent().loadXML(source);
		if (template == null) {
			Selvoza.exception("the tamplate '" + templatePath + "' does not exists");
		}
		templateCache.put(source,template);
		return template;
	}

	/**
	 * The object's attribute wins, then the template's, then the default: an object without a
	 * width whose template says 32 gets 32.
	 */
	private static final String getString(String attributeName, XML xml, XML templateXML, String defaultValue) {
		return xml.getString(attributeName, templateXML.getString(attributeName, defaultValue));
	}

	private static final int getInt(String attributeName, XML xml, XML templateXML, int defaultValue) {
		return xml.getInt(attributeName, templateXML.getInt(attributeName, defaultValue));
	}

	private static final float getFloat(String attributeName, XML xml, XML templateXML, float defaultValue) {
		return xml.getFloat(attributeName, templateXML.getFloat(attributeName, defaultValue));
	}

	/**
	 * Merges child elements by name: template children go in first and an object child with the
	 * same name replaces them. Only one child per element name survives, and the result follows
	 * HashMap order rather than file order.
	 */
	private static final List<XML> getChildren(XML xml, XML templateXML) {

		HashMap<String, XML> childrenMap = new HashMap<String, XML>();
		ArrayList<XML> result = new ArrayList<XML>();

		for (XML child : templateXML.getChildren()) {
			childrenMap.put(child.getName(), child);
		}

		for (XML child : xml.getChildren()) {
			childrenMap.put(child.getName(), child);
		}
		result.addAll(childrenMap.values());
		return result;
	}

	/**
	 * Turns each object element into a JObjModel appended to models. It resolves the template and
	 * its tileset, the gid, and the position moved to the object's centre. It then sets id and
	 * class defaults, reads the shape or text from the children, applies the common and custom
	 * properties, and for tile objects attaches the tile's collision mask.
	 */
	private void parseObjectGroup(XML layerXML, List<JObjModel> models) {
		LayerSettings settings = layerSettingsFromXML(layerXML);

		ArrayList<JObjModel> collisionMasks = new ArrayList<JObjModel>();

		for (XML objXML : layerXML.getChildren("object")) {

			JObjModel obj = new JObjModel();

			XML templateXML = null;

			XML objectTemplateXML = null;
			XML tilesetTemplateXML = null;
			JTileset templateTileset = null;

			String templatePath = objXML.getString("template");
			if (templatePath != null) {
				templateXML = loadTemplate(templatePath);
				objectTemplateXML = templateXML.getChild("object");
				tilesetTemplateXML = templateXML.getChild("tileset");
				
				if(tilesetTemplateXML != null) {
					templateTileset = parseTileset(tilesetTemplateXML);
					tileMap.addTileset(templateTileset);
				}
			} else {
				// The default template makes every template-aware lookup below fall back directly
				// to its default value.
				objectTemplateXML = DEFAULT_TEMPLATE;
			}

			HashMap<String, String> objProperties = getProperties(objXML);

			JShapeType shapeType = JShapeType.RECTANGLE;
			String polygon2D = null;

			int id = objXML.getInt("id");
			float x = objXML.getFloat("x");
			float y = objXML.getFloat("y");
			// Gids are handled as unsigned because the flip flags use the high bits, which would
			// overflow a signed parse; an object without a gid gets NO_TILE.
			String gidString = getString("gid",objXML,objectTemplateXML,Integer.toUnsignedString(JObj.NO_TILE));
			int gid = Integer.parseUnsignedInt(gidString);
			
			// A gid inherited from a template refers to the template's own tileset, so its local id
			// is remapped to a map-global id. A gid written on the object is already global.
			if(templateTileset != null && objXML.getString("gid", null) == null &&
				objectTemplateXML.getString("gid", null) != null) {
				// With a template tileset whose firstgid is 1, a template gid of 5 is local tile
				// 4, which getGlobalTileID maps to that tileset's id in this map.
				gid = tileMap.getGlobalTileID(gid - templateTileset.getFirstID(),templateTileset);
			}

			x += settings.getOffsetX();
			y += settings.getOffsetY();

			float objWidth = getFloat("width",objXML,objectTemplateXML, 0f);
			float objHeight = getFloat("height",objXML,objectTemplateXML, 0f);

			String objName = getString("name",objXML,objectTemplateXML,null);
			boolean objVisible = getInt("visible",objXML,objectTemplateXML,1) == 1;

			float rotation = getFloat("rotation", objXML, objectTemplateXML,0f);

			// Tiled places shape objects by their top-left corner and tile objects by their
			// bottom-left corner, so half the width is added and half the height is added or
			// subtracted. The offset is rotated by the object's rotation because Tiled rotates
			// around that corner. A 32×16 tile object at (100, 200) with no rotation ends at (116,
			// 192).
			float alignX = objWidth / 2f;
			float alignY = (gid == 0 || gid == JObj.NO_TILE) ? objHeight / 2f : -objHeight / 2f;
			float angle = rotation * PConstants.DEG_TO_RAD;
			PVector finalAlign = new PVector(alignX, alignY);
			JObj.rotatePoint(finalAlign, angle, 0, 0);
			x += finalAlign.x;
			y += finalAlign.y;

			// Newer maps write class instead of type, so class is read when type is absent.
			String type = getString("type", objXML, objectTemplateXML, null);
			if (type == null)
				type = getString("class",objXML,objectTemplateXML,null);
			
			// A "class" custom property takes precedence over a "class Name" or "java Name" type.
			String objClassName = objProperties.get("class");
			if (objClassName == null) {
				objClassName = javaClassNameFromString(type);
			}

			if (getRoomModel() != null) {

				if (objClassName != null) {
					obj = new JObjModel();
					obj.setProperty("class", objClassName);
					if (objName != null) {
						obj.setProperty("id", objName);
					} else {
						// Without a name the id joins the raw type and the object id, e.g. "java
						// Enemy_7".
						obj.setProperty("id", type + "_" + id);
					}
				} else {
					obj = new JObjModel();

					if (objName != null) {
						obj.setProperty("id", objName);
					} else {
						if (gid != JObj.NO_TILE) {
							obj.setProperty("id", "TileObj_" + id);
						} else {
							obj.setProperty("id", "TileCollisionMask_" + id);
						}
					}

					// An object with no class and no tile becomes a static, solid physics body
					// with friction 1, drawn with the invisible tile.
					if (gid == JObj.NO_TILE) {
						obj.setProperty("use_physics", true);
						obj.setProperty("static", true);
						obj.setProperty("solid", true);
						obj.setProperty("surface_friction", 1);
						gid = JObj.INVISIBLE_TILE;
					}
				}
			}

			// Attributi comuni a tutti

			for (XML objChild : getChildren(objXML,objectTemplateXML)) {
				if (objChild.getName().equals("ellipse")) {
					// Tiled marks both ellipses and circles with the same element, so equal sides
					// select a circle.
					if (objWidth == objHeight) {
						shapeType = JShapeType.CIRCLE;
					} else {
						shapeType = JShapeType.ELLIPSE;
					}
				}
				if (objChild.getName().equals("polygon")) {
					shapeType = JShapeType.POLYGON;
					// Tiled's "0,0 16,0 16,16" becomes "0 0 16 0 16 16".
					polygon2D = tmxPolygonToJml(objChild.getString("points", ""));
				}
				if (objChild.getName().equals("text")) {

					// The text element is objChild, from the object or else from its template.
					XML textXML = objChild;
					// Each text object gets its own style, named from the object id and registered
					// in the global style table under that name.
					String textStyleID = "TileTextStyle_" + id;

					JTextStyleModel textStyleModel = new JTextStyleModel();

					String text = textXML.getContent();
					String fontFamily = textXML.getString("fontfamily", "Times New Roman");
					float fontSize = textXML.getFloat("pixelsize", 16);
					String textAlignX = stringToAlign(textXML.getString("halign", "left"));
					String textAlignY = stringToAlign(textXML.getString("valign", "top"));
					int textColor = hexStringToColor(textXML.getString("color", "#000000"));

					textStyleModel.setProperty("id", textStyleID);
					textStyleModel.setProperty("align_x", textAlignX);
					textStyleModel.setProperty("align_y", textAlignY);
					textStyleModel.setProperty("font", fontFamily);
					textStyleModel.setProperty("font_size", fontSize);
					textStyleModel.setProperty("text_size", fontSize);
					textStyleModel.setProperty("text_leading", fontSize);
					textStyleModel.setProperty("width", objWidth - 1);
					textStyleModel.setProperty("height", objHeight + 1);
					textStyleModel.setProperty("color", textColor);

					JTextStyleModel.globalTextStyles.put(textStyleID, textStyleModel.create());

					obj.setProperty("stroke_weight", 0);
					obj.setProperty("color", 0xffffff);
					obj.setProperty("text_style", textStyleID);
					obj.setProperty("text", text);

					// ONLY Tile text objects can me just text objects (without tile effect)
					if (type == null) {
						obj.setProperty("use_physics", false);
					}
				}
			}

			obj.setProperty("tile", gid);
			obj.setProperty("shape", shapeType.toString());
			if (polygon2D != null) {
				obj.setProperty("polygon_2d", polygon2D);
				obj.setProperty("use_polygon_size", true);
			}
			if (type == null) {
				obj.setProperty("stroke_weight", 0);
			}
			obj.setProperty("position_x", x);
			obj.setProperty("position_y", y);
			obj.setProperty("angle", rotation);
			obj.setProperty("width", objWidth);
			obj.setProperty("height", objHeight);
			obj.setProperty("update_off_screen", false);
			boolean objWasVisible = obj.getProperty("visible").getBoolean();
			// The object stays hidden if either the model's default or the Tiled visible flag
			// hides it.
			obj.setProperty("visible", objWasVisible ? objVisible : false);
			// Records the Tiled layer name so objects can still be matched to their layer after
			// everything is flattened into one layer model.
			obj.setProperty("tilemap_layer", settings.getName());

			// Custom properties are applied last, so map values override every property set above.
			assignCustomProperties(objProperties, obj);

			if (gid != JObj.NO_TILE) {
				// Only tile objects get a collision mask, and only the first mask of their tile is
				// applied.
				parseTileCollisionMask(gid);
				applyCollisionMaskToObjModel(obj,gid);
			}
			
			
			// Object with tile have priority over the collision masks
			if (obj != null && getRoomModel() != null) {
				models.add(obj);
			}
		}
		models.addAll(collisionMasks);
	}

	/**
	 * Maps Tiled's halign and valign values to alignment names; "justify" maps to BASELINE. Any
	 * other value raises a Selvoza exception, with CENTER returned after it.
	 */
	private String stringToAlign(String align) {
		String value = align.toLowerCase();
		if (value.equals("center"))
			return "CENTER";
		if (value.equals("right"))
			return "RIGHT";
		if (value.equals("left"))
			return "LEFT";
		if (value.equals("top"))
			return "TOP";
		if (value.equals("bottom"))
			return "BOTTOM";
		if (value.equals("justify"))
			return "BASELINE";
		Selvoza.exception("Invalid align: " + align);
		return "CENTER";
	}

	/**
	 * "#RRGGBB" gets full alpha added, while "#AARRGGBB" keeps its alpha through the long parse
	 * and int cast, e.g. "#80ff0000" gives 0x80FF0000. Null or a value without '#' gives null.
	 */
	private static Integer hexStringToColor(String hexString) {
		Integer result = null;
		if (hexString != null && hexString.startsWith("#")) {
			result = (int) Long.parseLong(hexString.substring(1), 16);
			if (hexString.length() == 7) {
				result |= 0xFF << 24; // For 6 digit hex, add alpha
			}
		}
		return result;
	}

	private int[] parseCSVData(String dataString) {
		int[] result = null;

		// Splits on commas, spaces or '$'; the newlines Tiled puts between rows stay attached to
		// numbers and are removed by trim.
		String data[] = dataString.split("[, $]");

		result = new int[data.length];

		for (int i = 0; i < data.length; i++) {

			// Unsigned parsing keeps flipped ids, whose top bit is set, from overflowing int.
			result[i] = Integer.parseUnsignedInt(data[i].trim());
		}

		return result;
	}

	/**
	 * Converts Tiled's space-separated "x,y" pairs into one space-separated list of numbers for
	 * the polygon_2d property.
	 */
	private String tmxPolygonToJml(String tmxPolygon) {
		if (tmxPolygon == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		String couples[] = tmxPolygon.split(" ");
		for (String couple : couples) {
			String vertex[] = couple.split(",");
			sb.append(vertex[0]);
			sb.append(" ");
			sb.append(vertex[1]);
			sb.append(" ");
		}
		return sb.toString().trim();
	}

	/**
	 * use this method to get a room instance with all the implementation made in
	 * the loader
	 * 
	 * @param <T>
	 *            the room type to create
	 * @param roomClass
	 *            the room class to create
	 * @return a room instance of JRoom or of the specified class provided and all
	 *         the objects in it
	 */
	public <T extends JRoom> T createRoom(Class<T> roomClass) {
		// The given class is used only if the map did not name one; a map naming "Door" builds
		// Door even when JRoom.class is passed.
		if (roomModel.getProperty("class").toString().equals(roomModel.getDefaultProperty("class").toString())) {
			roomModel.setProperty("class", roomClass.getName());
		}

		try {
			return (T) getRoomModel().create(tileMap);
		} catch (ClassCastException cce) {
			return null;
		}
	}

	/**
	 * use this method to get a room instance with all the implementation made in
	 * the loader
	 * 
	 * @return a room instance of JRoom and all the objects in it
	 */
	public JRoom createRoom() {
		return createRoom(JRoom.class);
	}

	/**
	 * Reads a layer's settings; a missing tint is white, parallax and opacity default to 1, and
	 * visible="0" hides the layer.
	 */
	private static final LayerSettings layerSettingsFromXML(XML layerXML) {

		LayerSettings settings = new LayerSettings();

		settings.setID(layerXML.getInt("id", 0));
		settings.setName(layerXML.getString("name"));
		settings.setOffsetX(layerXML.getFloat("offsetx"));
		settings.setOffsetY(layerXML.getFloat("offsety"));
		settings.setVisible(layerXML.getInt("visible", 1) == 1);

		settings.setTintColor(hexStringToColor(layerXML.getString("tintcolor", "#ffffff")));
		settings.setParallaxX(layerXML.getFloat("parallaxx", 1));
		settings.setParallaxY(layerXML.getFloat("parallaxy", 1));
		settings.setOpacity(layerXML.getFloat("opacity", 1));
		return settings;
	}

	/**
	 * Collects a node's custom properties by name as strings.
	 */
	private static HashMap<String, String> getProperties(XML xml) {
		HashMap<String, String> result = new HashMap<String, String>();

		XML properties = xml.getChild("properties");
		if (properties == null) {
			return result;
		}

		XML[] children = properties.getChildren("property");
		for (XML child : children) {
			String value = child.getString("value");
			// Color properties are changed to an ARGB integer string before being assigned; an
			// empty one is unset, so it is left out and the model keeps its default.
			if (child.getString("type", "").equals("color")) {
				Integer color = hexStringToColor(value);
				if (color == null) {
					continue;
				}
				value = color.toString();
			}
			result.put(child.getString("name"), value);
		}
		return result;
	}

	/**
	 * Every custom property is written to the model as a string, including names the model has no
	 * default for.
	 */
	private static final void assignCustomProperties(HashMap<String, String> properties, JMLModel model) {			
		for (String property : properties.keySet()) {
			if (model.getDefaultProperty(property) != null) {
					model.setProperty(property, properties.get(property));
			} else {
				model.setProperty(property, properties.get(property));
			}
		}
	}

	private static final String removeExtension(String filename) {
		// "maps/level1.tmx" becomes "maps/level1"; only the last extension is removed.
		return filename.replaceFirst("[.][^.]+$", "");
	}

	private static final String TOKEN_SEPARATOR = "[ ]";
	/**
	 * Prefixes accepted before a class name, compared without regard to case.
	 */
	private static final String PREFIX_LIST[] = { "class", "java" };
	
	/**
	 * Returns the second word only when the text is exactly two single-space-separated words and
	 * the first is a prefix: "Java Player" gives Player, while "Player" or "class  Player" with
	 * two spaces gives null.
	 */
	private static final String javaClassNameFromString(String name) {
		if (name == null) {
			return null;
		}
		String[] typeTokens = name.split(TOKEN_SEPARATOR);
		if (typeTokens.length == 2 &&
		   (typeTokens[0].toLowerCase().equals(PREFIX_LIST[0])||
			typeTokens[0].toLowerCase().equals(PREFIX_LIST[1]))) {
			return typeTokens[1];
		}
		return null;
	}

}

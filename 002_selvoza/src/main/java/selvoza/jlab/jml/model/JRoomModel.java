package selvoza.jlab.jml.model;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.core.variable.JVar;
import selvoza.jlab.jml.XMLModel;
import selvoza.jlab.jml.utils.IDs;
import selvoza.script.GlobalScript;
import selvoza.tile.JTileMap;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.data.XML;

/**
 * Editor-side model of a room: default properties plus an ordered list of layer models, where the
 * layer at index 0 becomes the primary room when create() runs.
 */
@SelvozaInternalMember
public class JRoomModel extends BehaviorCompatibleModel implements XMLModel {

	//default constructor for (actual) new Models
	public JRoomModel(){
		//setup script for this room
		setDefaultProperty("script", new JVar("NO SCRIPT"));
		//default name for this room
		setDefaultProperty("id", new JVar("NewRoom"));
		//default classpath for this room
		setDefaultProperty("class", new JVar("JRoom"));
		//default package for this room
		setDefaultProperty("package", new JVar((String) null));
		//the name of the room from which this room derives; NONE value indicates no variant
		setDefaultProperty("variant_of", new JVar(VARIANT_OF_NONE));
		//enable mouse interaction
		setDefaultProperty("mouse_interaction", new JVar(false));
		//enable physics in the room
		setDefaultProperty("use_physics", new JVar(true));
		//lock the camera
		setDefaultProperty("lock_camera", new JVar(false));
		//close flag
		setDefaultProperty("close", new JVar(false));
		//create a black frame around the room
		setDefaultProperty("black_frame", new JVar(true));
		//layer flag
		setDefaultProperty("layer", new JVar(false));
		//display graphics while the room is loading
		setDefaultProperty("display_graphics_when_loading", new JVar(false));
		//dimensions of the room
		setDefaultProperty("width", new JVar(DEFAULT_WIDTH));
		setDefaultProperty("height", new JVar(DEFAULT_HEIGHT));
		//physics frequency inside the room
		setDefaultProperty("frequency", new JVar(1));
		//physics precision inside the room
		setDefaultProperty("precision", new JVar(10));
		//gravity value on each axis
		setDefaultProperty("gravity_x", new JVar(0));
		setDefaultProperty("gravity_y", new JVar(0));
		//zoom of the room
		setDefaultProperty("zoom", new JVar(1));
		//custom view dimensions
		setDefaultProperty("custom_view", new JVar(false));
		// The view starts the same size as the room, 640 x 360.
		setDefaultProperty("view_width", new JVar(DEFAULT_WIDTH));
		setDefaultProperty("view_height", new JVar(DEFAULT_HEIGHT));
		//background image
		setDefaultProperty("background_image", new JVar(JSpriteModel.UNDEFINED));
		//color of background
		setDefaultProperty("background_color", new JVar(0xFF000000));
		//if true the background image will be draw in a repeated pattern
		setDefaultProperty("background_repeated", new JVar(false));
		//values of horizontal and vertical scrolling of the camera
		setDefaultProperty("scroll_horizontally", new JVar(false));
		setDefaultProperty("scroll_vertically", new JVar(false));
		//sensitivity of the horizontal and vertical scrolling of the camera
		setDefaultProperty("horizontal_scroll_sensitivity", new JVar(15));
		setDefaultProperty("vertical_scroll_sensitivity", new JVar(15));
		//scrolling speed of the camera
		setDefaultProperty("scroll_speed", new JVar(10));
		//tile map associated with this room
		setDefaultProperty("tile_map", new JVar((JTileMap) null));
		//placement of the editor camera on the map for new rooms
		setDefaultProperty("editor_zoom", new JVar(1));
		// The editor camera starts at the room centre, 640 / 2 = 320 and 360 / 2 = 180.
		setDefaultProperty("editor_camera_x", new JVar(DEFAULT_WIDTH / 2));
		setDefaultProperty("editor_camera_y", new JVar(DEFAULT_HEIGHT / 2));
		// generic comment
		setDefaultProperty("comment", new JVar(""));
		// list of layers
		layers = new ArrayList<JLayerModel>();
		//first layer of the room
		JLayerModel baseLayer = new JLayerModel();
		// Every new model starts with one layer, so create() has a primary layer; fromXML clears
		// it and rebuilds the list.
		addLayerModel(baseLayer);
	}

	/**
	 * Internal use only: constant used in no-room situations and in defaults
	 */
	public static final String VARIANT_OF_NONE = "NONE";

	//Default Width and Height of a room or view
	private static final int DEFAULT_WIDTH = 640;
	private static final int DEFAULT_HEIGHT = 360;

	//constant no room instance
	public static final JRoomModel NO_ROOM = createNoRoom();
	/**
	 * Shared placeholder for "no room": toString shows "None" while its id is "NO ROOM".
	 */
	private static final JRoomModel createNoRoom(){
		JRoomModel noRoom = new JRoomModel(){
			@Override public String toString(){return "None";}
		};
		noRoom.setProperty("id", "NO ROOM");
		return noRoom;
	}

	// algumas flags para gerenciar a dinamica de trabalho do jRoomModel inicial na criacao do jRoom final
	// room script
	public GlobalScript globalScript;

	// color of background
	Integer tileMapBackgroundColor = null;

	// parent applet
	PApplet parent;

	// tilemap
	private JTileMap tileMap;
	private JTileMapModel tileMapModel;

	//list of all layer models in this room model
	private ArrayList<JLayerModel> layers;

	/**
	 * Once a tilemap colour is known, setting background_color to the default value stores the
	 * tilemap colour instead, so a reset to default keeps the tilemap's colour.
	 */
	@Override
	public void setProperty(String property, Object value){
		//hack para garantir que a cor de fundo do tilemap esteja propagada devidamente
		if(property.equals("background_color") && tileMapBackgroundColor != null){
			if(value.equals(this.getDefaultProperty("background_color").getInt()))
				value = this.tileMapBackgroundColor;
		}
		super.setProperty(property, value);
	}

	public void setParent(PApplet parent){
		this.parent = parent;
	}

	public PApplet getParent(){
		return this.parent;
	}

	/**
	 * Loaded lazily from the tilemap model and cached until clearTileMap(); create(JTileMap) sets
	 * it directly.
	 */
	public JTileMap getTileMap(){
		if(tileMap == null && getTileMapModel() != null)
			tileMap = getTileMapModel().getTileMap();
		return tileMap;
	}

	/**
	 * Returns null when no tile_map is set; otherwise the tilemap model is built once from the
	 * tile_map path and reused afterwards.
	 */
	public JTileMapModel getTileMapModel(){
		if(getProperty("tile_map").isNull())
			return null;
		if(tileMapModel == null){
			tileMapModel = new JTileMapModel();
			tileMapModel.setProperty("file_path", getProperty("tile_map").getString());
		}
		return tileMapModel;
	}

	public void clearTileMap(){
		tileMap = null;
	}

	public JRoom create(JTileMap tilemap){
		tileMap = tilemap;
		return create();
	}

	/**
	 * Creates (instantiate) the final room from this room model
	 */
	public JRoom create(){
		if(Selvoza.getParent() == null)
			Selvoza.exception("Selvoza has not found a main PApplet, try to wrtite Selvoza.start(this) at the beginning of your setup() method.");

		//last room created by this model
		JRoom result = null;
		JRoom primaryLayer = null;
		//----define also the width and height if tilemap is present
		if(tileMap != null){
			setProperty("width", tileMap.getTileWidth()*tileMap.getWidth());
			setProperty("height", tileMap.getTileHeight()*tileMap.getHeight());
		}

		//iterate every layer created in the editor and create them on final environment
		for(int i = 0; i < layers.size(); i++){
			JLayerModel layer = layers.get(i);
			if(i == 0){
				//set this as the default layer
				layer.isPrimaryLayer = true;
				primaryLayer = layer.create();
			}else{
				//the final layer to be added now
				JRoom layerRoom = layer.create();
				//add the new created layer to the hierachy
				primaryLayer.addLayer(layerRoom);
			}
		}

		//set result equal to the first result
		result = primaryLayer;
		result.setBlackFrame(this.getProperty("black_frame").getBoolean());

		//add class behaviors
		addBheaviorsTo(result, parent, this.getProperty("package").getString());
		//return the resulting room object
		return result;
	}

	//get all object models of every layer on the room
	public final ArrayList<JObjModel> getAll(){
		ArrayList<JObjModel> result = new ArrayList<JObjModel>(256);
		for(JLayerModel layer : layers)
			result.addAll(layer.getAll());
		return result;
	}

	public void addLayerModels(List<JLayerModel> models){
		for(JLayerModel model : models){
			addLayerModel(model);
		}
	}

	/**
	 * Sets the back-reference before appending, so the layer already points at this room when it
	 * appears in the list.
	 */
	public synchronized void addLayerModel(JLayerModel model){
		//set the room model reference for this layer model
		model.setRoomModel(this);
		//add the layer model on the layer model list of this room model
		layers.add(model);
	}

	/*
	 * -1 index -> add on top
	 */
	public synchronized void addLayerModel(int index, JLayerModel model){
		//set the room model reference for this layer model
		model.setRoomModel(this);
		// -1 appends at the end; any other index goes to ArrayList.add, which throws outside
		// 0..size.
		if(index != -1){
			layers.add(index, model);
		}else{
			layers.add(model);
		}
	}

	public void removeLayerModel(JLayerModel model){
		model.roomModel = null;
		layers.remove(model);
	}

	public void removeLayerModel(String layerID){
		// Walks backwards so that removing an entry doesn't skip the next one; every layer with a
		// matching id is removed.
		for(int i = layers.size()-1; i >= 0; i--){
			JLayerModel model = layers.get(i);
			if(model.getProperty("id").getString().equals(layerID)){
				removeLayerModel(model);
			}
		}
	}

	//get layer by its string id
	public JLayerModel getLayer(String layerID){
		for(JLayerModel layer : layers){
			if(layer.getProperty("id").toString().equals(layerID)){
				return layer;
			}
		}
		return null;
	}

	//get all layers list
	public List<JLayerModel> getLayers(){
		// Returns the live list, so changes made through it change this room.
		return layers;
	}

	//clear the whole layers array
	public void clearLayers(){
		layers.clear();
	}

	//read in from an xml model of this room model
	@Override
	public void fromXML(XML source){
		// The base class reads the properties first, because tile_map must be set before
		// getTileMapModel() is used below.
		super.fromXML(source);

		//reinitiate the layer array
		this.layers.clear();

		JTileMapModel tileMapModel = getTileMapModel();
		XML[] layers = source.getChildren("layer");

		//add tilemap layers if there is an existing tilemap attached
		if(tileMapModel != null){
			//remover um child com base id name
			removeLayerModel("Base Layer");

			JRoomModel tileMapRoomModel = tileMapModel.getRoomModel();
			//hack para pegar a cor de fundo do tile mapeado e seta-lo no room model
			int settedBackgroundColor = getProperty("background_color").getInt();
			int defaultBackgroundColor = getDefaultProperty("background_color").getInt();

			// Remembered here so that setProperty later swaps a default background colour back to
			// this one.
			tileMapBackgroundColor = tileMapRoomModel.getProperty("background_color").getInt();

			//se a cor de background flui como a default vamos instrumentar a cor do tilemap mesmo
			if(settedBackgroundColor == defaultBackgroundColor){
				setProperty("background_color", tileMapBackgroundColor);
			}
			// Tilemap layers are added before the layers read from XML, so with a tilemap the
			// first tilemap layer becomes the primary layer.
			for(JLayerModel lm : tileMapRoomModel.getLayers()){
				addLayerModel(lm);
			}
		}

		//read in the layer xmls in this room xml
		for(XML layer : layers){
			JLayerModel layerModel = new JLayerModel();
			layerModel.fromXML(layer);
			addLayerModel(layerModel);
		}
	}

	//return this model as a xml model object
	@Override
	public XML toXML(){
		XML room = super.createXML("room");
		//process layers
		for(JLayerModel model : layers){
			// Layers that come from an external map aren't written out; they are rebuilt from the
			// tilemap on load.
			if(!model.getProperty("from_external_map").getBoolean()){
				XML layerXML = model.toXML();
				room.addChild(layerXML);
			}
		}
		return room;
	}

	public void copyIn(JRoomModel model){
		super.copyIn(model);

		// Replaces the target's layers. Each new layer is added before copyIn, so it already
		// points at the target room.
		model.layers.clear();
		for(JLayerModel originalModel : layers){
			JLayerModel newModel = new JLayerModel();
			model.addLayerModel(newModel);
			originalModel.copyIn(newModel, true);
		}
	}

	/**
	 * Internal use only: generates a name to the new instance of the model
	 */
	public final String createInstanceID(String modelID){
		// Uniqueness is checked against the id of every object in every layer.
		return IDs.getUniqueString(modelID, this.getIDList(), true);
	}

	/**
	 * Internal use only: generates a unique id name
	 */
	public final String createUniqueID(String originalID){
		return IDs.getUniqueString(originalID, this.getIDList(), false);
	}

	/**
	 * Internal use only: creates a new IDs list from the unique element IDs
	 */
	private final String[] getIDList(){
		 // Builds a fresh array of the object ids on each call, across all layers.
		 return this.getAll().stream().map(m->m.getProperty("id").toString()).toArray(size->new String[size]);
	}

	@Override
	public String toString(){
		//description of this room for tree nodes
		String nome = getProperty("id").toString();
		String classe = getProperty("class").toString();
		return "Room: " + nome + " (" + classe + ")";
	}
}

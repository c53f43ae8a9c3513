package selvoza.jlab.jml.model;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.graphics.JBackground;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.core.variable.JVar;
import selvoza.jlab.exception.JMLException;
import selvoza.jlab.jml.XMLModel;
import selvoza.script.GlobalScript;
import selvoza.script.ScriptableRoom;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import processing.data.XML;

/**
 * Holds the objects of one layer of a room and builds a JRoom from it, taking room-wide settings
 * from roomModel.
 */
@SelvozaInternalMember
public class JLayerModel extends BehaviorCompatibleModel implements XMLModel
{
	/**
	 * The assets folder
	 */
	public static File assetsFolder;
	
	/**
	 * The value of a {@code JLayer} identifier.<br>The default value is {@code value = Base Layer}
	 */
	public static final String BASE_LAYER_ID = "Base Layer";
	
	//storage
	/**
	 * True if this layer is the primary layer. It starts false and is set from within the package;
	 * only the primary layer gets the room class, a script and a camera.
	 */
	boolean isPrimaryLayer = false;
	
	/**
	 * The list that store instances of JObjModel assigned with this layer
	 */
	private ArrayList<JObjModel> objModels;
	
	/**
	 * Reference to the room model where this model is assigned
	 */
	JRoomModel roomModel;
	
	/**
	 * An HashMap used to store the relashionship between functional ids and models
	 */
	FunctionalIDMap functionalIDMap;
	
	/**
	 * Constructs a JLayerModel instance
	 */
	public JLayerModel()
	{	
	
		//set default values
		setDefaultProperty("id", new JVar(BASE_LAYER_ID));
		setDefaultProperty("editable", new JVar(true));
		setDefaultProperty("from_external_map", new JVar(false));
		
		
		// Initial capacity only; the layer can still grow past 256 objects.
		objModels = new ArrayList<JObjModel>(256);
		
		// Indexes objects by functional ID so they can be looked up without scanning objModels.
		functionalIDMap = new FunctionalIDMap();
	}
	
	/**
	 * Return all {@code JObjModel} placed in this layer
	 * <p>
	 * This list should not be modified directly. Use {@link JLayerModel#addModel(JObjModel, boolean)}
	 * and {@link JLayerModel#removeModel(JObjModel)} instead
	 * 
	 * @return An {@code ArrayList} of all {@code JObjModel}
	 */
	public final ArrayList<JObjModel> getAll(){return objModels;}
	
	
	/**
	 * Search and return a {@code JObjModel} in this layer using its IDentifier {@code id}
	 * 
	 * @param objModelId The identifier of the desired {@code JObjModel}
	 * @return A reference of the {@code JObjModel} found or {@code null}
	 */
	public final JObjModel getObjModel(String objModelId)
	{		
		// Linear scan that returns the first match, because ids are not guaranteed to be unique
		// within a layer.
		for(JObjModel model : objModels)
		{
			if(model.getProperty("id").getString().equals(objModelId))
			{
				return model;
			}
		}
		
		return null;
	}	

	/**
	 * Search and return a {@code JObjModel} in this layer using its functionalID {@code id}
	 * 
	 * @param functionalId The functionalID of the desired {@code JObjModel}
	 * @return A reference of the {@code JObjModel} found or {@code null}
	 */
	public final JObjModel getObjModelFromFunctionalID(String functionalId)
	{		
		return functionalIDMap.get(functionalId);
	}
	
	/**
	 * Sets de {@link JRoomModel} that have this instance of {@link JLayerModel}
	 * assigned to it
	 * 
	 * @param roomModel The {@link JRoomModel} that own this instance of
	 *                  {@link JLayerModel}
	 */
	public void setRoomModel(JRoomModel roomModel)
	{
		this.roomModel = roomModel;
	}
	
	/**
	 * Gets the {@link JRoomModel} that this layer is related to
	 * 
	 * @return The parent instance of {@link JRoomModel}
	 */
	public JRoomModel getRoomModel()
	{
		return roomModel;
	}
		
	/**
	 * Creates an instance of JRoom that represents an instance of JRoomModel
	 * assigned to it
	 * 
	 * @return A new JRoom instance made out of this JRoomModel instance
	 */
	public JRoom create()
	{	
		// Selvoza.exception reports the error; if it returns, the next line throws
		// NullPointerException on roomModel.
		if(roomModel == null) Selvoza.exception("roomModel member cannot be null for JLayerModel");
		
		
		JRoom result = null;
		String fullClassName = JMLReflectionHelper.getFullClassName(roomModel.getParent().getClass(), roomModel.getProperty("class").getString(), roomModel.getProperty("package").getString());
		
		//scripting stuffs
		GlobalScript globalScript = getRoomModel().globalScript;
		
		// Only the primary layer uses the room's class or script; other layers are always plain
		// JRoom instances.
		if(isPrimaryLayer)
		{
			// The NO SCRIPT marker or a missing global script makes the room class be created by
			// reflection.
			if(getRoomModel().getProperty("script").getString().equals("NO SCRIPT") || globalScript == null)
			{
				result = (JRoom)JMLReflectionHelper.createInstance(fullClassName, JRoom.class);
			}else
			{
				// The context is created before the binding object, which the scriptable room
				// receives.
				globalScript.createContext();
				result = new ScriptableRoom(globalScript.getLanguage(), JScriptModel.globalScripts.get(getRoomModel().getProperty("script").getString()), globalScript.createBindingObject());
			}
		}else
		{
			result = (JRoom)JMLReflectionHelper.createInstance(null, JRoom.class);
		}

		
		
		// A null here means the default JRoom could not be created either.
		if(result == null) throw new JMLException(roomModel.getProperty("class").getString() + " class not found");	

		

		
		// Order matters: the size and layer mode are set before scrolling, camera and objects, and
		// the objects are built after the background.
		createGenerals(result);
		createBooleans(result);
		createScrolling(result);
		createPhysics(result);
		createCamera(result);
		createBackground(result);
		createObjs(result);
		setCustomProperties(result);		
	
		
		
		
		
		return result;
	}
	
	
	/**
	 * Configures basic properties for the JRoom instances
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createGenerals(JRoom result)
	{
		//generals
		result.set(roomModel.getProperty("id"));
		result.setSize(roomModel.getProperty("width").getFloat(), roomModel.getProperty("height").getFloat());
		
		// Secondary layers become layers with no camera of their own.
		if(!isPrimaryLayer)
		{
			result.asLayer();
			result.disableCamera();
		}
		
		if(getProperty("from_external_map").getBoolean())
		{
			result.asTileLayer(getRoomModel().getTileMap());
		}
	}
	
	/**
	 * Configures states within a JRoom instance
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createBooleans(JRoom result)
	{
		//booleans
		result.setMouseInteraction(roomModel.getProperty("mouse_interaction").getBoolean());
		result.setPhysics(roomModel.getProperty("use_physics").getBoolean());

		if(roomModel.getProperty("close").getBoolean()) result.close();
		if(roomModel.getProperty("lock_camera").getBoolean()) result.lockCamera();
		if(roomModel.getProperty("layer").getBoolean())result.asLayer();
		
		if(roomModel.getProperty("display_graphics_when_loading").getBoolean()) result.displayGraphicsWhenLoading();
	}
	
	/**
	 * Configures scrollable parameters within a JRoom instance
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createScrolling(JRoom result)
	{
		//scrolling
		result.setScrollableHorizontally(roomModel.getProperty("scroll_horizontally").getBoolean());
		result.setScrollableVertically(roomModel.getProperty("scroll_vertically").getBoolean());
		result.setHorizontalScrollSensitivity(roomModel.getProperty("horizontal_scroll_sensitivity").getFloat());
		result.setVerticalScrollSensitivity(roomModel.getProperty("vertical_scroll_sensitivity").getFloat());
		result.setScrollSpeed(roomModel.getProperty("scroll_speed").getFloat());
		
	}
	
	/**
	 * Configures physics parameters within a JRoom instance
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createPhysics(JRoom result)
	{
		//physics
		result.setGravity(roomModel.getProperty("gravity_x").getFloat(), roomModel.getProperty("gravity_y").getFloat());
		// The precision is read as an integer.
		result.setPrecision(roomModel.getProperty("precision").getInt());
		result.setFrequency(roomModel.getProperty("frequency").getFloat());
	}
	
	/**
	 * Configures custom camera parameters within a JRoom instance
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createCamera(JRoom result)
	{
		if(roomModel.getProperty("custom_view").getBoolean())
		{
			result.setView(roomModel.getProperty("view_width").getFloat(), roomModel.getProperty("view_height").getFloat());
		}
		result.zoom(roomModel.getProperty("zoom").getFloat());
	}
	
	/**
	 * Configures background parameters within a JRoom instance
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createBackground(JRoom result)
	{
		//background
		JBackground background;
		String backgroundFile = roomModel.getProperty("background_image").getString();
		// The UNDEFINED marker means a plain color background with no image to load.
		if(backgroundFile.equals(JSpriteModel.UNDEFINED))
			background = new JBackground(roomModel.getProperty("background_color").getInt());
		else
			background = new JBackground(roomModel.getParent().loadImage(backgroundFile), roomModel.getProperty("background_color").getInt());
		
	
		background.setRepeated(roomModel.getProperty("background_repeated").getBoolean());

			
		result.setBackground(background);
	}

	
	/**
	 * Configures custom properties for a JRoom instance.
	 * <p>
	 * Only this layer's keys without a default are passed on, not the room model's.
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void setCustomProperties(JRoom result)
	{
		//add all custom properties
		HashMap<String, JVar> properties = getCustomProperties();
		for(String key : properties.keySet())
		{
			result.setCustomProperty(key, properties.get(key));
		}		
	}
	
	/**
	 * Creates all JObj instances configured to assigned within this JLayer instance
	 * (Add all JObj model to the JRoom instance)
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createObjs(JRoom result)
	{
		for(JObjModel model : objModels)
		{
			model.createIn(result, getRoomModel().getProperty("package").getString());
		}		
	}

	
	/**
	 * Thin wrapper over HashMap; one functional ID maps to one model, so a duplicate ID replaces
	 * the earlier entry.
	 */
	class FunctionalIDMap extends HashMap<String, JObjModel>
	{

		private static final long serialVersionUID = -3741955459743337650L;

		@Override
		public JObjModel put(String functionalID, JObjModel model)
		{
			return super.put(functionalID, model);
		}
		public JObjModel remove(String functionalID)
		{
			return super.remove(functionalID);
		}
		public boolean cointains(String functionalID)
		{
			return super.containsKey(functionalID);
		}
		public JObjModel get(String functionalID)
		{
			return super.get(functionalID);
		}
	}

	
	

	
	/**
	 * Add a new {@code JObjModel} to this layer
	 * 
	 * @param model The {@code model} to add to the layer
	 * @param makeUnique When this boolean is set to {code true}, the ID of the model added is replaced by a 
	 * corresponding Unique identifier.
	 */
	public void addModel(JObjModel model, boolean makeUnique)
	{
		insertModelInLayer(model, makeUnique);
		
		objModels.add(model);
	}
	/**
	 * Adds the specified instance of {@link JObjModel} as a member of this layer.
	 * An index of -1 appends the model at the end.
	 * 
	 * @param index      The index of the location where the model must be inserted.
	 *                   Must be between -1 and {@link JLayerModel#getAll()}.size()
	 * @param model      The model to be added in this layer
	 * @param makeUnique If true, will make this model identifier unique in the room
	 */
	public void addModel(int index, JObjModel model, boolean makeUnique)
	{
		insertModelInLayer(model, makeUnique);
		if(index != -1)
		{
			objModels.add(index, model);
		}
		else objModels.add(model);
	}
	/**
	 * Registers the model in this layer without adding it to objModels, so each caller must add it
	 * to the list.
	 * 
	 * @param model      The model to be added in this layer
	 * @param makeUnique If true, will make this model identifier unique in the room
	 */
	private final void insertModelInLayer(JObjModel model, boolean makeUnique)
	{
		//find new id
		String modelId = null;
		
		// Without a room model, unique ids cannot be created and the model keeps its own id.
		if(!makeUnique || getRoomModel() == null)modelId = model.getProperty("id").getString();
		else modelId = getRoomModel().createUniqueID(model.getProperty("id").getString());		

		//fill model
		model.setProperty("id", modelId);
		model.layerModel = this;
		// The functional ID is refreshed after id and layer are set, so it is derived from the
		// final values.
		model.updateFunctionalID();
		
		functionalIDMap.put(model.getFunctionalID(), model);
	}
	

	/**
	 * Remove a {@code JObjModel} currently stored in this layer
	 * 
	 * @param model The {@code JObjModel} to remove 
	 */
	public void removeModel(JObjModel model)
	{
		// Drops the map entry, clears the back link, then removes the model from the list.
		functionalIDMap.remove(model.getFunctionalID());
		model.layerModel = null;
		objModels.remove(model);
	}
	/**
	 * Remove one or more {@code JObjModel} currently stored in this layer using an id
	 * 
	 * @param modelId The identifier of (a) {@code JObjModel}(s) to remove  
	 */
	public void removeModel(String modelId)
	{
		// Walks backwards so removing an entry does not skip the next one.
		for(int i = objModels.size() - 1; i >= 0 ; i--)
		{
			JObjModel model = objModels.get(i);
			
			if(model.getProperty("id").getString().equals(modelId))removeModel(model);
		}
	}
	
	
	/**
	 * Copy the data of this layer model inside another layer model, by cloning all
	 * its JObjModel children
	 * 
	 * @param model The destination object
	 */
	public void copyIn(JLayerModel model)
	{
		copyIn(model, false);
	}
	
	/**
	 * Copy the data of this layer model inside another layer model, by cloning all
	 * its JObjModel children
	 * 
	 * @param model            The target layer model
	 * @param keepOriginalRoom True to keep the room model of the target layer model
	 */
	public void copyIn(JLayerModel model, boolean keepOriginalRoom)
	{
		// Properties are copied first; the objects are then rebuilt as fresh copies, so the two
		// layers share no object models.
		super.copyIn(model);
		
		//clean it
		
		// The list and the functional id map are cleared together, so no old entry outlives it.
		model.objModels.clear();
		model.functionalIDMap.clear();
		
		
		// With keepOriginalRoom, the target keeps its own room, and that room is used for the ids
		// of added objects.
		if(!keepOriginalRoom)model.setRoomModel(getRoomModel());
		
		for(JObjModel _originalModel : objModels)
		{
			JObjModel newModel = new JObjModel();	
			_originalModel.copyIn(newModel);
			// Copied objects keep their ids, since makeUnique is false.
			model.addModel(newModel, false);		
		}
	}
	
	
	
	

	@Override
	public void fromXML(XML source)
	{
		super.fromXML(source);
	
		
		// Reading replaces any existing objects instead of appending to them, functional ids
		// included.
		objModels.clear(); //clear any existing obj models
		functionalIDMap.clear();
		
		//read all objs
		XML[] objs = source.getChildren(OBJ);
		
		for(XML obj : objs)
		{
			JObjModel objModel = new JObjModel();
			objModel.fromXML(obj);
			
			addModel(objModel, false);
		}
	}
	
	
	
	@Override
	public XML toXML()
	{	
		
		// Each layer node holds its non-default attributes followed by one child node per object.
		XML layer = super.createXML("layer");		
		
		
		for(JObjModel model : objModels)
		{	
			layer.addChild(model.toXML());
		}
		
		return layer;		
	}
	
	/**
	 * Gets the {@link String} representation of this {@link JLayerModel} instance
	 * content
	 * 
	 * @return A {@link String} containing the id of this {@link JLayerModel}
	 */
	@Override
	public String toString()
	{
		String nome = getProperty("id").toString();
		return "Layer: " + nome;
	}
	
}

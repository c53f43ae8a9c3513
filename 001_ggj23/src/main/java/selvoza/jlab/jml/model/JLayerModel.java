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
 * A model for layers of a {@link JRoom}
 */
@SelvozaInternalMember
public class JLayerModel extends BehaviorCompatibleModel implements XMLModel {

	/**
	 * The assets folder
	 */
	public static File assetsFolder;

	/**
	 * A static identifier used when creating the base layer
	 */
	public static final String BASE_LAYER_ID = "Base Layer";

	/**
	 * True if this layer is the primary layer
	 */
	boolean isPrimaryLayer;

	/**
	 * The list that store instances of JObjModel assigned with this layer
	 */
	private ArrayList<JObjModel> objModels;

	// ...................... Data About Room Model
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
	public JLayerModel() {
		// The primary flag starts false and is set from within the package; only the primary layer
		// gets the room class, a script and a camera.
		isPrimaryLayer = false;

		setDefaultProperty("id", new JVar(BASE_LAYER_ID));
		setDefaultProperty("editable", new JVar(true));
		setDefaultProperty("from_external_map", new JVar(false));

		// Models are stored in insertion order, which is also the order used to create objects and
		// to write XML.
		objModels = new ArrayList<>(256);
		functionalIDMap = new FunctionalIDMap();
	}

	/**
	 * Gets all {@link JObjModel} instances related to this model. This list should
	 * not be modified directly. Use {@link JLayerModel#addModel(JObjModel, boolean)}
	 * and {@link JLayerModel#removeModel(JObjModel)} instead
	 * 
	 * @return The internal {@link ArrayList} of {@link JObjModel} related to this
	 *         model
	 */
	public final ArrayList<JObjModel> getAll() {
		return objModels;
	}

	/**
	 * Retrieves an instance of {@link JObjModel} that represents the object with
	 * given ID in the parent sketch
	 * 
	 * @param objModelID The identifier of the wanted model
	 * 
	 * @return The instance of {@link JObjModel} or null, if given ID does not
	 *         exists in this model
	 */
	public final JObjModel getObjModel(String objModelID) {
		// The first model with a matching id wins; ids need not be unique when added without
		// makeUnique.
		for (JObjModel model : objModels)
			if (model.getProperty("id").getString().equals(objModelID))
				return model;

		return null;
	}

	/**
	 * Retrieves an instance of {@link JObjModel} that represents the specified
	 * {@link JObj} in the sketch
	 * 
	 * @param functionalID The functioning identifier for a {@link JObj} inside the
	 *                     sketch, see {@link JObj#getFunctionalID()}
	 * @return The corresponding {@link JObjModel} instance
	 */
	public final JObjModel getObjModelFromFunctionalID(String functionalID) {
		return functionalIDMap.get(functionalID);
	}

	/**
	 * Sets de {@link JRoomModel} that have this instance of {@link JLayerModel}
	 * assigned to it
	 * 
	 * @param roomModel The {@link JRoomModel} that own this instance of
	 *                  {@link JLayerModel}
	 */
	public void setRoomModel(JRoomModel roomModel) {
		this.roomModel = roomModel;
	}

	/**
	 * Gets the {@link JRoomModel} that this layer is related to
	 * 
	 * @return The parent instance of {@link JRoomModel}
	 */
	public JRoomModel getRoomModel() {
		return roomModel;
	}

	/**
	 * Creates an instance of JRoom that represents an instance of JRoomModel
	 * assigned to it
	 * 
	 * @return A new JRoom instance made out of this JRoomModel instance
	 */
	public JRoom create() {

		// Only a reported error; execution goes on, and the lines below dereference roomModel.
		if (roomModel == null)
			Selvoza.exception("roomModel member cannot be null for JLayerModel");

		JRoom result = null;
		final String fullClassName = JMLReflectionHelper.getFullClassName(roomModel.getParent().getClass(),
				roomModel.getProperty("class").getString(), roomModel.getProperty("package").getString());

		// Read before the branch because only the primary layer uses the room script.
		final GlobalScript globalScript = getRoomModel().globalScript;

		/* If it is the primary Layer */
		if (isPrimaryLayer) {
			// The literal "NO SCRIPT" or a missing global script both fall back to reflective
			// creation of the configured room class.
			if (getRoomModel().getProperty("script").getString().equals("NO SCRIPT") || globalScript == null)
				result = (JRoom) JMLReflectionHelper.createInstance(fullClassName, JRoom.class);
			else {
				// A fresh context is created before the binding object is taken from the same
				// script.
				globalScript.createContext();
				result = new ScriptableRoom(globalScript.getLanguage(),
						JScriptModel.globalScripts.get(getRoomModel().getProperty("script").getString()),
						globalScript.createBindingObject());
			}
		} else {
			// A null class name makes createInstance return a plain JRoom, so secondary layers are
			// always the base type.
			result = (JRoom) JMLReflectionHelper.createInstance(null, JRoom.class);
		}

		// Reached only when the default JRoom itself cannot be instantiated.
		if (result == null)
			throw new JMLException(roomModel.getProperty("class").getString() + " class not found");

		/* Create JLayer General Attributes */
		createGenerals(result);

		createBooleans(result);

		createScrolling(result);

		createPhysics(result);

		createCamera(result);

		createBackground(result);

		// Objects are created after the room is fully configured, so they see its final size and
		// physics settings.
		createObjs(result);

		setCustomProperties(result);

		return result;
	}

	/**
	 * Configures basic properties for the JRoom instances
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createGenerals(JRoom result) {
		result.set(roomModel.getProperty("id"));
		result.setSize(roomModel.getProperty("width").getFloat(), roomModel.getProperty("height").getFloat());

		// Non-primary layers always become layers without a camera, whatever the room's "layer"
		// property says.
		if (!isPrimaryLayer) {
			result.asLayer();
			result.disableCamera();
		}

		// Tile layers take their content from the room's tile map instead of their own object
		// list.
		if (getProperty("from_external_map").getBoolean())
			result.asTileLayer(getRoomModel().getTileMap());
	}

	/**
	 * Configures states within a JRoom instance
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createBooleans(JRoom result) {
		result.setMouseInteraction(roomModel.getProperty("mouse_interaction").getBoolean());
		result.setPhysics(roomModel.getProperty("use_physics").getBoolean());

		if (roomModel.getProperty("close").getBoolean())
			result.close();

		if (roomModel.getProperty("lock_camera").getBoolean())
			result.lockCamera();

		if (roomModel.getProperty("layer").getBoolean())
			result.asLayer();

		if (roomModel.getProperty("display_graphics_when_loading").getBoolean())
			result.displayGraphicsWhenLoading();
	}

	/**
	 * Configures scrollable parameters within a JRoom instance
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createScrolling(JRoom result) {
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
	private void createPhysics(JRoom result) {
		result.setGravity(roomModel.getProperty("gravity_x").getFloat(), roomModel.getProperty("gravity_y").getFloat());
		result.setPrecision(roomModel.getProperty("precision").getInt());
		result.setFrequency(roomModel.getProperty("frequency").getFloat());
	}

	/**
	 * Configures custom camera parameters within a JRoom instance
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createCamera(JRoom result) {
		if (roomModel.getProperty("custom_view").getBoolean())
			result.setView(roomModel.getProperty("view_width").getFloat(), roomModel.getProperty("view_height").getFloat());

		result.zoom(roomModel.getProperty("zoom").getFloat());
	}

	/**
	 * Configures background parameters within a JRoom instance
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createBackground(JRoom result) {
		String backgroundFile = roomModel.getProperty("background_image").getString();
		JBackground background;

		// Without an image the background is drawn from its color alone.
		if (!backgroundFile.equals(JSpriteModel.UNDEFINED))
			background = new JBackground(roomModel.getParent().loadImage(backgroundFile),
					roomModel.getProperty("background_color").getInt());
		else
			background = new JBackground(roomModel.getProperty("background_color").getInt());

		background.setRepeated(roomModel.getProperty("background_repeated").getBoolean());
		result.setBackground(background);
	}

	/**
	 * Configures custom properties for a JRoom instance
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void setCustomProperties(JRoom result) {
		HashMap<String, JVar> properties = getCustomProperties();
		for (String key : properties.keySet())
			result.setCustomProperty(key, properties.get(key));
	}

	/**
	 * Creates all JObj instances configured to assigned within this JLayer instance
	 * (Add all JObj model to the JRoom instance)
	 * 
	 * @param result The JRoom instance to FORM
	 */
	private void createObjs(JRoom result) {
		for (JObjModel model : objModels)
			model.createIn(result, getRoomModel().getProperty("package").getString());
	}

	// ........................................................................

	@Override
	public void fromXML(XML source) {
		super.fromXML(source);

		// Existing models are dropped so that reloading does not duplicate them; their functional
		// ids are not cleared here.
		objModels.clear();
		XML[] objs = source.getChildren("obj");
		for (XML obj : objs) {
			JObjModel objModel = new JObjModel();
			objModel.fromXML(obj);
			// Ids are kept as read from XML; makeUnique is false so saved ids are not renamed.
			addModel(objModel, false);
		}
	}

	// ........................................................................

	@Override
	public XML toXML() {
		XML room = super.createXML("layer");

		for (JObjModel model : objModels)
			room.addChild(model.toXML());

		return room;
	}

	// ........................................................................

	/**
	 * Represents an {@link HashMap} linking functional ids and their instances of
	 * {@link JObjModel}
	 * 
	 * @see JObj#getFunctionalID()
	 *
	 */
	class FunctionalIDMap extends HashMap<String, JObjModel> {
		private static final long serialVersionUID = -3741955459743337650L;

		@Override
		public JObjModel put(String functionalID, JObjModel model) {
			return super.put(functionalID, model);
		}

		public JObjModel remove(String functionalID) {
			return super.remove(functionalID);
		}

		public boolean cointains(String functionalID) {
			return super.containsKey(functionalID);
		}

		public JObjModel get(String functionalID) {
			return super.get(functionalID);
		}
	}

	/**
	 * Adds the specified instance of {@link JObjModel} as a member of this layer
	 * 
	 * @param model      The model to be added in this layer
	 * @param makeUnique If true, will make this model identifier unique in the room
	 */
	public void addModel(JObjModel model, boolean makeUnique) {
		// The id and functional id are fixed before the model becomes visible in the list.
		insertModelInLayer(model, makeUnique);
		objModels.add(model);
	}

	/**
	 * Adds the specified instance of {@link JObjModel} as a member of this layer
	 * 
	 * @param index      The index of the location where the model must be inserted.
	 *                   Must be between -1 and {@link JLayerModel#getAll()}.size()
	 * @param model      The model to be added in this layer
	 * @param makeUnique If true, will make this model identifier unique in the room
	 */
	public void addModel(int index, JObjModel model, boolean makeUnique) {
		insertModelInLayer(model, makeUnique);
		// Index -1 appends; any other value is passed to ArrayList.add, which throws outside 0 to
		// size.
		if (index != -1)
			objModels.add(index, model);
		else
			objModels.add(model);
	}

	/**
	 * Makes necessary adjusts to insert the {@link JObjModel} in this instance of
	 * this layer
	 * 
	 * @param model      The model to be added in this layer
	 * @param makeUnique If true, will make this model identifier unique in the room
	 */
	private final void insertModelInLayer(JObjModel model, boolean makeUnique) {
		String id = null;
		// Without a room model no unique id can be made, so the model's own id is kept even if
		// makeUnique is true.
		if (makeUnique && getRoomModel() != null)
			id = getRoomModel().createUniqueID(model.getProperty("id").getString());
		else
			id = model.getProperty("id").getString();

		model.setProperty("id", id);

		// The layer link is set before updateFunctionalID so that it can use this layer.
		model.layerModel = this;
		model.updateFunctionalID();
		// A model whose functional id is already mapped replaces the earlier entry.
		functionalIDMap.put(model.getFunctionalID(), model);
	}

	/**
	 * Removes the given instance of {@link JObjModel} from this layer
	 * 
	 * @param model The instance of {@link JObjModel} to remove from this layer
	 */
	public void removeModel(JObjModel model) {
		// The map entry is removed first, while the model still reports the functional id it was
		// registered under.
		functionalIDMap.remove(model.getFunctionalID());
		model.layerModel = null;
		objModels.remove(model);
	}

	/**
	 * Removes all {@link JObjModel} instances that have the same identifier from
	 * this layer
	 * 
	 * @param modelID The identifier of all {@link JObjModel} that needs to be
	 *                removed from this layer
	 */
	public void removeModel(String modelID) {
		// Runs backwards so removing an entry does not shift the items still to be checked.
		for (int i = objModels.size() - 1; i >= 0; i--) {
			JObjModel model = objModels.get(i);
			if (model.getProperty("id").getString().equals(modelID))
				removeModel(model);
		}
	}

	/**
	 * Copy the data of this layer model inside another layer model, by cloning all
	 * its JObjModel children
	 * 
	 * @param model The destination object
	 */
	public void copyIn(JLayerModel model) {
		copyIn(model, false);
	}

	/**
	 * Copy the data of this layer model inside another layer model, by cloning all
	 * its JObjModel children
	 * 
	 * @param model      The target layer model
	 * @param ignoreRoom True to keep the room model of the target layer model
	 */
	public void copyIn(JLayerModel model, boolean ignoreRoom) {
		super.copyIn(model);

		// Only the list is cleared; the target's functional id map keeps its old entries.
		model.objModels.clear();
		if (!ignoreRoom)
			model.setRoomModel(getRoomModel());

		for (JObjModel objModel : objModels) {
			JObjModel objModelCopy = new JObjModel();
			// Each child is copied into a new model, so the two layers never share JObjModel
			// instances.
			objModel.copyIn(objModelCopy);
			model.addModel(objModelCopy, false);
		}
	}

	// ........................................................................
	
	/**
	 * Gets the {@link String} representation of this {@link JLayerModel} instance
	 * content
	 * 
	 * @return A {@link String} containing the id of this {@link JLayerModel}
	 */
	@Override
	public String toString() {
		String nome = getProperty("id").toString();
		return "Layer: " + nome;
	}

}

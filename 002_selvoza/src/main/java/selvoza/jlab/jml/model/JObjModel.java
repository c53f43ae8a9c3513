/*
 * Builds game objects from object descriptions read from XML and keeps a static registry of named
 * model templates. An instance whose id ends in "_<digits>" inherits defaults from the template
 * registered under the id without that suffix. fromXML links that template, rebuilds the
 * properties from the defaults and then lets the superclass read the source. createIn turns the
 * resulting property values into a configured JObj, script-backed when a script and a room-level
 * global script exist. Static helpers parse, transform and print polygon vertex strings of the
 * form "x1 y1 x2 y2 ...".
 */
package selvoza.jlab.jml.model;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.JShapeType;
import selvoza.core.graphics.JSprite;
import selvoza.core.graphics.JTextStyle;
import selvoza.core.graphics.Selvoza;
import selvoza.core.variable.JVar;
import selvoza.jlab.exception.JMLException;
import selvoza.jlab.jml.XMLModel;
import selvoza.script.GlobalScript;
import selvoza.script.ScriptableObj;
import selvoza.util.OrderedMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PShape;
import processing.data.XML;

@SelvozaInternalMember
public class JObjModel extends BehaviorCompatibleModel implements XMLModel, PConstants {

	/**
	 * Every key read later by createIn and its helpers gets a default here. color -1 is opaque
	 * white and stroke 0xff000000 opaque black in Processing's ARGB ints. "NO SCRIPT" is the
	 * sentinel createIn compares against, and the null tilemap_layer is what setGraphics tests
	 * with isNull.
	 */
	public JObjModel() {
		setDefaultProperty("script", new JVar("NO SCRIPT"));
		setDefaultProperty("static", new JVar(false));
		setDefaultProperty("clickable", new JVar(false));
		setDefaultProperty("solid", new JVar(true));
		setDefaultProperty("visible", new JVar(true));
		setDefaultProperty("rotatable", new JVar(true));
		setDefaultProperty("active", new JVar(true));
		setDefaultProperty("silent", new JVar(false));
		setDefaultProperty("use_physics", new JVar(false));
		setDefaultProperty("mouse_interaction", new JVar(false));
		setDefaultProperty("update_off_screen", new JVar(true));
		setDefaultProperty("id", new JVar("NewObj"));
		setDefaultProperty("class", new JVar("JObj"));
		setDefaultProperty("width", new JVar(DEFAULT_SIZE));
		setDefaultProperty("height", new JVar(DEFAULT_SIZE));
		setDefaultProperty("shape", new JVar("RECTANGLE"));
		setDefaultProperty("polygon_2d", new JVar(""));
		setDefaultProperty("use_polygon_size", new JVar(false));
		setDefaultProperty("position_x", new JVar(0));
		setDefaultProperty("position_y", new JVar(0));
		setDefaultProperty("angle", new JVar(0));
		setDefaultProperty("mass", new JVar(1));
		setDefaultProperty("bounce", new JVar(0));
		setDefaultProperty("friction", new JVar(1));
		setDefaultProperty("angular_friction", new JVar(1));
		setDefaultProperty("surface_friction", new JVar(1));
		setDefaultProperty("corner_radius", new JVar(0));
		setDefaultProperty("color", new JVar(-1));
		setDefaultProperty("stroke", new JVar(0xff000000));
		setDefaultProperty("stroke_weight", new JVar(1));
		setDefaultProperty("sprite", new JVar("NO SPRITE"));
		setDefaultProperty("tile", new JVar(JObj.NO_TILE));
		setDefaultProperty("custom_sprite_size", new JVar(false));
		setDefaultProperty("sprite_width", new JVar(DEFAULT_SIZE));
		setDefaultProperty("sprite_height", new JVar(DEFAULT_SIZE));
		setDefaultProperty("sprite_x", new JVar(0));
		setDefaultProperty("sprite_y", new JVar(0));
		setDefaultProperty("flip_vertically", new JVar(false));
		setDefaultProperty("flip_horizontally", new JVar(false));
		setDefaultProperty("text_style", new JVar("NO TEXT_STLE"));
		setDefaultProperty("text", new JVar(""));
		setDefaultProperty("tilemap_layer", new JVar(null));
		setDefaultProperty("on_click_action", new JVar(""));
		setDefaultProperty("comment",new JVar(""));

		functionalID = null;
		selected = false;
	}

	/**
	 * Templates keyed by their id string; setParentModel and copyIn look parents up here by the
	 * suffix-stripped id.
	 */
	public static final OrderedMap<String, JObjModel> globalModels = new OrderedMap<String, JObjModel>();

	/**
	 * Set only by fromXML, when the source element is named "model" rather than "obj".
	 */
	boolean isModel = false;

	JLayerModel layerModel = null;

	public JObjModel parentModel;

	private final float DEFAULT_SIZE = 32;

	private String functionalID;

	private boolean selected;

	public JLayerModel getLayerModel() {
		return layerModel;
	}

	public boolean isModel() {
		return isModel;
	}

	/**
	 * Salva il modello nella lista globale
	 * 
	 * @param model Modello che deve essere caricato
	 */
	public static void addGlobalModel(JObjModel model) {
		globalModels.put(model.getProperty("id").toString(), model);
	}

	/**
	 * Imposta il modello parent di questo modello.
	 * 
	 * @param parentID Id del modello parent.
	 */
	public final void setParentModel(String parentID) {
		// A null id or an id missing from globalModels leaves parentModel null and the defaults
		// untouched.
		parentModel = parentID == null ? null : globalModels.get(parentID);
		if (parentModel == null) return;

		for (var entry : parentModel.properties.entrySet()) {
			// Each parent value is copied, so later edits to the parent's properties do not reach
			// these defaults until updateDefaultValues runs.
			defaultValues.put(entry.getKey(), entry.getValue().copy());
		}
	}

	/**
	 * 
	 * @return Id del parentModel, ricavato dall'id di questo modello
	 */
	public final String getParentModel() {
		// Derived from the id, not from the parentModel field, so it names a parent even when none
		// is registered under that name.
		return getGeneralName(getProperty("id").toString());
	}

	private static final String getGeneralName(String str) {
		var name = new JVar(str);

		// For "Enemy_3" the pattern matches "_3", which is passed to JVar.sub; an id with no
		// trailing "_<digits>" is returned unchanged.
		var ic = getInstanceCounterPatternMatching(str);
		if (ic == null)
			return str;

		return name.sub(ic).getString();
	}

	private static final String getInstanceCounterPatternMatching(String str) {
		// With no capture groups, element 0 of PApplet.match is the whole match.
		var id = PApplet.match(str, "[_][0-9]+$");
		if (id == null || id.length < 1)
			return null;
		return id[0];
	}

	/**
	 * Aggiorna i valori di default delle proprieta di questo modello presi da quelli
	 * del suo parentModel
	 */
	public final void updateDefaultValues() {
		if (parentModel == null)
			return;
		for (var entry : parentModel.properties.entrySet())
			defaultValues.put(entry.getKey(), entry.getValue());
		
	}
	
	public void setPropertiesFromDefault() {
		// Clearing first means any property not present in defaultValues is dropped.
		properties.clear();
		
		for (var entry: defaultValues.entrySet()) {
			setProperty(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Crea un JObj a partire dal modello associato. Se room e' impostato, il JObj
	 * creato verra' anche aggiunto alla room.
	 * 
	 * @param room        JRoom nella quale aggiungere il JObj
	 * @param packageName Path assoluta alla directory dove si trovano le classi dei
	 *                    JObj
	 * @return JObj che rappresenta l'oggeto del modello
	 */
	public JObj createIn(JRoom room, String packageName) {
		JObj result = null;
		// The sketch is taken from the room when one is given, otherwise from Selvoza.
		var parent = room != null ? room.getParent() : Selvoza.getParent();

		if (parent == null)
			Selvoza.exception("no papplet found, try to write Selvoza.start(this) in your setup method");

		var baseClass = getProperty("class").getString();
		var fullClassName = JMLReflectionHelper.getFullClassName(parent.getClass(), baseClass, packageName);

		// ScriptableObj
		var globalScript = layerModel != null ? layerModel.getRoomModel().globalScript : null;
		// Both conditions are needed: the script id must differ from the sentinel, and the object
		// must sit in a layer whose room model has a global script; otherwise the class is created
		// by reflection and needs an empty constructor.
		if (!getProperty("script").getString().equals("NO SCRIPT") && globalScript != null) {
			globalScript.createContext();
			result = new ScriptableObj(globalScript.getLanguage(),
					JScriptModel.globalScripts.get(getProperty("script").getString()), globalScript.createBindingObject());
		} else { // JObj
			result = (JObj)JMLReflectionHelper.createInstance(fullClassName, JObj.class);
		}

		if(result == null) throw new JMLException(fullClassName + " class not found or the class has no empty constructor");
		
		result.set(getProperty("id"));

		setGraphics(result);
		setProperties(result);
		setCustomProperties(result);
		setCallbacks(result);

		// Position, shape, size and physics values are applied only after the object has been
		// added to the room.
		if (room != null)
			room.add(result);

		setPhysics(result);

		/*
		 * Aggiunge i bheavior usando la BehaviorCompatibleModel.
		 */
		addBheaviorsTo(result, parent, packageName);

		return result;
	}

	private void setProperties(JObj result) {
		result.setPhysics(getProperty("use_physics").getBoolean());
		result.setStatic(getProperty("static").getBoolean());
		result.setClickable(getProperty("clickable").getBoolean());
		result.setSolid(getProperty("solid").getBoolean());
		result.setVisible(getProperty("visible").getBoolean());
		result.setRotatable(getProperty("rotatable").getBoolean());
		result.setSilent(getProperty("silent").getBoolean());
		result.setActive(getProperty("active").getBoolean());
		result.setMouseInteraction(getProperty("mouse_interaction").getBoolean());
		result.setUpdateOffscreen(getProperty("update_off_screen").getBoolean());
	}

	private void setCustomProperties(JObj result) {
		var customProperties = getCustomProperties();
		// The model's custom keys became this instance's defaults in setParentModel.
		if (parentModel != null)
			for (var key : parentModel.getCustomProperties().keySet())
				customProperties.put(key, getProperty(key));

		for (var key : customProperties.keySet()) {
			result.setCustomProperty(key, customProperties.get(key));
		}

	}

	private void setCallbacks(JObj result) {
		if (!getProperty("on_click_action").getString().equals("")) {
			result.setOnClickAction(getProperty("on_click_action").getString());
		}

	}

	private void setGraphics(JObj result) {

		// Grafica
		result.setColor(getProperty("color").getInt());
		result.setStroke(getProperty("stroke").getInt());
		result.setStrokeWeight(getProperty("stroke_weight").getFloat());
		result.setCornerRadius(getProperty("corner_radius").getFloat());

		JSprite finalSprite = null;

		// A sprite is built whenever its model is found, but it is attached only when tile is
		// JObj.NO_TILE; a set tile id takes precedence over the sprite.
		var sprite = JSpriteModel.getGlobalSpriteModel(getProperty("sprite").getString());

		JSprite s = null;
		if (sprite != null)
			s = sprite.create();

		var tileId = getProperty("tile").getInt();

		if (s != null && tileId == JObj.NO_TILE) finalSprite = s;
		
		if (finalSprite != null) {
			if (!getProperty("sprite").toString().equals(""))
				result.setSprite(finalSprite);
		}

		if(tileId != JObj.NO_TILE) result.setTileId(tileId);
		// Sprite offset is applied whether or not a sprite or tile was set.
		result.moveSprite(getProperty("sprite_x").getFloat(), getProperty("sprite_y").getFloat());

		if (getProperty("custom_sprite_size").getBoolean())
			result.setSpriteSize(getProperty("sprite_width").getFloat(), getProperty("sprite_height").getFloat());

		result.setFlippedHorizontally(getProperty("flip_horizontally").getBoolean());
		result.setFlippedVertically(getProperty("flip_vertically").getBoolean());

		var textStyle = JTextStyleModel.getGlobalText(getProperty("text_style").toString());
		if (textStyle != null)
			result.setTextStyle(textStyle);

		var text = getProperty("text").toString();
		if (!text.contentEquals(""))
			result.setText(text);

		if (!getProperty("tilemap_layer").isNull())
			result.setTileMapLayer(getProperty("tilemap_layer").getString());
	}

	private void setPhysics(JObj result) {
		result.move(getProperty("position_x").getFloat(), getProperty("position_y").getFloat());
		// The shape property must be a JShapeType constant name, otherwise valueOf throws
		// IllegalArgumentException.
		var shapeType = JShapeType.valueOf(getProperty("shape").getString());

		if (shapeType != JShapeType.POLYGON)
			result.setShape(shapeType);
		else {
			var shape = create2DShape(getProperty("polygon_2d").getString());
			result.setShape(shape);
		}

		// Width and height are skipped only for a polygon with use_polygon_size set, leaving the
		// size given by its vertices.
		if (shapeType != JShapeType.POLYGON || !getProperty("use_polygon_size").getBoolean())
			result.setSize(getProperty("width").getFloat(), getProperty("height").getFloat());

		// The angle is stored in degrees; for example 90 becomes about 1.5708 radians.
		result.setAngle(PApplet.radians(getProperty("angle").getFloat()));

		result.setMass(getProperty("mass").getFloat());
		result.setBounce(getProperty("bounce").getFloat());
		result.setFriction(getProperty("friction").getFloat());
		result.setAngularFriction(getProperty("angular_friction").getFloat());
		result.setSurfaceFriction(getProperty("surface_friction").getFloat());
	}

	@Override
	public void fromXML(XML source) {
		if (source.getName().equals("model"))
			isModel = true;
		
		String ID = source.getString("id");
		if(ID == null) ID = getDefaultProperty("id").getString();
		String parentModelID = getGeneralName(ID);
		// Templates never inherit; an instance "Enemy_3" links to the template "Enemy", and an id
		// without a suffix looks up itself.
		if (parentModelID != null && !isModel())
			setParentModel(parentModelID);
		
		// Inherited defaults must be in place before super.fromXML runs, so whatever it sets is
		// applied over them rather than cleared.
		setPropertiesFromDefault();
		
		super.fromXML(source);
		
		
	}

	@Override
	public XML toXML() {
		return createXML("obj");
	}

	public XML toModelXML() {
		return createXML("model");
	}

	public final String getFunctionalID() {
		// Valid only after updateFunctionalID has run at least once.
		if (functionalID == null)
			Selvoza.exception("Functional ID non aggiornato");

		return functionalID;
	}

	public final void updateFunctionalID() {

		var sb = new StringBuilder();

		if (functionalID != null && layerModel != null) {
			// The old key is released first so this model does not collide with its own earlier
			// entry.
			layerModel.functionalIDMap.remove(getFunctionalID());
		}

		functionalID = generateBasicFunctionalID();

		// Without a layer the base id is kept and nothing is registered.
		if (layerModel == null)
			return;

		int index = 0;

		var obj = layerModel.functionalIDMap.get(functionalID);
		// Collisions get an increasing suffix: if "_10_20" belongs to another model, "_10_20_1",
		// "_10_20_2" and so on are tried until a key is free or already maps to this model.
		while (obj != null && obj != this) {
			sb.setLength(0);
			index++;
			obj = layerModel.functionalIDMap.get(sb.append(functionalID).append("_").append(index).toString());
		}

		sb.setLength(0);

		if (index != 0)
			functionalID = sb.append(functionalID).append("_").append(index).toString();

		if (functionalID != null && layerModel != null)
			layerModel.functionalIDMap.put(getFunctionalID(), this);
	}

	private final String generateBasicFunctionalID() {
		var sb = new StringBuilder();

		var x = getProperty("position_x").getString();
		var y = getProperty("position_y").getString();

		// For position strings "10" and "20" this yields "_10_20", so models at the same position
		// share a base id.
		return sb.append("_").append(x).append("_").append(y).toString();
	}

	public static final Float[] parse2DPolygon(String polygonString) {
		if (polygonString == null || polygonString.equals(""))
			return null;

		polygonString = polygonString.trim();

		// Values must be separated by single spaces; a double space yields an empty token that
		// Float.parseFloat rejects with NumberFormatException.
		var verticesString = polygonString.split(" ");
		var vertices = Arrays.stream(verticesString).map((s) -> Float.parseFloat(s)).toArray(Float[]::new);

		checkVertices(vertices);
		return vertices;
	}

	private static final boolean checkVertices(Float[] vertices) {
		// At least three x,y pairs are required; "0 0 10 0 10 10" gives six values, a triangle.
		if (vertices.length % 2 != 0 || vertices.length < 6)
			Selvoza.exception("Invalid polygon! wrong number of vertices");

		return true;
	}

	public static final PShape create2DShape(String polygonString) {
		// Expects a non-empty string, since an empty or null one makes parse2DPolygon return null.
		var vertices = parse2DPolygon(polygonString);

		var result = new PShape(PShape.GEOMETRY);
		result.beginShape(POLYGON);
		for (int i = 0; i < vertices.length; i += 2) {
			result.vertex(vertices[i], vertices[i + 1], 0);
		}
		result.endShape();

		return result;
	}

	public static final void translateVertices(Float[] vertices, float x, float y) {
		checkVertices(vertices);
		for (int i = 0; i < vertices.length; i += 2) {
			vertices[i] += x;
			vertices[i + 1] += y;
		}
	}

	public static final void rotateVertices(Float[] vertices, float angle, float ax, float ay) {
		// Only an angle of exactly 0 or TWO_PI is skipped; other full turns are still computed.
		if (angle == 0 || angle == PConstants.TWO_PI)
			return;

		checkVertices(vertices);
		for (int i = 0; i < vertices.length; i += 2) {
			var x = vertices[i] - ax;
			var y = vertices[i + 1] - ay;

			var sin = PApplet.sin(angle);
			var cos = PApplet.cos(angle);

			// Standard rotation about (ax, ay): rotating (1, 0) about the origin by HALF_PI gives
			// about (0, 1).
			vertices[i] = x * cos - y * sin + ax;
			vertices[i + 1] = y * cos + x * sin + ay;
		}

	}

	public static final void scaleVertices(Float[] vertices, float scaleX, float scaleY) {
		checkVertices(vertices);
		// Scaling is about the origin, so translate first to scale around another point.
		for (int i = 0; i < vertices.length; i += 2) {
			vertices[i] *= scaleX;
			vertices[i + 1] *= scaleY;
		}
	}

	/**
	 * Each value is followed by a space, so {0,0,10,0,10,10} gives "0.0 0.0 10.0 0.0 10.0 10.0 ";
	 * the trailing space is removed by trim in parse2DPolygon, so the output parses back.
	 */
	public static final String verticesToString(Float[] vertices) {
		var sb = new StringBuilder();

		checkVertices(vertices);
		for (int i = 0; i < vertices.length; i += 2) {
			sb.append(vertices[i]);
			sb.append(" ");
			sb.append(vertices[i + 1]);
			sb.append(" ");
		}

		return sb.toString();
	}
	
	public void copyIn(JObjModel model) {
		super.copyIn(model);
		
		// The target is linked to the template named by this model's id without its suffix, looked
		// up again in globalModels.
		if(parentModel != null) {
			String parentID = getParentModel();
			
			model.setParentModel(parentID);
		}
	}

	@Override
	public String toString() {
		// Reads like "Object: Enemy_3 (JObj)".
		var nome = getProperty("id").toString();
		var classe = getProperty("class").toString();
		return "Object: " + nome + " (" + classe + ")";
	}

	public void setSelected(boolean selected) {
		this.selected = selected;	
	}
	
	public boolean isSelected() {
		return selected;
	}

}

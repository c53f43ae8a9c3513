package selvoza.jlab.loader;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.JSprite;
import selvoza.core.graphics.JTextStyle;
import selvoza.core.graphics.Selvoza;
import selvoza.core.variable.JVar;
import selvoza.jlab.exception.JMLException;
import selvoza.jlab.jml.JMLModel;
import selvoza.jlab.jml.JMLTags;
import selvoza.jlab.jml.model.JObjModel;
import selvoza.jlab.jml.model.JRoomModel;
import selvoza.jlab.jml.model.JScriptModel;
import selvoza.jlab.jml.model.JSpriteModel;
import selvoza.jlab.jml.model.JTextStyleModel;
import selvoza.script.GlobalScript;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.data.XML;

/**
 * Classe che permette di caricare un file jml descritto con la tecnologia JML
 */
@Deprecated
public class GameLoader implements JMLTags{

	private PApplet parent;
	private ArrayList<JRoomModel> roomModels = new ArrayList<JRoomModel>();
	private ArrayList<JSpriteModel> spriteModels = new ArrayList<JSpriteModel>();
	private ArrayList<JObjModel> objModels = new ArrayList<JObjModel>();
	private ArrayList<JTextStyleModel> textStyleModels = new ArrayList<JTextStyleModel>();
	private ArrayList<JScriptModel> scriptModels = new ArrayList<JScriptModel>();
	private JRoomModel entryPointModel;
	GlobalScript globalScript;

	/**
	 * Inizializza lo sketch caricando un file jml
	 */
	private GameLoader(String filePath, PApplet parent){
		this.parent = parent;
		GameModel model = new GameModel();
		model.loadJML(filePath);
		model.create();
	}


	/**
	 * Inizializza lo sketch caricando un  XML
	 * @param jml XML da cui caricare
	 */
	private GameLoader(XML jml, PApplet parent){
		this.parent = parent;
		GameModel model = new GameModel();
		model.loadFromXML(jml);
		model.create();
	}

	/**
	 * Carica un file jml situato nella cartella data dello sketch
	 * @param filePath il nome del file jml
	 * @param parent lo sketch su cui inizializzare i componenti del gioco
	 * @return una istanza di questa classe che descrive il file jml appena caricato
	 */
	public static final GameLoader load(String filePath, PApplet parent){
		return new GameLoader(filePath, parent);
	}

	/**
	 * Carica un da un XML specificato XML
	 * @param jml XML da cui caricare
	 * @param parent lo sketch su cui inizializzare i componenti del gioco
	 * @return una istanza di questa classe che descrive il file jml appena caricato
	 */
	public static final GameLoader load(XML jml, PApplet parent){
		return new GameLoader(jml, parent);
	}

	/**
	 * Ritorna lo sketch dove sono stati inizializzati i componenti del gioco
	 */
	public final PApplet getParent()
	{
		return parent;
	}

	/**
	 * Le informazioni riguardanti il gioco sono contenute nel tag &lt;game&gt;, in
	 * questa funzione verranno controllati sia il numero della versione sia la
	 * presenza del tag
	 */
	private static XML getGameFromJML(XML source){
		if(source==null || !source.getName().equals("jml")) return null;
		// Only JML version 0.0.4 is accepted. Anything else is reported and yields null.
		if(!source.getString("version").equals(JML_VERSION)) {
			Selvoza.exception("Wrong JML version, the supported JML version for this API is: 0.0.4");
			return null;
		}
		return source.getChild("game");
	}

	private final JRoomModel getRoomModel(String roomName){
		for(JRoomModel roomModel : roomModels){
			if(roomModel.getProperty("id").equalsTo(roomName)) return roomModel;
		}
		return null;
	}
	
	private final JRoomModel getEntryPointModel(){
		return entryPointModel;
	}
	
	/**
	 * @return i nomi di tutte le stanze contenute nelle jml
	 */
	public final ArrayList<String> getRoomNames(){
		ArrayList<String> result = new ArrayList<String>();
		for(JRoomModel roomModel : roomModels)result.add(roomModel.getProperty("id").getString());
		return result;
	}

	/**
	 * Crea un'istanza di una stanza della jml in base al nome assegnato dal JML
	 * @param roomName il nome della stanza
	 * @return l'istanza della stanza
	 */
	public final JRoom createRoom(String roomName)
	{
		JRoomModel roomModel = getRoomModel(roomName);
		if(roomModel!=null) return createRoom(roomModel);
		Selvoza.exception("no room named "+roomName+" in currently loaded jml file");
		return null;
	}
	
	/**
	 * Crea un'istanza che rappresenta la stanza di entrata secondo il jml
	 * @return l'istanza della stanza
	 */
	public final JRoom createEntryPoint()
	{
		JRoomModel entryPointModel = getEntryPointModel();
		// Reporting does not return, so createRoom is still called with null if Selvoza.exception
		// returns.
		if(entryPointModel==null) Selvoza.exception("No Entry Point specified in the currently loaded jml");
		return createRoom(entryPointModel);
	}

	private JRoom createRoom(JRoomModel roomModel)
	{
		roomModel.setParent(getParent());
		return roomModel.create();
	}

	/**
	 * @deprecated ritorna sempre null
	 */
	@Deprecated
	public final List<JSprite> getSprites()
	{
		return null;
	}
	
	@Deprecated
	public final JSprite getSprite(String spriteName){
		JSpriteModel spriteModel = JSpriteModel.getGlobalSpriteModel(spriteName);
		if(spriteModel!=null) return spriteModel.create();
		Selvoza.exception("no sprite named "+spriteName+" in currently loaded jml file");
		return null;
	}
	
	public final JSprite createSprite(String spriteName){
		JSpriteModel spriteModel = JSpriteModel.getGlobalSpriteModel(spriteName);
		if(spriteModel==null){
			Selvoza.exception("no sprite named "+spriteName+" in currently loaded jml file");
			return null;
		}
		return spriteModel.create();
	}

	public final ArrayList<String> getSpriteNames(){
		ArrayList<String> result = new ArrayList<String>();
		for(JSpriteModel spriteModel : spriteModels)result.add(spriteModel.getProperty("id").getString());
		return result;
	}

	public final JTextStyle getTextStyle(String textName){
		JTextStyle text = JTextStyleModel.getGlobalText(textName);
		if(text==null){
			Selvoza.exception("no text named "+textName+" in currently loaded jml file");
			return null;
		}
		return text;
	}

	public final ArrayList<String> getTextStyleNames(){
		ArrayList<String> result = new ArrayList<String>();
		for(JTextStyleModel textModel : textStyleModels)result.add(textModel.getProperty("id").getString());
		return result;
	}

	/**
	 * Crea e inizializza un oggetto in base al nome contenuto nel jml
	 * @param objName il nome dell'oggetto specificato nel jml
	 * @return l'oggetto correlato al nome 
	 */
	public final JObj createObj(String objName){
		JObjModel objModel = getObjModel(objName);
		if(objModel!=null){
			return createObj(objModel, null);
		}
		Selvoza.exception("no obj named "+objName+" in currently loaded jml file");
		return null;
	}

	/**
	 * @return i nomi di tutti gli oggetti contenuti nel jml
	 */
	public final ArrayList<String> getObjNames(){
		ArrayList<String> result = new ArrayList<String>();
		for(JObjModel objModel : objModels)result.add(objModel.getProperty("id").getString());
		return result;
	}

	private final JObjModel getObjModel(String objName){
		for(JObjModel objModel : objModels){
			if(objModel.getProperty("id").equalsTo(objName)) return objModel;
		}
		return null;
	}

	private JObj createObj(JObjModel objModel, String packageName){
		return objModel.createIn(null, packageName);
	}

	/**
	 * Avvia il gioco dalla stanza di entrata
	 */
	public final void startGame(){
		Selvoza.startRoom(createEntryPoint());
	}

	private static boolean isSourceValid(XML source){
		// Unlike getGameFromJML, this throws instead of reporting, so loadJML stops before any
		// model is built.
		if(source==null || !source.getName().equals("jml")) throw new JMLException("Il file non e' un JML oppure non \ufffd formattato correttamente");
		if(!source.getString("version").equals(JML_VERSION)) throw new JMLException("Si sta cercando di aprire una versione non supportata del file File jml, la versione 0.0.4 e' quella supportata da questa versione dell'editor.");
		XML game = source.getChild("game");
		if(game==null) throw new JMLException("Il file JML non \ufffd un file JML valido!");
		return true;
	}

	private class GameModel extends JMLModel{

		private GameModel(){
			setDefaultProperty("script_language", new JVar("Python"));
			setDefaultProperty("script", new JVar("NO SCRIPT"));
			// A null default means that if no entry_point is given, create() matches no room and
			// createEntryPoint reports an error.
			setDefaultProperty("entry_point", null);
			setDefaultProperty("name", new JVar("MyGame"));
			setDefaultProperty("screen_width", new JVar(Integer.valueOf(640)));
			setDefaultProperty("screen_height", new JVar(Integer.valueOf(360)));
			setDefaultProperty("black_frame", new JVar(Boolean.valueOf(true)));
		}

		public final void loadJML(String filePath){
			XML source = null;
			try{source = GameLoader.this.getParent().loadXML(filePath);}
			catch(Throwable e){
				Selvoza.exception("JML file error");
				e.printStackTrace();
			}
			// If loadXML failed, source is still null, so isSourceValid throws a JMLException
			// rather than continuing.
			if(isSourceValid(source)) loadFromXML(source);
		}

		public final void loadFromXML(XML source){
			// Resets the static sprite asset folder before any sprite model is read, because
			// sprite models may resolve paths against it.
			JSpriteModel.assetsFolder = new File("");
			source = getGameFromJML(source);
			// Reporting here does not return. If Selvoza.exception does not throw, super.fromXML
			// gets a null source.
			if(source==null) Selvoza.exception("JML file error");

			// The game properties must be read first, because the GlobalScript below uses
			// script_language.
			super.fromXML(source);
			GameLoader.this.globalScript = new GlobalScript(getProperty("script_language").getString());

			// Sprites, text styles, scripts and models are loaded before rooms. They are put in
			// static global maps, so rooms read afterwards can find them by id. Loading a second
			// file overwrites entries with equal ids.
			XML[] sprites = source.getChildren("sprite");
			for(XML sprite: sprites){
				JSpriteModel spriteModel = new JSpriteModel();
				spriteModel.fromXML(sprite);
				JSpriteModel.globalSpriteModels.put(spriteModel.getProperty("id").getString(), spriteModel);
				spriteModels.add(spriteModel);
			}

			XML[] textStyles = source.getChildren("text_style");
			for(XML textStyle : textStyles){
				JTextStyleModel textStyleModel = new JTextStyleModel();
				textStyleModel.fromXML(textStyle);
				JTextStyleModel.globalTextStyles.put(textStyleModel.getProperty("id").toString(), textStyleModel.create());
				textStyleModels.add(textStyleModel);
			}

			XML[] scripts = source.getChildren("script");
			for(XML script : scripts){
				JScriptModel scriptModel = new JScriptModel();
				scriptModel.fromXML(script);
				JScriptModel.globalScripts.put(scriptModel.getProperty("id").toString(), scriptModel.create());
				scriptModels.add(scriptModel);
			}

			XML[] models = source.getChildren("model");
			for(XML model : models){
				JObjModel objModel = new JObjModel();
				objModel.fromXML(model);
				JObjModel.globalModels.put(objModel.getProperty("id").toString(), objModel);
				objModels.add(objModel);
			}

			XML[] rooms = source.getChildren("room");
			for(XML room : rooms){
				JRoomModel roomModel = new JRoomModel();
				// The global script is set before fromXML, so the room sees it while parsing.
				roomModel.globalScript = GameLoader.this.globalScript;
				roomModel.fromXML(room);
				roomModels.add(roomModel);
			}
		}

		private final void create(){
			String name = getProperty("name").getString();
			Selvoza.setTitle(name);
			if(!Selvoza.isAndroid()) GameLoader.this.getParent().getSurface().setTitle(name);
			Selvoza.setBlackFrame(getProperty("black_frame").getBoolean());

			for(JRoomModel roomModel : roomModels){
				// If several rooms share the entry_point id, the last match wins.
				if(roomModel.getProperty("id").equalsTo(getProperty("entry_point"))) entryPointModel = roomModel;
			}
			// The "script" property names an entry in JScriptModel.globalScripts rather than
			// holding code. The default "NO SCRIPT" normally finds nothing, so no script runs.
			String script = JScriptModel.globalScripts.get(getProperty("script").getString());
			if(script!=null) GameLoader.this.globalScript.execute(script);
		}
	}
}

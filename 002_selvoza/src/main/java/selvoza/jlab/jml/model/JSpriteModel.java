package selvoza.jlab.jml.model;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.graphics.JSprite;
import selvoza.core.graphics.Selvoza;
import selvoza.core.variable.JVar;
import selvoza.jlab.jml.JMLModel;
import selvoza.jlab.jml.XMLModel;
import selvoza.util.OrderedMap;

import java.io.File;

import processing.data.XML;

/**
 * Model of a sprite; file paths are resolved against the static assetsFolder when the sprite is
 * created.
 */
@SelvozaInternalMember
public class JSpriteModel extends JMLModel implements XMLModel {

	// folder containing the sprite assets
	public static File assetsFolder;

	//default constructor for (actual) new Models
	public JSpriteModel(){
		//setup default properties;
		setDefaultProperty("id", new JVar("NewSprite"));
		setDefaultProperty("loop", new JVar(true));
		setDefaultProperty("blur_animation", new JVar(false));
		setDefaultProperty("file_path", new JVar(UNDEFINED));
		setDefaultProperty("frame_width", new JVar(0));
		setDefaultProperty("frame_height", new JVar(0));
		setDefaultProperty("frame_rate", new JVar(4));
		setDefaultProperty("frame_skip", new JVar(1));
		setDefaultProperty("frequency", new JVar(1));
		setDefaultProperty("comment", new JVar(""));
	}

	//constant undefined instance name
	public static String UNDEFINED = "UNDEFINED";

	//constant no sprite instance
	public static final JSpriteModel NO_SPRITE = createNoSprite();
	private static final JSpriteModel createNoSprite(){
		JSpriteModel noSprite = new JSpriteModel(){
			@Override public String toString(){return "None";}
		};
		noSprite.setProperty("id", "NO SPRITE");
		return noSprite;
	}

	//global sprites repository
	public static final OrderedMap<String, JSpriteModel> globalSpriteModels = new OrderedMap<String, JSpriteModel>();
	public static final JSpriteModel getGlobalSpriteModel(String spriteName){return globalSpriteModels.get(spriteName);}
	public static final void substituteGlobalSpriteModel(String spriteName, JSpriteModel newSpriteModel){globalSpriteModels.put(spriteName, newSpriteModel);}
	public static final void removeGlobalSprite(String spriteName){globalSpriteModels.remove(spriteName);}

	/**
	 * Creates (instantiate) the final sprite object from this sprite model
	 */
	public JSprite create(){
		JSprite result = null;

		// The path is resolved first, so the comparison below sees the resolved value, which stays
		// UNDEFINED when unset.
		String fileName = getAbsolutePath(getProperty("file_path").getString());
		if(fileName.equals(UNDEFINED)){
			//create without extra parameters
			result = new JSprite();
		}else{
			//create default image sprite
			//read general parameters
			result = new JSprite(fileName, getProperty("frame_width").getInt(), getProperty("frame_height").getInt());
			//read the sprite animation parameters
			result.setFrameRate(getProperty("frame_rate").getInt());
			result.setFrameSkip(getProperty("frame_skip").getInt());
			result.setFrequency(getProperty("frequency").getFloat());
			result.setLoop(getProperty("loop").getBoolean());
			result.setBlurAnimation(getProperty("blur_animation").getBoolean());
		}
		//write the sprite id
		result.set(getProperty("id"));
		return result;
	}

	//funcao utilitaria para resolver folders em todos os sistemas operacionais para caminhos absolutos
	public static final String getAbsolutePath(String relativePath){
		if(relativePath == null)
			return null;

		File file = new File(relativePath);
		// Absolute paths are returned as given, without using the assets folder.
		if(file.isAbsolute())
			return relativePath;

		String fileName;
		if(relativePath.equals(UNDEFINED) || assetsFolder == null){
			fileName = relativePath;
		}else{
			// An empty assets folder leaves the path relative to the working directory.
			if(assetsFolder.toString().equals("")){
				file = new File(relativePath);
			}else{
				file = new File(assetsFolder, relativePath);
			}
			fileName = file.getPath();
			// On Android only the file name is kept, for example "sprites/hero.png" becomes
			// "hero.png".
			if(Selvoza.isAndroid()){
				fileName = file.getName();
			}
		}
		return fileName;
	}

	//read in from an xml model of this sprite model
	@Override
	public void fromXML(XML source){
		super.fromXML(source);
	}

	//return this model as a xml model object
	@Override
	public XML toXML(){
		return super.createXML("sprite");
	}

	@Override
	public String toString(){
		//description of this sprite for tree nodes
		String nome = getProperty("id").toString();
		return "Sprite: " + nome;
	}
}

package selvoza.jlab.jml;

/**
 * Tag names used for the nodes of a JML document.
 */
public interface JMLTags
{
	/**
	 * This constant contains the value of the actual JML version.<br>
	 * In case of problem, you can check the version related to the project used.
	 */
	public static final String JML_VERSION = "0.0.4";
	
	
	public static final String JML = "jml";	
	public static final String PROJECT = "project";
	public static final String GAME  = "game";
	public static final String ROOM = "room";	
	public static final String OBJ = "obj";	
	public static final String SPRITE = "sprite";	
	public static final String MODEL = "model";	
	public static final String TEXT_STYLE = "text_style";
	public static final String SCRIPT = "script";	
	public static final String TILE_MAP = "tilemap";	
	public static final String LAYER = "layer";	
}

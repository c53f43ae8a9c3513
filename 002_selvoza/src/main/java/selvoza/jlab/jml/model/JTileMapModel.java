package selvoza.jlab.jml.model;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.variable.JVar;
import selvoza.jlab.jml.JMLModel;
import selvoza.jlab.jml.XMLModel;
import selvoza.tile.JTileMap;
import selvoza.tile.TMXLoader;

import java.io.File;

import processing.data.XML;

/**
 * Model of a TMX tilemap; the loader, the tilemap and the room model are built on first use from
 * file_path.
 */
@SelvozaInternalMember
public class JTileMapModel extends JMLModel implements XMLModel {

	//folder containing the tilemap assets
	public static File assetsFolder;

	//default constructor for (actual) new Models
	public JTileMapModel(){
		//setup default properties
		setDefaultProperty("id", new JVar("NewTileMap"));
		setDefaultProperty("file_path", new JVar(UNDEFINED));
		setDefaultProperty("comment", new JVar(""));

		//clear the tilemap variable from first run
		tileMap = null;
		tmxLoader = null;
	}

	//constant undefined instance name
	public static String UNDEFINED = "UNDEFINED";

	//constant no tilemap instance
	public static final JTileMapModel NO_TILE_MAP = createNoTile();
	private static final JTileMapModel createNoTile(){
		// Unlike the other placeholders, this one keeps the normal toString, so it shows as "Tile:
		// NO TILEMAP".
		JTileMapModel noTile = new JTileMapModel();
		noTile.setProperty("id", "NO TILEMAP");
		return noTile;
	}

	// tilemap associated with this model
	private JTileMap tileMap;

	// loader encapsulates the input parameters maped on the model and create the final tilemap from it
	private TMXLoader tmxLoader;

	/**
	 * Creates (instantiate) the final tilemap object from this tilemap model
	 */
	public JTileMap getTileMap(){
		// Loaded once and cached, so later changes to file_path don't reload the map.
		if(tileMap == null)
			tileMap = getLoader().getTileMap();
		return tileMap;
	}

	/**
	 * Every call returns whatever the shared cached loader gives, built from the file_path at
	 * first use.
	 */
	public JRoomModel getRoomModel(){
		return getLoader().getRoomModel();
	}

	//creates or return a tmx loader for this model
	private TMXLoader getLoader(){
		if(tmxLoader == null)
			tmxLoader = createTMXLoader();
		return tmxLoader;
	}

	private TMXLoader createTMXLoader(){
		return new TMXLoader(getProperty("file_path").getString());
	}

	//read in from an xml model of this tilemap model
	@Override
	public void fromXML(XML source){
		super.fromXML(source);
	}

	//return this model as a xml model object
	@Override
	public XML toXML(){
		return super.createXML("tilemap");
	}

	@Override
	public String toString(){
		//description of this tilemap for tree nodes
		String nome = getProperty("id").toString();
		return "Tile: " + nome;
	}
}

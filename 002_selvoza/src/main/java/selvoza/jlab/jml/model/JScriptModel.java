package selvoza.jlab.jml.model;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.graphics.JConstants;
import selvoza.core.variable.JVar;
import selvoza.jlab.jml.JMLModel;
import selvoza.jlab.jml.XMLModel;
import selvoza.util.OrderedMap;

import processing.data.XML;

/**
 * Model of a script; create() returns only the code text.
 */
@SelvozaInternalMember
public class JScriptModel extends JMLModel implements XMLModel, JConstants {

	//default constructor for (actual) new Models
	public JScriptModel(){
		//setup default properties;
		setDefaultProperty("id", new JVar("NewScript"));
		setDefaultProperty("code", new JVar(""));
		setDefaultProperty("comment", new JVar(""));
	}

	//constant no script instance
	public static final JScriptModel NO_SCRIPT = createNoScript();
	/**
	 * Shared placeholder for "no script": toString shows "None", and the id "NO SCRIPT" is shown
	 * unchanged by the toString below.
	 */
	private static final JScriptModel createNoScript(){
		JScriptModel noScript = new JScriptModel(){
			@Override public String toString(){return "None";}
		};
		noScript.setProperty("id", "NO SCRIPT");
		return noScript;
	}

	//global scripts repository
	public static final OrderedMap<String, String> globalScripts = new OrderedMap<String, String>();
	/**
	 * One static map shared by the whole program, keyed by script name; substitute replaces any
	 * entry with the same name.
	 */
	public static final String getGlobalScript(String scriptName){return globalScripts.get(scriptName);}
	public static final void substituteGlobalScript(String scriptName, String newScript){globalScripts.put(scriptName, newScript);}
	public static final void removeGlobalScript(String scriptName){globalScripts.remove(scriptName);}

	/**
	 * Returns the code of this script model
	 */
	public String create(){
		return getProperty("code").getString();
	}

	//read in from an xml model of this script model
	@Override
	public void fromXML(XML source){
		super.fromXML(source);
	}

	//return this model as a xml model object
	@Override
	public XML toXML(){
		return super.createXML("script");
	}

	@Override
	public String toString(){
		//description of this script for tree nodes
		String name = getProperty("id").toString();
		// The placeholder id is shown without the "Script: " prefix.
		if(name.equals("NO SCRIPT"))
			return name;
		return "Script: " + name;
	}
}

package selvoza.jlab.jml.model;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.graphics.JConstants;
import selvoza.core.graphics.JTextStyle;
import selvoza.core.graphics.Selvoza;
import selvoza.core.variable.JVar;
import selvoza.jlab.jml.JMLModel;
import selvoza.jlab.jml.XMLModel;
import selvoza.util.OrderedMap;

import processing.data.XML;

/**
 * Model of a text style, turned into a JTextStyle bound to the main applet when create() runs.
 */
@SelvozaInternalMember
public class JTextStyleModel extends JMLModel implements XMLModel, JConstants {

	// default constructor for simple texts
	public JTextStyleModel(){
		//setup default properties;
		setDefaultProperty("id", new JVar("NewText"));
		setDefaultProperty("visible", new JVar(true));
		setDefaultProperty("position_x", new JVar(0));
		setDefaultProperty("position_y", new JVar(0));
		setDefaultProperty("width", new JVar(0));
		setDefaultProperty("height", new JVar(0));
		setDefaultProperty("color", new JVar(0xFF646464));
		setDefaultProperty("text_size", new JVar(12));
		// -1 is the default leading value and is passed to setTextLeading as it is.
		setDefaultProperty("text_leading", new JVar(-1));
		setDefaultProperty("align_x", new JVar("CENTER"));
		setDefaultProperty("align_y", new JVar("CENTER"));
		setDefaultProperty("font", new JVar("Lucida Sans"));
		setDefaultProperty("font_size", new JVar(20));
		setDefaultProperty("comment", new JVar(""));
	}

	//constant no text_style instance
	public static final JTextStyleModel NO_TEXT_STYLE = createNoText();
	private static final JTextStyleModel createNoText(){
		JTextStyleModel noText = new JTextStyleModel(){
			@Override public String toString(){return "None";}
		};
		noText.setProperty("id", "NO TEXT_STYLE");
		return noText;
	}

	//global texts repository
	public static final OrderedMap<String, JTextStyle> globalTextStyles = new OrderedMap<String, JTextStyle>();
	public static final JTextStyle getGlobalText(String textName){return globalTextStyles.get(textName);}
	public static final void substituteGlobalText(String textName, JTextStyle newText){globalTextStyles.put(textName, newText);}
	public static final void removeGlobalText(String textName){globalTextStyles.remove(textName);}

	/**
	 * Creates (instantiate) the final text object from this text model
	 */
	public JTextStyle create(){
		JTextStyle result = null;
		result = new JTextStyle(Selvoza.getParent());
		//write the text style name
		result.set(getProperty("id"));
		//grab all other texts properties at default text
		result.move(this.getProperty("position_x").getFloat(), this.getProperty("position_y").getFloat());
		result.setSize(this.getProperty("width").getFloat(), this.getProperty("height").getFloat());
		result.setTextSize(this.getProperty("text_size").getFloat());
		result.setTextLeading(this.getProperty("text_leading").getFloat());
		result.setAlignX(getAlign(this.getProperty("align_x").getString()));
		result.setAlignY(getAlign(this.getProperty("align_y").getString()));
		result.setColor(getProperty("color").getInt());

		String fontFamily = getProperty("font").toString();
		// verificar se a font nao e uma arquivo
		String absolutePath = fontFamily;
		// Only .ttf and .otf names are treated as files and resolved through the sprite assets
		// folder; any other value is used as a font family name.
		if(fontFamily.toLowerCase().endsWith(".ttf") ||
			fontFamily.toLowerCase().endsWith(".otf")){
				absolutePath = JSpriteModel.getAbsolutePath(fontFamily);
		}
		// A font literally named UNDEFINED falls back to the raw property value.
		if(absolutePath.equals(JSpriteModel.UNDEFINED)){
			absolutePath = getProperty("font").toString();
		}

		result.setFont(absolutePath, this.getProperty("font_size").getFloat());
		result.setVisible(getProperty("visible").getBoolean());

		return result;
	}

	//convert string to align_values as defined by processing
	public final static int getAlign(String alignStr){
		// These are Processing's alignment constants: CENTER 3, LEFT 37, RIGHT 39, TOP
		// 101, BOTTOM 102, BASELINE 0.
		if(alignStr.equals("CENTER")){
			return CENTER;
		}else if(alignStr.equals("LEFT")){
			return LEFT;
		}else if(alignStr.equals("RIGHT")){
			return RIGHT;
		}else if(alignStr.equals("TOP")){
			return TOP;
		}else if(alignStr.equals("BOTTOM")){
			return BOTTOM;
		}else if(alignStr.equals("BASELINE")){
			return BASELINE;
		}
		// Any unknown or misspelled alignment falls back to CENTER.
		return CENTER;
	}

	//read in from an xml model of this text style model
	@Override
	public void fromXML(XML source){
		super.fromXML(source);
	}

	//return this model as a xml model object
	@Override
	public XML toXML(){
		return super.createXML("text_style");
	}

	@Override
	public String toString(){
		//description of this text style for tree nodes
		String name = getProperty("id").toString();
		if(name.equals("NO TEXT_STYLE"))
			return name;
		return "Text Style: " + name;
	}
}

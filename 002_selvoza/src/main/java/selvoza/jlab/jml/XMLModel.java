package selvoza.jlab.jml;

import processing.data.XML;

/**
 * This interface contains methods to implement in order to make an object compatible with xml.<br>
 * It is usefull to implement creation of xml nodes and reading of xml nodes for an exterior resource (1 model) of the game .
 * 
 *
 */
public interface XMLModel
{
	/*Save and loading functionnalities*/
	public abstract XML toXML();
	/**
	 * Reads attributes and children from the given node into this object.
	 */
	public abstract void fromXML(XML source);
}

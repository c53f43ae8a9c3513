package selvoza.jlab.jml.model;

import static org.junit.Assert.*;

import org.junit.Test;

import processing.data.XML;

public class JRoomModelTest
{
	@Test
	public void writesBackOnlyWhatDiffersFromTheDefaults() throws Exception
	{
		JObjModel enemy = new JObjModel();
		enemy.fromXML(XML.parse("<model id=\"Enemy\" width=\"16\" hp=\"3\"/>"));
		// Made global, so objects named Enemy_n take their defaults from this model.
		JObjModel.addGlobalModel(enemy);
		JRoomModel read = new JRoomModel();
		read.fromXML(XML.parse("<room id=\"Main\" width=\"640\" zoom=\"2\" hp=\"3\"><layer>"
			+ "<obj id=\"Enemy_1\" width=\"16\" position_x=\"5\"/></layer></room>"));
		JRoomModel room = new JRoomModel();
		read.copyIn(room);
		JObjModel added = new JObjModel();
		added.setProperty("id", "Enemy");
		room.getLayers().get(0).addModel(added, true);

		XML xml = room.toXML();
		XML[] objs = xml.getChild("layer").getChildren("obj");
		// The model's custom hp is not written into its model XML.
		assertFalse(enemy.toModelXML().hasAttribute("hp"));
		assertEquals("Main", xml.getString("id"));
		assertEquals("2", xml.getString("zoom"));
		assertFalse(xml.hasAttribute("width"));
		assertFalse(xml.hasAttribute("hp"));
		assertEquals(2, objs.length);
		// Id and position_x only: width 16 matches the Enemy model and is left out.
		assertEquals(2, objs[0].getAttributeCount());
		assertEquals("5", objs[0].getString("position_x"));
		// The added model takes the next free number after Enemy_1.
		assertEquals("Enemy_2", objs[1].getString("id"));
		// a global script given again keeps its own place, beside another with the same code
		int place = JScriptModel.globalScripts.size();
		JScriptModel.substituteGlobalScript("same_1", "pass");
		JScriptModel.substituteGlobalScript("same_2", "pass");
		// Replacing same_2 leaves same_1, which has the same code, in its own slot.
		JScriptModel.substituteGlobalScript("same_2", "x = 1");
		assertEquals("pass", JScriptModel.globalScripts.get(place));
		assertEquals("x = 1", JScriptModel.globalScripts.get(place + 1));
		// a custom attribute, with no default, counts as the instance's own; a default one does not
		assertTrue(read.isInstanceProperty("hp"));
		assertFalse(read.isInstanceProperty("width"));
		// a class with several public constructors is made with the one that takes nothing
		assertTrue(read.newInstance("java.util.ArrayList") instanceof java.util.ArrayList);
	}
}

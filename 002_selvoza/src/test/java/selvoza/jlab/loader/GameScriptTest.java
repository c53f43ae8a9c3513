/*
 * Loads a JML game whose init script sets speed, whose room script paints the background and whose
 * object script moves the object on each step. It then checks that the room and the object are
 * scriptable, that the object moved in whole steps of that speed, and that the painted colour
 * shows.
 */
package selvoza.jlab.loader;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.Selvoza;
import selvoza.script.ScriptableObj;
import selvoza.script.ScriptableRoom;
import selvoza.test.Sketch;

public class GameScriptTest
{
	@Test
	public void scriptsDriveTheRoomAndObjectsThatNameThem() throws Exception
	{
		File jml = Files.createTempFile("game", ".jml").toFile();
		// The &#10; entities are XML line breaks, so each def and its indented body reach the
		// script as two lines.
		Files.writeString(jml.toPath(), "<jml version=\"0.0.4\"><game name=\"Scripted\" entry_point=\"Main\" script=\"init\">"
			+ "<script id=\"init\" code=\"speed = 3\"/>"
			+ "<script id=\"mover\" code=\"def stepScript():&#10;    self.setX(self.getX() + speed)\"/>"
			+ "<script id=\"painter\" code=\"def graphics():&#10;    self.getCanvas().background(255, 0, 0)\"/>"
			+ "<room id=\"Main\" width=\"640\" height=\"360\" use_physics=\"false\" script=\"painter\"><layer>"
			+ "<obj id=\"Mover\" script=\"mover\" position_x=\"100\" position_y=\"100\"/></layer></room></game></jml>");
		Sketch.start(640, 360);
		// loaded here, as starting the script engine can take longer than Sketch.call waits
		Selvoza.load(jml.getPath());
		Sketch.run(() -> Selvoza.getLoader().startGame());
		Sketch.frames(2);
		JObj mover = Sketch.call(() -> Selvoza.getCurrentRoom().getObj("Mover"));
		float x = Sketch.call(mover::getX);
		Sketch.frames(5);
		float moved = Sketch.call(mover::getX) - x;

		assertTrue(Selvoza.getCurrentRoom() instanceof ScriptableRoom);
		assertTrue(mover instanceof ScriptableObj);
		assertTrue(moved > 0);
		// Each step adds speed, which is 3, so any number of steps leaves a multiple of 3: five
		// steps would give 15.
		assertEquals(0, moved % 3, 0.01);
		assertEquals(0xFFFF0000, Sketch.pixel(20, 20));
	}
}

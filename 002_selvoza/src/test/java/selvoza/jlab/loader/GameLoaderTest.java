/*
 * Writes a JML game to a temporary directory, runs it in a plain Processing sketch on its own
 * thread, and checks the loaded entry room, its objects and its drawn pixels. The sketch and the
 * test share the file path and a latch through static fields. The path must therefore be set
 * before runSketch, and the checks can start only once the latch opens after the third frame.
 */
package selvoza.jlab.loader;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;

import processing.core.PApplet;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;

public class GameLoaderTest
{
	/**
	 * A plain sketch that starts the game of a JML file and stops after its third frame.
	 */
	public static class Game extends PApplet
	{
		/**
		 * Set by the test before the sketch starts, and read in setup.
		 */
		static String jml;
		/**
		 * Opened after the third frame, so that the checks see a room that has already been drawn.
		 */
		static final CountDownLatch shown = new CountDownLatch(1);

		@Override
		public void settings()
		{
			size(640, 360);
		}

		@Override
		public void setup()
		{
			Selvoza.start(this, jml);
			// post runs after each draw, which lets the sketch stop itself at a given frame.
			registerMethod("post", this);
		}

		@Override
		public void draw()
		{
			Selvoza.draw();
		}

		public void post()
		{
			if (frameCount == 3)
			{
				// With the loop stopped, the frame and its pixels stay fixed while the test reads
				// them from its own thread.
				noLoop();
				shown.countDown();
			}
		}
	}

	@Test
	public void startsAGameFromAJmlFileInItsEntryRoom() throws Exception
	{
		File dir = Files.createTempDirectory("jml").toFile();
		BufferedImage red = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		// Walks the pixels row by row: for example, i = 33 sets (1, 1).
		for (int i = 0; i < 32 * 32; i++)
			red.setRGB(i % 32, i / 32, 0xFF0000);
		ImageIO.write(red, "png", new File(dir, "red.png"));
		File jml = new File(dir, "game.jml");
		Files.writeString(jml.toPath(), "<jml version=\"0.0.4\"><game name=\"Demo\" entry_point=\"Main\">"
			+ "<sprite id=\"Red\" file_path=\"" + new File(dir, "red.png") + "\" frame_width=\"32\" frame_height=\"32\"/>"
			+ "<text_style id=\"Big\" font_size=\"30\"/>"
			+ "<model id=\"Enemy\" width=\"16\" height=\"16\" color=\"-16711936\" value=\"5\"/>"
			+ "<room id=\"Other\"/>"
			+ "<room id=\"Main\" width=\"640\" height=\"360\" use_physics=\"false\"><layer>"
			+ "<obj id=\"Player\" position_x=\"100\" position_y=\"100\" hp=\"3\" sprite=\"Red\" text_style=\"Big\"/>"
			+ "<obj id=\"Enemy_1\" position_x=\"300\" position_y=\"100\"/><obj id=\"Enemy_2\" value=\"10\"/></layer>"
			+ "<layer><obj id=\"Cloud\" position_x=\"500\" position_y=\"300\" color=\"-1\"/></layer></room></game></jml>");
		Game.jml = jml.getPath();
		Game game = new Game();
		// runSketch returns before the sketch has drawn anything, which is why the latch is
		// awaited.
		PApplet.runSketch(new String[] {"Game"}, game);
		assertTrue(Game.shown.await(60, TimeUnit.SECONDS));

		GameLoader loader = Selvoza.getLoader();
		JRoom room = Selvoza.getCurrentRoom();
		JObj player = room.getObj("Player");
		assertEquals("Demo", Selvoza.getTitle());
		// The rooms are listed in the order the file writes them, even though Main is the entry
		// point.
		assertEquals(Arrays.asList("Other", "Main"), loader.getRoomNames());
		assertEquals("Main", room.getString());
		assertEquals(100, player.getX(), 0.01);
		assertEquals(100, player.getY(), 0.01);
		assertEquals("3", player.getCustomProperty("hp").getString());
		assertSame(loader.getTextStyle("Big"), player.getTextStyle());
		assertEquals(16, room.getObj("Enemy_1").getWidth(), 0.01);
		assertEquals(16, loader.createObj("Enemy").getWidth(), 0.01);
		// a model's custom attribute, unless the instance sets its own
		assertEquals("5", room.getObj("Enemy_1").getCustomProperty("value").getString());
		assertEquals("10", room.getObj("Enemy_2").getCustomProperty("value").getString());
		assertNotNull(room.getLayers().get(0).getObj("Cloud"));
		// the sprite (Java2D's tint takes one off its red), the model's colour, the other layer
		assertEquals(0xFFFF0000, game.get(100, 100), 0x10000);
		assertEquals(0xFF00FF00, game.get(300, 100));
		assertEquals(0xFFFFFFFF, game.get(500, 300));
	}
}

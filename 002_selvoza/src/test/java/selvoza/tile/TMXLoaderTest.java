/*
 * Writes small Tiled maps and tilesets to temporary directories, loads them with TMXLoader on the
 * game thread, and checks the room's size, tiles, objects and collision masks. The first test also
 * checks the colours drawn. The second test loads one map that uses a shared external tileset,
 * then another that places the same tileset after one of its own, with a flipped tile, a text
 * object and a template object.
 */
package selvoza.tile;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.test.Sketch;

public class TMXLoaderTest
{
	/**
	 * These colours are compared after pixel() masks off the low four bits of each channel, so a
	 * drawn 0xFE or 0xFF both read as 0xF0.
	 */
	private static final int RED = 0xFFF00000, BLUE = 0xFF0000F0;

	/**
	 * The class a map object names.
	 */
	public static class Player extends JObj
	{
	}

	/**
	 * @return the colour drawn at the room point, less its lowest bits (a tint may take one off)
	 */
	private static int pixel(JRoom room, float x, float y)
	{
		// The room point is turned into window coordinates on the game thread, since the room's
		// view decides where that point appears.
		float[] at = Sketch.call(() -> new float[] {room.roomToScreenX(x), room.roomToScreenY(y)});
		return Sketch.pixel((int) at[0], (int) at[1]) & 0xFFF0F0F0;
	}

	@Test
	public void loadsATiledMapIntoARoomWithItsTilesAndObjects() throws Exception
	{
		Sketch.start(640, 360);
		File dir = Files.createTempDirectory("tmx").toFile();
		// The image holds two 16 by 16 tiles side by side: with firstgid 1, the left half is tile
		// 1 and the right half is tile 2.
		BufferedImage tiles = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 16; y++)
				tiles.setRGB(x, y, x < 16 ? 0xFFFF0000 : 0xFF0000FF);
		File png = new File(dir, "tiles.png");
		ImageIO.write(tiles, "png", png);
		File tmx = new File(dir, "level.tmx");
		// The CSV fills rows of four cells, so only the third row, y 32 to 48, has tiles: 1, 1 on
		// the left and 2, 2 on the right.
		Files.writeString(tmx.toPath(), "<map orientation=\"orthogonal\" width=\"4\" height=\"3\" tilewidth=\"16\" tileheight=\"16\""
			+ " backgroundcolor=\"#202020\"><tileset firstgid=\"1\" name=\"t\" tilewidth=\"16\" tileheight=\"16\">"
			+ "<image source=\"" + png + "\" width=\"32\" height=\"16\"/></tileset>"
			+ "<layer id=\"1\" name=\"ground\" width=\"4\" height=\"3\"><data encoding=\"csv\">0,0,0,0,0,0,0,0,1,1,2,2</data></layer>"
			+ "<objectgroup id=\"2\" name=\"objs\"><object id=\"3\" name=\"Player\" type=\"class " + Player.class.getName()
			+ "\" x=\"16\" y=\"8\" width=\"16\" height=\"16\"><properties><property name=\"shade\" type=\"color\" value=\"\"/></properties>"
			+ "</object><object id=\"4\" x=\"0\" y=\"40\" width=\"64\" height=\"8\"/></objectgroup></map>");

		JRoom room = Sketch.call(() ->
		{
			JRoom r = TMXLoader.loadRoom(tmx.getPath());
			Selvoza.changeRoom(r);
			return r;
		});
		Sketch.frames(3);
		Sketch.run(() ->
		{
			assertEquals(64, room.getWidth(), 0);
			assertEquals(48, room.getHeight(), 0);
			JObj player = room.getObj("Player");
			assertTrue(player instanceof Player);
			// The object is written with its top left at (16, 8), and the asserted values are its
			// centre: 16 + 8 = 24 and 8 + 8 = 16.
			assertEquals(24, player.getX(), 0);
			assertEquals(16, player.getY(), 0);
			JObj mask = room.getObj("TileCollisionMask_4");
			assertTrue(mask.isStatic() && mask.isSolid());
			assertEquals(32, mask.getX(), 0);
			JTileMap map = room.getTileMap();
			assertEquals(0, map.getTileId("ground", 8, 8));
			// The point (8, 40) is column 0, row 2, whose cell holds 1; the point (40, 40) is
			// column 2, which holds 2.
			assertEquals(1, map.getTileId("ground", 8, 40));
			assertEquals(2, map.getTileId("ground", 40, 40));
			// outside the map there is no tile, not one of another row
			assertEquals(0, map.getTileId("ground", 72, 24));
			assertEquals(0, map.getTileId("ground", -8, 40));
			assertEquals(0, map.getTileId("ground", 8, 56));
		});
		// the bottom row shows the two tiles, the rest the map's background
		assertEquals(RED, pixel(room, 8, 36));
		assertEquals(BLUE, pixel(room, 40, 36));
		assertEquals(0xFF202020, pixel(room, 8, 8));
	}

	@Test
	public void loadsSharedTilesetsFlippedMasksAndTextsAsTiledWritesThem() throws Exception
	{
		Sketch.start(640, 360);
		File dir = Files.createTempDirectory("tmx").toFile();
		File png = new File(dir, "tiles.png"), tsx = new File(dir, "t.tsx"), tx = new File(dir, "sign.tx");
		ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
		String image = "<image source=\"" + png + "\" width=\"32\" height=\"16\"/>";
		// An external tileset whose tile 0 has a collision rectangle 8 by 4 at its top left.
		Files.writeString(tsx.toPath(), "<tileset name=\"t\" tilewidth=\"16\" tileheight=\"16\">" + image + "<tile id=\"0\">"
			+ "<objectgroup><object id=\"1\" x=\"0\" y=\"0\" width=\"8\" height=\"4\"/></objectgroup></tile></tileset>");
		Files.writeString(tx.toPath(), "<template><object width=\"64\" height=\"16\"><text>From a template</text></object></template>");
		String head = "<map orientation=\"orthogonal\" width=\"2\" height=\"1\" tilewidth=\"16\" tileheight=\"16\">";
		File a = new File(dir, "a.tmx"), b = new File(dir, "b.tmx");
		// Map a is loaded first and uses the shared tileset from firstgid 1, so map b must still
		// number the same tileset from its own firstgid 3.
		Files.writeString(a.toPath(), head + "<tileset firstgid=\"1\" source=\"" + tsx + "\"/>"
			+ "<layer id=\"1\" name=\"g\" width=\"2\" height=\"1\"><data encoding=\"csv\">1,2</data></layer></map>");
		// the same tileset at 3, after one of the map's own; the first cell has tile 3 flipped diagonally
		Files.writeString(b.toPath(), head + "<tileset firstgid=\"1\" name=\"i\" tilewidth=\"16\" tileheight=\"16\">" + image
			+ "</tileset>\n <tileset firstgid=\"3\" source=\"" + tsx + "\"/>\n <layer id=\"1\" name=\"g\" width=\"2\" height=\"1\">"
			+ "<data encoding=\"csv\">" + (0x20000003) + ",4</data></layer>\n <objectgroup id=\"2\" name=\"o\">\n"
			+ "  <object id=\"3\" name=\"Sign\" x=\"0\" y=\"0\" width=\"64\" height=\"16\">\n"
			+ "   <properties><property name=\"n\" value=\"1\"/></properties>\n   <text>Properties first</text>\n  </object>\n"
			+ "  <object id=\"4\" name=\"Tmpl\" template=\"" + tx + "\" x=\"0\" y=\"0\"/>\n </objectgroup>\n</map>");

		Sketch.run(() ->
		{
			TMXLoader.loadRoom(a.getPath());
			JRoom room = TMXLoader.loadRoom(b.getPath());
			JTileMap map = room.getTileMap();
			JTileset t = map.getTileset("t");
			// Global id 1 is tile 0 of the map's own tileset i, while 3 and 4 are tiles 0 and 1 of
			// the shared tileset t.
			assertEquals("Tile : i_0", map.getTile(1).toString());
			assertEquals("Tile : t_0", map.getTile(3).toString());
			assertEquals("Tile : t_1", map.getTile(4).toString());
			// Local id 0 of t maps back to global 3, which resolves again to t's tile 0.
			assertSame(t, map.getTile(map.getGlobalTileID(0, t)).getTileset());
			assertEquals(0, map.getTile(map.getGlobalTileID(0, t)).getId());
			// the mask at (0, 0) 8 by 4 lies, flipped, at (0, 0) 4 by 8: its centre is (2, 4)
			JObj mask = room.getAll().stream().filter(o -> o.getGeneralName().equals("TileCollisionMask")).findFirst().get();
			assertEquals(2, mask.getX(), 0.01);
			assertEquals(4, mask.getY(), 0.01);
			// Here the text element follows the properties, and the template supplies text for an
			// object that writes none of its own.
			assertEquals("Properties first", room.getObj("Sign").getText());
			assertEquals("From a template", room.getObj("Tmpl").getText());
		});
	}
}

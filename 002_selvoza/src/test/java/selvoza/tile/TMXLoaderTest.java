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
		float[] at = Sketch.call(() -> new float[] {room.roomToScreenX(x), room.roomToScreenY(y)});
		return Sketch.pixel((int) at[0], (int) at[1]) & 0xFFF0F0F0;
	}

	@Test
	public void loadsATiledMapIntoARoomWithItsTilesAndObjects() throws Exception
	{
		Sketch.start(640, 360);
		File dir = Files.createTempDirectory("tmx").toFile();
		BufferedImage tiles = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 16; y++)
				tiles.setRGB(x, y, x < 16 ? 0xFFFF0000 : 0xFF0000FF);
		File png = new File(dir, "tiles.png");
		ImageIO.write(tiles, "png", png);
		File tmx = new File(dir, "level.tmx");
		Files.writeString(tmx.toPath(), "<map orientation=\"orthogonal\" width=\"4\" height=\"3\" tilewidth=\"16\" tileheight=\"16\""
			+ " backgroundcolor=\"#202020\"><tileset firstgid=\"1\" name=\"t\" tilewidth=\"16\" tileheight=\"16\">"
			+ "<image source=\"" + png + "\" width=\"32\" height=\"16\"/></tileset>"
			+ "<layer id=\"1\" name=\"ground\" width=\"4\" height=\"3\"><data encoding=\"csv\">0,0,0,0,0,0,0,0,1,1,2,2</data></layer>"
			+ "<objectgroup id=\"2\" name=\"objs\"><object id=\"3\" name=\"Player\" type=\"class " + Player.class.getName()
			+ "\" x=\"16\" y=\"8\" width=\"16\" height=\"16\"/><object id=\"4\" x=\"0\" y=\"40\" width=\"64\" height=\"8\"/></objectgroup></map>");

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
			assertEquals(24, player.getX(), 0);
			assertEquals(16, player.getY(), 0);
			JObj mask = room.getObj("TileCollisionMask_4");
			assertTrue(mask.isStatic() && mask.isSolid());
			assertEquals(32, mask.getX(), 0);
			JTileMap map = room.getTileMap();
			assertEquals(0, map.getTileId("ground", 8, 8));
			assertEquals(1, map.getTileId("ground", 8, 40));
			assertEquals(2, map.getTileId("ground", 40, 40));
		});
		// the bottom row shows the two tiles, the rest the map's background
		assertEquals(RED, pixel(room, 8, 36));
		assertEquals(BLUE, pixel(room, 40, 36));
		assertEquals(0xFF202020, pixel(room, 8, 8));
	}
}

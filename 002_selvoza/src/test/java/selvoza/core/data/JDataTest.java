package selvoza.core.data;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import selvoza.core.graphics.Selvoza;

public class JDataTest
{
	@Test
	public void dataIsSavedToAFileAndLoadedAgainAndABrokenFileLoadsEmpty() throws Exception
	{
		File home = Files.createTempDirectory("jdata").toFile();
		// The app data folder goes under user.home, so the test writes only into a temporary
		// directory.
		System.setProperty("user.home", home.getPath());
		// started as a game starts, so the title and the data folder are named after this class
		CountDownLatch ready = new CountDownLatch(1);
		Selvoza.start(200, 100, ready::countDown);
		// Waits up to 30 s for the window to come up.
		assertTrue(ready.await(30, TimeUnit.SECONDS));
		File file = new File(home, "s.dat");
		JData data = new JData(Selvoza.getParent(), file.getPath());
		data.load();
		data.save("score", 42);
		data.save("name", "Ann");
		data.save();

		JData again = new JData(Selvoza.getParent(), file.getPath());
		assertEquals(42, again.flashLoad("score").getInt());
		assertEquals("Ann", again.flashLoad("name").getString());
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Saved files begin with this fixed 4-byte big-endian value.
		assertEquals(0x1D8DE835, java.nio.ByteBuffer.wrap(bytes).getInt());
		// One flipped bit past the start makes the whole file load as empty, not half read.
		bytes[20] ^= 1;
		Files.write(file.toPath(), bytes);
		again.load();
		assertTrue(again.isEmpty());
		// a save that cannot be written, here under a file, leaves the data unsaved
		JData lost = new JData(Selvoza.getParent(), new File(file, "s.dat").getPath());
		lost.load();
		lost.save("score", 7);
		lost.save();
		assertFalse(lost.isSaved());

		// a persistent variable is written by the auto-save thread, every 5 s
		JPersistent coins = new JPersistent("coins", 0);
		coins.set(coins.getInt() + 5);
		// The folder is "." plus the lowercased class name.
		assertEquals(".jdatatest", again.getAppDataFolder().getName());
		File saved = new File(again.getAppDataFolder(), "app_persistent_data.dat");
		JData persisted = new JData(Selvoza.getParent(), saved.getPath());
		// Polls for up to 15 s, three auto-save periods, since the first save can come up to 5 s
		// after the change.
		long end = System.currentTimeMillis() + 15000;
		while (persisted.flashLoad("coins", 0).getInt() != 5 && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertEquals(5, persisted.flashLoad("coins", 0).getInt());
	}
}

/*
 * Checks a room with loading enabled. While a three-second loading task runs, the green square
 * that setup adds is not drawn and white loading text shows in a band of the window. Once the room
 * is loaded the square appears, and the log holds the task's thread name, the async entry and,
 * last, the entry for loaded code.
 */
package selvoza.core.loading;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

import processing.core.PImage;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.test.Sketch;

public class LoadingTest
{
	@Test
	public void loadingTasksRunInTheBackgroundBehindTheLoadingScreenAndAsyncTasksRunOnceLoaded()
	{
		Sketch.start(300, 200);
		List<String> log = new CopyOnWriteArrayList<>();
		JRoom room = Sketch.call(() ->
		{
			JRoom r = new JRoom(300, 200)
			{
				@Override
				public void setup()
				{
					new JObj(20, 20, 30, 30, this).setColor(0xff00ff00);
				}
			};
			r.enableLoading();
			r.addLoadingTask(() ->
			{
				log.add("load on " + Thread.currentThread().getName());
				// Parking for three seconds makes sure the first frames fall inside the loading
				// phase.
				LockSupport.parkNanos(3_000_000_000L);
			});
			// a task that fails still counts as done, so the room loads
			r.addLoadingTask(() ->
			{
				throw new IllegalStateException("a broken task");
			});
			r.async(() -> log.add("async"));
			r.asyncLoaded(() -> log.add("loaded " + r.isLoaded()));
			Selvoza.changeRoom(r);
			return r;
		});
		Sketch.frames(3);
		assertFalse(Sketch.call(room::isLoaded));
		// While loading, the window is black where setup's green square will later be.
		assertEquals(0xff000000, Sketch.pixel(20, 20));
		// The white pixels counted are in the 300x40 band from y 80, where the loading text is
		// expected.
		assertTrue("the loading text", Sketch.call(() -> countWhite(Selvoza.getParent().get(0, 80, 300, 40))) > 20);
		Sketch.until(room::isLoaded, 10);
		Sketch.frames(2);
		assertEquals(0xff00ff00, Sketch.pixel(20, 20));
		// The load and async entries may come in either order, so the test only checks that both
		// are present. The asyncLoaded entry must come last and see the room as loaded.
		assertTrue(log.toString(), log.size() == 3 && log.containsAll(List.of("load on selvoza-loading-thread", "async")));
		assertEquals("loaded true", log.get(2));
	}

	private static int countWhite(PImage image)
	{
		// loadPixels fills the pixels array of the copied region before it is counted.
		image.loadPixels();
		int count = 0;
		for (int pixel : image.pixels)
			count += pixel == 0xffffffff ? 1 : 0;
		return count;
	}
}

package selvoza.test;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import selvoza.core.graphics.Selvoza;

/**
 * Test harness: one Selvoza window per JVM, and code run on its game thread between frames.
 */
public final class Sketch
{
	/**
	 * Filled from the test thread and drained on the game thread by post().
	 */
	private static final LinkedBlockingQueue<FutureTask<?>> tasks = new LinkedBlockingQueue<>();
	private static volatile long frames;

	private Sketch()
	{
	}

	/**
	 * Starts a window of the given size with the Java2D renderer, once, and waits for its setup.
	 */
	public static void start(int width, int height)
	{
		start(width, height, "processing.awt.PGraphicsJava2D");
	}

	/**
	 * The same with another renderer, such as "processing.opengl.PGraphics2D" (textured shapes).
	 */
	public static synchronized void start(int width, int height, String renderer)
	{
		// One window per JVM: later calls keep the first size and renderer.
		if (Selvoza.getParent() != null)
			return;
		CountDownLatch ready = new CountDownLatch(1);
		Selvoza.start(width, height, renderer, () ->
		{
			// Registered in the setup callback, so tasks run from the first frame on.
			Selvoza.getParent().registerMethod("post", new Sketch());
			ready.countDown();
		});
		await(ready);
	}

	/**
	 * Runs the code on the game thread after a frame and returns its result: after the next one, or
	 * after the current one while that one runs the calls queued.
	 */
	public static <T> T call(Callable<T> code)
	{
		FutureTask<T> task = new FutureTask<>(code);
		tasks.add(task);
		try
		{
			// A task not run within 20 s fails the test.
			return task.get(20, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			// The code's own exception, an assertion failure included, is reported rather than its
			// wrapper.
			throw new AssertionError(e.getCause() != null ? e.getCause() : e);
		}
	}

	public static void run(Runnable code)
	{
		call(() ->
		{
			code.run();
			return null;
		});
	}

	/**
	 * Waits until n more frames are drawn.
	 */
	public static void frames(int n)
	{
		long end = call(() -> frames) + n;
		// The time allowed grows with n: 60 frames get 12 s.
		until(() -> frames >= end, 10 + n / 30f);
	}

	/**
	 * Waits until the condition, checked on the game thread after each frame, holds.
	 */
	public static void until(BooleanSupplier condition, float seconds)
	{
		long deadline = System.currentTimeMillis() + (long) (seconds * 1000);
		// Each check is one call, so the condition is tried at most once per frame.
		while (!call(condition::getAsBoolean))
			if (System.currentTimeMillis() > deadline)
				fail("condition not reached in " + seconds + " s");
	}

	/**
	 * @return the ARGB colour of the window's pixel in the last drawn frame
	 */
	public static int pixel(int x, int y)
	{
		return call(() -> Selvoza.getParent().get(x, y));
	}

	private static void await(CountDownLatch latch)
	{
		try
		{
			if (!latch.await(30, TimeUnit.SECONDS))
				fail("the sketch did not start");
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Called by Processing after each frame.
	 */
	public void post()
	{
		// Counted before the tasks run, so a task already sees this frame.
		frames++;
		FutureTask<?> task;
		// Tasks queued while the loop runs are run in the same frame.
		while ((task = tasks.poll()) != null)
			task.run();
	}
}

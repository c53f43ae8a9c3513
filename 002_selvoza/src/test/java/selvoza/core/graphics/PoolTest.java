/*
 * Checks object pooling in two ways. Sparks that an emitter makes each frame remove themselves
 * after half a second, and must be built far fewer times than they are set up. A pooled ball
 * removed from its room comes out of the pool once, and a second request made after it is re-added
 * yields a different object.
 */
package selvoza.core.graphics;

import static org.junit.Assert.*;

import org.junit.Test;

import selvoza.core.graphics.particle.JEmitter;
import selvoza.test.Sketch;

public class PoolTest
{
	/**
	 * Static counters for the emitter test: constructor calls against setup calls, so their ratio
	 * shows how many sparks came from the pool.
	 */
	static int built, emitted;

	public static class Spark extends JObj
	{
		public Spark()
		{
			super(4, 4);
			built++;
		}

		@Override
		public void setup()
		{
			emitted++;
			move(100, 100);
			setSpeed(getParent().random(-3, 3), getParent().random(-3, 3));
			// Each spark removes itself half a second after setup, which is what hands it back for
			// reuse.
			autoRemove(0.5f);
		}
	}

	@Test
	public void particlesGoBackToTheEmitterPoolWhenTheyLeaveTheRoom()
	{
		Sketch.start(200, 200);
		JRoom room = Sketch.call(() ->
		{
			JRoom r = new JRoom(200, 200)
			{
				JEmitter emitter = new JEmitter(this)
				{
					@Override
					public JObj createParticle()
					{
						return new Spark();
					}
				};

				@Override
				public void frameScript()
				{
					emitter.run();
				}
			};
			Selvoza.changeRoom(r);
			return r;
		});
		Sketch.frames(120);
		assertTrue(Sketch.call(() -> room.getObjCount(Spark.class)) > 0);
		// After 120 frames, building fewer than half as many sparks as were set up means most
		// emissions reused a spark.
		assertTrue(built + " particles built for " + emitted, built < emitted / 2);
	}

	public static class Ball extends JObj
	{
		public Ball()
		{
			super(10, 10);
		}
	}

	@Test
	public void aRemovedObjectIsReusedOnceEvenAfterItMovesToAnotherRoom()
	{
		Sketch.start(200, 200);
		JRoom room = Sketch.call(() -> Selvoza.changeRoom(new JRoom(200, 200)));
		Sketch.frames(2);
		Ball ball = Sketch.call(() -> (Ball) new Ball().addTo(room).setPoolingEnabled(true));
		Sketch.run(() -> room.remove(ball));
		// The test waits until the ball has left its room before asking the pool for it.
		Sketch.until(() -> ball.getRoom() == null, 5);
		Ball reused = Sketch.call(() -> JObjPool.get(Ball.class));
		assertSame(ball, reused);
		Sketch.run(() -> reused.addTo(room));
		// The ball is in a room again, so the pool must not hand it out a second time.
		Ball other = Sketch.call(() -> JObjPool.get(Ball.class));
		assertNotSame(reused, other);
		assertSame(room, reused.getRoom());
	}
}

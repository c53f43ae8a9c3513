package selvoza.core.graphics.particle;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.util.WeakMethodRegister;

import java.util.ArrayList;

import processing.core.PApplet;

/**
 * 
 * JEmitters are things that creates and manages particles.
 * <p>
 * The user can define how the particle data are created using {@link #createParticle()}
 */

public abstract class JEmitter {

	/**
	 * Keeps every particle this emitter has built and drives their per-frame pre() from the
	 * applet.
	 */
	@SelvozaInternalMember
	public class RegisteredMethodManager {
		
		private ArrayList<JParticle> allParticles = new ArrayList<>();
		PApplet parent;		
		
		private RegisteredMethodManager(PApplet parent) {
			// Registers "pre" on the applet so it runs once per frame; the parent field itself is
			// never assigned.
			WeakMethodRegister.register(parent, this, "pre");
		}
		
		void add(JParticle particle) {
			allParticles.add(particle);
		}
		void remove(JParticle particle) {
			allParticles.remove(particle);
		}
	
		@SelvozaInternalMember
		public final void pre() {
			// Iterates backwards so a particle's pre() can go through the pool without skipping
			// entries.
			for (int i = allParticles.size()-1; i >=0; i--) {
				JParticle particle = allParticles.get(i);
				particle.pre();
			}
		}
	}
	
	/**
	 * The default particle trash size in this emitter
	 */
	private static final int TRASH_SIZE = 128;
	
	/**
	 * How often this emitter will emit
	 */
	private float frameSkip;
	
	private final int trashSize;
	/**
	 * Each particle registers itself here at construction and unregisters only when the pool kills
	 * it.
	 */
	RegisteredMethodManager registeredMethodManager;

	JJ<JParticle> pool;
	
	/**
	 * The parent room of this emitter
	 */
	private JRoom room;
	
	/**
	 * Create a new emitter
	 * @param room the parent of this emitter
	 */
	public JEmitter(JRoom room) {
		// Uses the default pool capacity of 128.
		this(room, TRASH_SIZE);
	}
	
	/**
	 * Create a new emitter with the given trash size
	 * @param room the parent of this emitter
	 * @param maxTrashSize the max size of the trash of this emitter
	 */
	public JEmitter(JRoom room, int maxTrashSize) {
		this.room = room;
		this.trashSize = maxTrashSize;
		// room must be non-null with a parent applet, since registration happens here.
		this.registeredMethodManager = new RegisteredMethodManager(room.getParent());
		
		this.setFrameSkip(1);
		// Pool that builds a new particle through createParticle() when nothing is left to
		// recycle.
		pool = new JJ<JParticle>(maxTrashSize) {
			
			@Override
			public JParticle build() {
				return buildParticle();
			}
		};
	}
	
	/*
	 * Pre-build some particles
	 */
	public final void prepare() {
		// Fills half the pool, so 64 particles with the default size; put() still applies its
		// capacity rule.
		for (int i = 0; i < trashSize/2; i++) {
			pool.put( buildParticle() );
		}
	}
	
	/**
	 * Set the frequency of this emitter
	 * @param f the emitter will emit only every f frames
	 */
	public final void setFrameSkip(float f) {
		this.frameSkip = f;
	}

	/**
	 * @return the current frameSkip of this emitter
	 */
	public final float getFrameSkip() {
		return frameSkip;
	}
	
	/**
	 * If we can emit on the current frame, emit a new particle
	 */
	public final void run() {
		// Emission is throttled by frame count, room frequency and the current frame rate.
		if(!canEmit(getFrameSkip())) return;
		emit();
	}
	
	/**
	 * Immediately emit a new particle in this emitter.
	 * <p>
	 * <b> You should use this method very carefully and not in your update(),
	 * as it will prevent the FPS-independent frequency to work properly,
	 * and will probably end up in complexity explosion </b>
	 * <p>
	 * Use {@link JParticle#getObj()} from the creation to simulate custom frequency-dependent emitter
	 * and {@link JEmitter#run()} to simulate custom frequency-independent emitter. 
	 * @return
	 */
	public final JObj emit() {
		// Recycled if the pool has one, otherwise newly built.
		JParticle particle = pool.create();
		
		// The particle is added to the room before reset(), so setup() runs with the object
		// already in the room.
		particle.data.addTo( getRoom() );
		particle.reset();
		
		return particle.data;
	}
	
	/**
	 * Clear the pool of particle of this emitter
	 */
	public final void clear() {
		pool.clear();
	}
	
	/**
	 * Just calls clear()
	 */
	@Deprecated
	public final void remove() {
		this.clear();
	}
	
	/**
	 * Called when a new particle needs to be built.
	 * You are expected to create a JObj and return it, without additional operations
	 * @return
	 */
	public abstract JObj createParticle();
	
	/**
	 * Each built particle registers itself with registeredMethodManager in its constructor.
	 */
	private final JParticle buildParticle() {
		return new JParticle(createParticle(), this);
	}
	
	/**
	 * @return The parent room of this emitter
	 */
	public final JRoom getRoom() {
		return room;
	}
	
	/**
	 * 
	 * @return The parent applet of this emitter
	 */
	public final PApplet getParent() {
		return getRoom().getParent();
	}
	
	private boolean canEmit(float frameSkip) {
		// Scales the period to the real frame rate against a 60 fps reference; at 30 fps the scale
		// is 0.5.
		float frameRateScale = getParent().frameRate / 60f;
		// Before the first frame rate sample this can be 0, which would make the modulus divisor
		// zero.
		frameRateScale = frameRateScale == 0 ? 1 : frameRateScale;
		// Example: frameSkip 2, 60 fps, room frequency 1 gives frameCount % 2, so an emit every
		// second frame.
		return ((int) (getParent().frameCount % (frameSkip * frameRateScale / getRoom().getFrequency())) == 0);
	}
}

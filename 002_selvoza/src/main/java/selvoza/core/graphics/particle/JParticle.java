/*
 * Pairs a pooled JObj with the emitter that built it and tracks whether it is currently resting in
 * the pool. The constructor registers the particle with the emitter's per-frame manager, whose pre
 * call reaches it every frame. When its object has no room, the particle marks itself trashed and
 * hands itself to the emitter's pool. reset re-runs setup on reuse, and kill unregisters it.
 */
package selvoza.core.graphics.particle;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;

import processing.core.PApplet;

/**
 * Particle instance
 */
@SelvozaInternalMember
public final class JParticle implements Recyclable {

	JObj data;
	private JEmitter emitter;
	private boolean trashed;
	private PApplet parent;
	
	JParticle(JObj data, JEmitter emitter) {
		this.data = data;
		parent = this.data.getParent();
		
		this.emitter = emitter;
		this.trashed = false;
		
		emitter.registeredMethodManager.add(this);
	}

	@Override
	public void reset() {
		getObj().setup();
		trashed = false;
	}
	
	@Override
	public void remove() {
		trashed = true;
		getObj().remove();
	}
	
	@Override
	public void kill() {
		emitter.registeredMethodManager.remove(this);
	}
	
	public final JObj getObj() {
		return data;
	}
	
	public final JRoom getRoom() {
		return data.getRoom();
	}
	
	public final PApplet getParent() {
		return parent;
	}
	
	@SelvozaInternalMember
	final void pre() {
		// Particles already resting in the pool are skipped, so the same particle is not pushed
		// into it again on later frames.
		if(trashed) return;
		
		update();
	}
	
	private final void update() {
		// Once removed from its room, the particle goes back to the pool
		if(data.getRoom() == null) {
			this.trashed = true;
			emitter.pool.put(this);
		}
	}
}

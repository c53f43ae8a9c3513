package selvoza.core.graphics.particle;

/**
 * Pool of particles
 */
abstract class JJ<E extends Recyclable> {

	/**
	 * The max number of objects OK inside the trash
	 */
	private final int MAX_SIZE; 
	
	/**
	 * Holds recyclable objects; its capacity matches MAX_SIZE.
	 */
	private JJStack<E> trash;
	
	public JJ(int maxSize) {
		this.MAX_SIZE = maxSize;
		trash = new JJStack<E>(maxSize);
	}
	
	// Methods
	
	/**
	 * Put a source inside the trash
	 * @param src
	 */
	public final void put(E src) {
		// Below capacity the object is marked trashed and kept for reuse; at capacity it is killed
		// instead.
		if(size() < MAX_SIZE) {
			src.remove();
			trash.push(src);
		} else {
			// Removal of the destroyed object
			src.kill();
		}
	}
	
	/**
	 * Flush the trash
	 */
	public final void clear() {
		// Drops the pooled references without calling kill(), so cleared particles stay registered
		// with the emitter.
		trash.clear();
	}
	
	/*
	 * Don't call build()
	 */
	private final E recycle(){
		// Returns null when empty so create() falls back to build().
		if( isEmpty() ) return null;
		
		return trash.pop();
	}
	
	/**
	 * Create a new object. It prefer recycling an already existing object of type E
	 * @return
	 */
	public final E create() {
		// Recycled objects come back as they were left; the caller is expected to reset() them, as
		// emit() does.
		E e = recycle();
		
		if(e == null) e = build();
		
		return e;
	}
	
	/**
	 * Return a new instance of the desired object
	 * @return
	 */
	public abstract E build();
	
	//Accessors
	
	/**
	 * The number of objects
	 * @return
	 */
	public final int size() {
		return trash.size();
	}
	
	/**
	 * The max size of this object, as defined at creation
	 * @return
	 */
	public final int getMaxSize() {
		return MAX_SIZE;
	}
	
	/**
	 * Is there any object to recycle?
	 * @return
	 */
	public final boolean isEmpty() {
		return trash.isEmpty();
	}
}

package selvoza.core.graphics.particle;

/**
 * Interface for pooled object
 */
interface Recyclable {

	/**
	 * Reset the object as just created
	 */
	void reset();
	
	/**
	 * Set the object as trashed (but it can be recycled)
	 */
	void remove();
	
	/**
	 * Kill the object
	 */
	void kill();
}

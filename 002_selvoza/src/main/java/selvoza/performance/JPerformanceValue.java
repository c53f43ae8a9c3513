package selvoza.performance;

/**
 * Read-only view of one set of measurements. Values are -1 until the first sample is taken.
 */
public interface JPerformanceValue{

	/**
	 * @return the frameRate
	 */
	public double getFrameRate();
	
	/**
	 * @return the time in milliseconds
	 */
	public double getTime();
	
	/**
	 * @return the percentage of memory in use
	 */
	public double getMemory();
	
}

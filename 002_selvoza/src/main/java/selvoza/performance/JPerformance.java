package selvoza.performance;

import processing.core.PApplet;

/**
 * A class which keeps track of how many resources are used by a task.
 * The values to keep track of are:
 * <li> frame rate (if a sketch is given)
 * <li> time between {@link #pre()} and {@link #post()}
 * <li> percentage of JVM memory in use.
 * These values are divided in <current, min, max, avg>. After every {@link #pre()} the current values
 * are updated, after every {@link #post()} the _min, _max and _avg values are updated
 * @see JPerformanceValue
 */
public class JPerformance{

	private final PApplet parent;
	private Value min;
	private Value max;
	private Value avg;
	private Value current;
	private long initTime;
	private long endTime;
	
	public JPerformance(){
		this(null);
	}
	
	public JPerformance(PApplet sketch){
		parent = sketch;
		registerMethods();
		reset();
	}
	
	public final JPerformanceValue getCurrent(){
		return current;
	}
	
	public final JPerformanceValue getMin(){
		return min;
	}
	
	public final JPerformanceValue getMax(){
		return max;
	}
	
	public final JPerformanceValue getAvg(){
		return avg;
	}
	
	/**
	 * Executes a function with the selvoza performance test 
	 * @param function the function to execute
	 */
	public static final void measure(Runnable function){
		measure(function, 1);
	}

	/**
	 * Executes a function <iterations> times with the selvoza performance test 
	 * @param function the function to execute
	 * @param iterations how many times to execute the function
	 */
	public static final void measure(Runnable function, int iterations){
		// No sketch is given, so frameRate is not sampled and results show -1 fps.
		JPerformance performance = new JPerformance();
		for(int i = 0; i < iterations; i++){
			performance.pre();
			function.run();
			performance.post();
		}
		performance.printResults();
	}

	//<<SELVOZA FUNCTIONALITIES--------->
	
	/**
	 * Saves the time when the computation starts.
	 * Saves the current frameRate and the percentage of memory in use by the JVM.
	 */
	public final void pre(){
		// Time is in milliseconds from the wall clock, so very short tasks often measure 0.
		initTime = System.currentTimeMillis();
		// With no sketch, frameRate stays -1, and min, max and avg then stay -1 as well.
		if(getParent()!=null) current.frameRate = getParent().frameRate;
		current.memory = getMemory();
	}
	
	/**
	 * Updates the current time
	 * Updates the min, max and avg time, frameRate and Memory
	 */
	public final void post(){
		endTime = System.currentTimeMillis();
		
		current.time = endTime-initTime;
		// -1 marks "no sample yet". The first post() copies the current value instead of comparing
		// it.
		min.time = min.time!=-1? Math.min(current.time, min.time):current.time;
		min.frameRate = min.frameRate!=-1? Math.min(current.frameRate, min.frameRate):current.frameRate;
		min.memory = min.memory!=-1? Math.min(current.memory, min.memory):current.memory;
		max.time = max.time!=-1? Math.max(current.time, max.time):current.time;
		max.frameRate = max.frameRate!=-1? Math.max(current.frameRate, max.frameRate):current.frameRate;
		max.memory = max.memory!=-1? Math.max(current.memory, max.memory):current.memory;
		// All three counters always move together, so every average is taken over the same number
		// of samples.
		avg.timeCount++;avg.frameRateCount++;avg.memoryCount++;
		if(avg.time==-1)avg.time=current.time;
		if(avg.frameRate==-1)avg.frameRate=current.frameRate;
		if(avg.memory==-1)avg.memory=current.memory;
		// Running mean: new = (old*(n-1)+x)/n. For example, old 10 with n=3 and x=16 gives
		// (20+16)/3 = 12. On the first sample avg is seeded with x, and n-1=0 cancels it.
		avg.time = (avg.time*(avg.timeCount-1) + current.time)/avg.timeCount;
		avg.frameRate = (avg.frameRate*(avg.frameRateCount-1) + current.frameRate)/avg.frameRateCount;
		avg.memory = (avg.memory*(avg.memoryCount-1) + current.memory)/avg.memoryCount;
	}
	
	/**
	 * Same as {@link #printResults()}
	 */
	public void dispose(){
		printResults();
	}
	
	/**
	 * @see #getResults()
	 */
	public final void printResults(){
		PApplet.println(getResults());
	}
	
	/**
	 * @return a string representation of the average, minimum, maximum and last resources (frameRate, time, memory)
	 */
	public final String getResults(){
		return "*******************************************************\n"+
			   "****************JPerformance test Result***************\n"+
			   "*******************************************************\n"+
			   "|FrameRate|->\n"+
			   "\t-avg:"+(float)avg.getFrameRate()+"fps\n"+
			   "\t-min:"+(float)min.getFrameRate()+"fps\n"+
			   "\t-max:"+(float)max.getFrameRate()+"fps\n"+
			   "\t-last:"+(float)current.getFrameRate()+"fps\n"+
			   "|Time|->\n"+
			   "\t-avg:"+(float)avg.getTime()+"ms\n"+
			   "\t-min:"+(float)min.getTime()+"ms\n"+
			   "\t-max:"+(float)max.getTime()+"ms\n"+
			   "\t-last:"+(float)current.getTime()+"ms\n"+
			   "|Memory|->\n"+
			   "\t-avg:"+(float)avg.getMemory()+"%\n"+
			   "\t-min:"+(float)min.getMemory()+"%\n"+
			   "\t-max:"+(float)max.getMemory()+"%\n"+
			   "\t-last:"+(float)current.getMemory()+"%";
	}
	
	
	private void registerMethods(){
		if(getParent()==null) return;
		// The sketch calls pre and post every frame and dispose at shutdown, so a sketch-bound
		// instance measures each frame and prints its results on exit.
		getParent().registerMethod("pre", this);
		getParent().registerMethod("post", this);
		getParent().registerMethod("dispose", this);
	}
	
	private void unregisterMethods(){
		if(getParent()==null) return;
		getParent().unregisterMethod("pre", this);
		getParent().unregisterMethod("post", this);
		getParent().unregisterMethod("dispose", this);
	}

	//<<PUBLIC INTERFACE--------->
	
	/**
	 * @see #pre()
	 */
	public final void start(){
		pre();
	}
	
	/**
	 * @see #post()
	 */
	public final void end(){
		post();
	}
	
	/**
	 * Resets all the values to the initial value
	 */
	public final void reset(){
		min = new Value();
		max = new Value();
		avg = new Value();
		current = new Value();
		// Calling pre() here sets initTime, so a post() without an explicit start still measures
		// from reset.
		pre();
	}
	
	/**
	 * Releases the resources of this instance.
	 */
	public final void close(){
		// reset() calls pre() and leaves the values empty. Unregistering afterwards stops the
		// sketch from calling pre, post and dispose on this instance.
		reset();
		unregisterMethods();
	}
	
	public final PApplet getParent(){
		return parent;
	}
	
	private class Value implements JPerformanceValue{
		private double frameRate = -1;
		private double time = -1;
		private double memory = -1;
		private long frameRateCount = 0;
		private long timeCount = 0;
		private long memoryCount = 0;
		
		public double getFrameRate() {
			return frameRate;
		}

		public double getTime() {
			return time;
		}

		public double getMemory() {
			return memory;
		}
	}
	
	private final double getMemory(){
		Runtime runtime = Runtime.getRuntime(); 
		// Percentage of the currently allocated heap in use, e.g. 25 MB free of 100 MB gives 75.
		// It is not relative to the maximum heap.
		return (1-((double)runtime.freeMemory()/(double)runtime.totalMemory()))*100;
	}
	
}

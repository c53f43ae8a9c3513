/*
 * Implemented by anything that reports a current time and whether it is playing.
 */
package selvoza.core.time;

public interface Timed {
	float getCurrentTime();
	boolean isPlaying();
}

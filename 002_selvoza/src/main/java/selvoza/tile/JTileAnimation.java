package selvoza.tile;

import selvoza.core.time.JTimer;

import java.util.ArrayList;

/**
 * Animation for a tile<br>
 * <br>
 * This class manages multiple tiles from a tileset and their display duration,
 * and manage the start / stop / resume system to play an animation.
 *
 */
public class JTileAnimation {

	/**
	 * Represent a frame in an animation
	 *
	 */
	private class Frame {
		int tileId;
		int duration;
		public Frame(int tileId, int duration) {
			this.tileId = tileId;
			this.duration = duration;
		}
		public int getTileId() {
			return tileId;
		}
		public int getDuration() {
			return duration;
		}
	}
	/**
	 * List of frames for the animation
	 */
	private ArrayList<Frame> frames;
	/**
	 * Total duration of the animation
	 */
	private int totalDuration = 0;
	/**
	 * The tileset associated with the animation
	 */
	private JTileset tileset;

	private JTimer timer;

	public JTileAnimation() {
		frames = new ArrayList<Frame>();
		timer = new JTimer();
	}
	void setTileset(JTileset tileset) {
		this.tileset = tileset;
	}
	public JTileset getTileset() {
		return tileset;
	}
	/**
	 * Add a frame to the animation
	 * @param tileId - The tile to display
	 * @param duration - The duration of the frame
	 */
	public void addFrame(int tileId, int duration) {
		frames.add(new Frame(tileId, duration));
		totalDuration += duration;
		// Each added frame restarts the timer so the loop length always matches the new total
		// duration.
		start();
	}
	/**
	 * @return The total duration of the animation
	 */
	public final float getDuration() {
		return totalDuration;
	}
	/**
	 * @return The total number of frames of the animation
	 */
	public final int getFrameCount() {
		return frames.size();
	}
	/**
	 * Get the tile applicable to a frame of the animation
	 * @param frameIndex - The index of the frame
	 * @return The tile related to the frame
	 */
	public final int getTileID(int frameIndex) {
		if (frameIndex >= 0 && frameIndex < getFrameCount()) {
			return frames.get(frameIndex).tileId;
		}
		return -1;
	}

	public void start() {
		// Durations are in milliseconds while the timer takes seconds; frames of 100 and 150 give
		// a 0.25 loop.
		timer.restart(totalDuration / 1000f);
		timer.setLoop(true);
	}

	public void stop() {
		timer.stop();
	}

	public void resume() {
		timer.start();
	}

	public void setFrequency(float frequency) {
		timer.setFrequency(frequency);
	}

	/**
	 * Walks the cumulative durations and returns the first frame whose end is at or past the
	 * elapsed time; with frames 100 and 150, 120 ms selects the second. Throws if there are no
	 * frames.
	 */
	public int getCurrentTileId() {
		int duration = 0;
		long millis = getCurrentTime();
		for (Frame frame : frames) {
			duration += frame.getDuration();
			if (millis <= duration) {
				return frame.getTileId();
			}
		}

		// Only reached when the elapsed time is past the total duration.
		return frames.get(0).getTileId();
	}

	public long getCurrentTime() {
		return timer.getAbsoluteMillis();
	}
}

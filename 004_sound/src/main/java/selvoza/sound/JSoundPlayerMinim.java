package selvoza.sound;

import selvoza.core.graphics.Selvoza;

import java.io.IOException;
import java.util.WeakHashMap;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import processing.core.PApplet;

/**
 * Desktop player on Minim; all players of one sketch share one Minim.
 */
class JSoundPlayerMinim extends JSoundPlayer {

	/**
	 * Weak keys: a sketch that is dropped does not stay reachable through its Minim. Access goes
	 * through the synchronized getMinim, since WeakHashMap is not thread-safe.
	 */
	private static final WeakHashMap<PApplet, Minim> minims = new WeakHashMap<>();

	boolean loop;
	float volume;
	private AudioPlayer player;
	private PApplet parent;
	private Minim minim;
	private String filename;
	/**
	 * True from play() until stop(), or a seek while not playing: a player that has stopped
	 * playing meanwhile has reached its end, and the next play() starts it over, as on Android.
	 */
	private boolean playRequested;
	/**
	 * True while Minim loops the sound. Minim turns a player off for a moment each time it jumps
	 * back to the loop start, so a looping player counts as playing until stopped.
	 */
	private boolean looping;

	/**
	 * A null sketch is reported through Selvoza.exception and leaves the player without Minim.
	 */
	public JSoundPlayerMinim(JSound sound, PApplet parent) {
		if (parent != null) {
			volume = 1;
			loop = false;
			this.parent = parent;
			setSound(sound);
			minim = getMinim(parent);
		} else {
			Selvoza.exception("No sketch found for JSound");
		}
	}

	private static synchronized Minim getMinim(PApplet parent) {
		return minims.computeIfAbsent(parent, p -> new Minim(p));
	}

	@Override
	void loadLowLevelFile(String filename) throws IOException {
		AudioPlayer loaded = minim.loadFile(filename);
		// On failure, the previous player, file name and flags stay as they were.
		if (loaded == null) throw new IOException("Minim cannot load " + filename);

		this.player = loaded;
		this.filename = filename;
		playRequested = false;
		looping = false;
	}

	@Override
	public final JSoundPlayer play() {
		if (this.player != null) {
			setVolume(volume);
			// Only a player that reached its end is rewound. stop() clears playRequested, so
			// playback after a stop resumes at the same position.
			if (playRequested && !isPlaying()) player.rewind();
			start();
			playRequested = true;
		}
		return this;
	}

	/**
	 * Minim loops only while playing; its loop() starts over unless the player is paused, so it
	 * is paused first to keep the position.
	 */
	private void start() {
		if (loop) {
			player.pause();
			player.loop();
		} else {
			player.play();
		}
		looping = loop;
	}

	@Override
	public final JSoundPlayer stop() {
		// Stopping pauses, so playback resumes at the same position.
		if (player != null && isPlaying()) {
			player.pause();
		}
		playRequested = false;
		looping = false;
		return this;
	}

	@Override
	public final boolean isPlaying() {
		if (player != null) {
			return player.isPlaying() || looping;
		}
		return false;
	}

	@Override
	public final JSoundPlayer seek(float seconds) {
		if (player != null) {
			// Minim cues in milliseconds, e.g. 1.5 s becomes 1500.
			player.cue((int) (seconds * 1000));
			// A seek while not playing clears playRequested, so the next play() starts at the cued
			// point instead of rewinding.
			if (!isPlaying()) playRequested = false;
		}
		return this;
	}

	/**
	 * A playing sound switches mode in place.
	 */
	@Override
	public final JSoundPlayer setLoop(boolean loop) {
		if (player != null) {
			this.loop = loop;
			// Reissues loop() or play(), so the new mode takes effect at once.
			if (isPlaying()) start();
		}
		return this;
	}

	@Override
	public final JSoundPlayer setVolume(float volume) {
		// Negative volumes clamp to 0; while muted the value is stored but not sent to the native
		// player.
		this.volume = volume > 0 ? volume : 0;
		if (player != null && !isMute()) {
			setInternalPlayerVolume(this.volume);
		}
		return this;
	}

	/**
	 * Minim's volume control is often missing, so the volume goes to the gain in decibels; 0 gives
	 * minus infinity, which Minim clamps to the lowest gain.
	 */
	@Override
	final void setInternalPlayerVolume(float volume) {
		// For example, 1 gives 0 dB, 0.5 about -6.02 dB and 2 about +6.02 dB.
		player.setGain(20 * (float) Math.log10(volume));
	}

	@Override
	public final boolean isLooping() {
		return loop;
	}

	@Override
	public final float getVolume() {
		return volume;
	}

	@Override
	public float getCurrentTime() {
		if (player != null) {
			// Minim reports milliseconds, for example 1500 becomes 1.5 s.
			return player.position() / 1000f;
		}
		return 0;
	}

	@Override
	public float getDuration() {
		if (player != null) {
			return player.length() / 1000f;
		}
		return 0;
	}

	/**
	 * The copy loads the same already localized file name, so it is not localized again.
	 */
	@Override
	public JSoundPlayerMinim copy() {
		JSoundPlayerMinim clone = new JSoundPlayerMinim(getSound(), getParent());
		clone.load(filename, false);
		return clone;
	}

	public PApplet getParent() {
		return parent;
	}

	final Object getNativePlayer() {
		return player;
	}

	/**
	 * Closes the player and its output line; the field keeps the old reference.
	 */
	@Override
	public void closeNativePlayer() {
		if (player != null) player.close();
	}
}

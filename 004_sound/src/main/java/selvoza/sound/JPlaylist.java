/*
 * Plays a list of JSound objects one after another by starting a throwaway instance of each sound.
 * Each step builds an end callback that starts the next index while the playing flag is set, so
 * the chain moves forward only when an instance ends. stop() only clears that flag, and the chain
 * then finishes at the end of the current sound. The playlist volume is lent to each sound just
 * while its instance is created, and the playlist's end callback and hook run when the chain
 * stops.
 */
package selvoza.sound;

import java.util.ArrayList;
import java.util.Iterator;

public class JPlaylist implements Iterable<JSound> {
	private final ArrayList<JSound> sounds = new ArrayList<JSound>();
	private final int currentPlayingSoundIndex = -1;
	/**
	 * Index returned by the last random pick so the next pick can differ; -1 before any pick.
	 */
	private int lastRandom = -1;

	private float volume = 1;
	private boolean loop;
	private boolean playing;
	private Runnable onEnd;

	public static final JPlaylist loadFromFX(String... fileNames) {
		final JSound[] sounds = new JSound[fileNames.length];
		for (int i = 0; i < fileNames.length; i++) {
			sounds[i] = JSound.loadFX(fileNames[i]);
		}
		return new JPlaylist(sounds);
	}

	public JPlaylist(JSound... sounds) {
		for (final JSound sound : sounds) {
			this.sounds.add(sound);
		}
	}

	public final int size() {
		return sounds.size();
	}

	public final JSound get(int index) {
		return sounds.get(index);
	}

	public final JPlaylist play() {
		// Index 0 with next index 1 chains through the whole list and can wrap when looping.
		return play(0, 1);
	}

	public final JPlaylist play(int index) {
		// A next index of -1 plays only this sound; when it ends, neither branch chains and the
		// end handling runs, even when looping.
		return play(index, -1);
	}

	public final JPlaylist playRandom() {
		return play(newRandom());
	}

	private final int newRandom() {
		int result;
		// avoid repeating the last index when there is more than one sound
		while ((result = (int) (Math.random() * size())) == lastRandom && size() > 1);
		lastRandom = result;
		return result;
	}

	/**
	 * The end callback chains the next index while the playlist is still playing; past the last
	 * sound it wraps to 0 only when looping, chaining and still playing.
	 */
	private final JPlaylist play(int index, final int nextIndex) {

		playing = true;

		JSound sound = sounds.get(index);
		Runnable nextOnEnd = () -> {
			if (nextIndex >= 0 && nextIndex < size() && isPlaying()) {
				play(nextIndex, nextIndex + 1);
			} else {
				if (nextIndex >= 0 && isLooping() && isPlaying()) {
					play(0, 1);
				} else {
					handleOnEnd();
					playing = false;
				}
			}
		};
		// Lend the playlist volume to the sound only while the instance is made: copy() gives the
		// new instance this volume, and the source sound then gets its own level back.
		float oldVolume = sound.getVolume();
		sound.setVolume(getVolume());
		sound.playInstance(nextOnEnd);
		sound.setVolume(oldVolume);

		return this;
	}

	public final JPlaylist stop() {
		// Clears the flag only; the current instance plays to its end, and its callback then runs
		// the end handling instead of starting the next sound.
		playing = false;
		return this;
	}

	public final JPlaylist setLoop(boolean loop) {
		this.loop = loop;
		return this;
	}

	public final boolean isLooping() {
		return loop;
	}

	public final JPlaylist loop() {
		return setLoop(true);
	}

	public final JPlaylist noLoop() {
		return setLoop(false);
	}

	public final boolean isPlaying() {
		return playing;
	}

	public final JPlaylist setVolume(float volume) {
		this.volume = volume;
		return this;
	}

	public final float getVolume() {
		return volume;
	}

	public final JPlaylist setOnEnd(Runnable onEnd) {
		this.onEnd = onEnd;
		return this;
	}

	public final Runnable getOnEnd() {
		return onEnd;
	}

	/**
	 * Empty hook run after the onEnd runnable when the chain stops; subclasses can override it.
	 */
	public void onEnd() {

	}

	private final void handleOnEnd() {
		if (onEnd != null) {
			onEnd.run();
		}
		onEnd();
	}

	@Override
	public Iterator<JSound> iterator() {
		return sounds.iterator();
	}
}

/*
 * Wraps one loaded audio file and delegates playback to a JSoundPlayer chosen by the static engine
 * type. Static registries hold every constructed or copied sound (weakly) and the sounds marked
 * playing, so global, music and FX volume and global mute can be pushed to all of them and a cap
 * on concurrent playback enforced. Per-frame work runs in the registered pre hook, which advances
 * fades and notices when the player has stopped by itself, firing the end callbacks. playInstance
 * starts non-looping copies that count themselves, call back when they end and then remove
 * themselves.
 */
package selvoza.sound;

import selvoza.annotation.SelvozaClass;
import selvoza.annotation.SelvozaMethod;
import selvoza.core.graphics.Selvoza;
import selvoza.core.locale.JLocale;
import selvoza.core.locale.Localizable;
import selvoza.core.time.JTimer;
import selvoza.subtitles.Subtitles;
import selvoza.util.WeakMethodRegister;

import java.util.ArrayList;
import java.util.WeakHashMap;

import processing.core.PApplet;

/**
 * JSound is the base class for using Sound FX and Music.
 *
 * A sound is loaded from a file into a JSound object. The object can then be
 * repeatedly used and played.
 *
 * You can "duplicate" a JSound object with the JSound.copy() method.
 *
 * @see JSound#stop()
 * @see JSound#play(float)
 */
@SelvozaClass
public class JSound implements JBaseSound<JSound>, Cloneable, Localizable {

	/**
	 * Builds and removes a throwaway sound; any Throwable raised while constructing it makes the
	 * answer false.
	 */
	public static final boolean isAudioFile(String fileName) {
		try {
			JSound sound = new JSound(fileName);
			sound.remove();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static enum Type {
		SOUND, FX, MUSIC
	}

	private static JSoundEngineType engineType = JSoundEngineType.AUTO;

	private PApplet parent;
	private JSoundPlayer player;
	/**
	 * Every constructed or copied sound not yet removed; keys are held weakly and the values are
	 * unused.
	 */
	private static WeakHashMap<JSound, Void> all = new WeakHashMap<>();
	/**
	 * Sounds whose playing flag is set, kept by setPlaying; its size is what the maxPlayingCount
	 * cap is compared with.
	 */
	private static ArrayList<JSound> allPlaying = new ArrayList<JSound>();
	private static int maxPlayingCount = Integer.MAX_VALUE;


	private static final void add(JSound sound) {
		all.put(sound, null);
	}

	private static final void remove(JSound sound) {
		all.remove(sound);
	}

	private JSound() {
	}

	public JSound(String fileName) {
		this(fileName, Selvoza.getParent());
	}

	/**
	 * The player must be created and loaded before volume and mute are set, because the player's
	 * setMute does nothing while no native player exists.
	 */
	public JSound(String filename, PApplet parent) {
		this.filename = filename;
		this.parent = parent;

		player = createPlayer();
		player.load(filename, true);

		loadSubtitles();

		registerMethods();

		if (player != null) setVolume(1f);

		add(this);

		// New sounds start muted when global mute is on.
		setMute(globalMute);
	}


	private void loadSubtitles() {
		if (subtitles != null) subtitles.setVisible(false);
		// The subtitles file name comes from the sound file name through JLocale; earlier
		// subtitles are hidden before being replaced.
		subtitles = Subtitles.create(parent, this, JLocale.getSubtitlesFilename(filename));
	}


	/**
	 * AUTO picks the Android player when Selvoza reports Android and Minim otherwise; the other
	 * two values force a backend.
	 */
	private JSoundPlayer createPlayer() {
		switch (engineType) {
			case MINIM:
				return new JSoundPlayerMinim(this, parent);
			case ANDROID:
				return new JSoundPlayerAndroid(this, parent);
			case AUTO:
			default:
				if (Selvoza.isAndroid()) {
					return new JSoundPlayerAndroid(this, parent);
				} else {
					return new JSoundPlayerMinim(this, parent);
				}
		}
	}

	public void reload() {
		if (player != null) player.load(filename, true);
	}

	public static final JSound loadFX(String fileName) {
		return internalLoadSound(fileName, Type.FX, false);
	}

	public static final JSound loadMusic(String fileName) {
		return internalLoadSound(fileName, Type.MUSIC, false);
	}

	public static final JSound load(String fileName) {
		return internalLoadSound(fileName, Type.SOUND, false);
	}

	private static final JSound internalLoadSound(String fileName, Type soundType, boolean loop) {
		JSound result = new JSound(fileName);
		result.setType(soundType);
		result.setLoop(loop);
		return result;
	}

	/**
	 * Example: a MUSIC sound with musicVolume 0.5 and globalVolume 0.8 gets 0.4; a SOUND sound
	 * gets only the global factor.
	 */
	private float getVolumeMultiplier() {
		float multiplier = 1;
		switch (getType()) {
			case MUSIC:
				multiplier *= musicVolume;
				break;
			case FX:
				multiplier *= fxVolume;
				break;
			default:
				break;
		}
		multiplier *= globalVolume;
		return multiplier;
	}

	/**
	 * Only players created after this call use the new engine; sounds that already exist keep
	 * their players.
	 */
	public static final void setEngine(JSoundEngineType engineType) {
		JSound.engineType = engineType;
	}

	/*
	 * JBaseSound implementation
	 */

	public JSound play() {
		return play(0);
	}

	/**
	 * A cap of 0 blocks playing entirely. A running fade is cancelled first, and because
	 * cancelling sets stoppedWithFade the pre-fade level is restored, so replaying during a
	 * fade-out starts at the full level.
	 */
	public JSound play(float fadeInSeconds) {

		if (maxPlayingCount <= 0) return this;

		if (fadeTimer.isOn()) stopFade();
		if (stoppedWithFade) setVolume(originalVolume);

		// The cap counts all playing sounds, so nothing starts once it is reached, even if this
		// sound is one of them.
		if (getPlayingCount() >= maxPlayingCount) return this;

		// With a positive duration this drops the level to 0 and starts the timer, and pre raises
		// it; otherwise the level is left as is.
		fadein(fadeInSeconds);

		player.play();
		setPlaying(true);
		return this;
	}

	/**
	 * Stops at once; cancelling a running fade marks stoppedWithFade, so the next play restores
	 * originalVolume.
	 */
	public JSound stop() {
		player.stop();
		if (fadeTimer.isOn()) stopFade();
		setPlaying(false);
		return this;
	}

	/**
	 * A positive duration only starts a fade-out, and pre stops the player when the timer
	 * completes; zero or less stops at once.
	 */
	public JSound stop(float fadeOutSeconds) {
		fadeout(fadeOutSeconds);
		return this;
	}

	private boolean isPlaying;

	public final boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * The equality check keeps allPlaying from holding the same sound twice or removing a sound
	 * that was never added.
	 */
	protected final void setPlaying(boolean isPlaying) {
		if (this.isPlaying != isPlaying) {
			this.isPlaying = isPlaying;
			if (isPlaying) allPlaying.add(this);
			else allPlaying.remove(this);
		}
	}

	public JSound seek(float seconds) {
		player.seek(seconds);
		return this;
	}

	public float getCurrentTime() {
		return player.getCurrentTime();
	}

	public float getDuration() {
		return player.getDuration();
	}

	public JSound loop() {
		return setLoop(true);
	}

	public JSound noLoop() {
		return setLoop(false);
	}


	public JSound setLoop(boolean loop) {
		player.setLoop(loop);
		return this;
	}

	public boolean isLooping() {
		return player.isLooping();
	}

	/**
	 * The sound's own level before the type and global multipliers; setVolume stores it clamped at
	 * 0.
	 */
	private float volume = 1;

	/*
	 * Volume control
	 */
	public JSound setVolume(float volume) {
		this.volume = volume > 0 ? volume : 0;
		// The player receives the level times the multiplier, and each call clears
		// stoppedWithFade, so a restore after a cancelled fade happens only once.
		player.setVolume(volume * getVolumeMultiplier());
		stoppedWithFade = false;
		return this;
	}

	/*
	 * Volume control
	 */
	public float getVolume() {
		// Reports the pre-fade level only while a fade runs with stoppedWithFade set; otherwise it
		// reports the current, possibly faded, level.
		if (fadeTimer.isOn() && stoppedWithFade) {
			return originalVolume;
		} else {
			return volume;
		}
	}

	public JSound setMute(boolean mute) {
		// While global mute is on the player stays muted, whatever the argument.
		player.setMute(mute || globalMute);
		return this;
	}

	public boolean isMute() {
		return player.isMute();
	}

	public JSound restart() {
		return seek(0).play();
	}

	public JSound restart(float fadeinTime) {
		return seek(0).play(fadeinTime);
	}

	/**
	 * Copies started by playInstance whose end has not fired yet; each copy's end callback lowers
	 * it.
	 */
	public int instanceCount = 0;
	/**
	 * A negative value means no limit on instances of this sound.
	 */
	private int maxInstanceCount = -1;

	public final JSound setMaxInstanceCount(int n) {
		maxInstanceCount = n;
		return this;
	}

	/**
	 * Returns silently when this sound's instance limit or the global playing cap has been
	 * reached.
	 */
	public final void playInstance(final Runnable onEnd) {
		if ((maxInstanceCount >= 0) && (instanceCount >= maxInstanceCount)) return;
		if (allPlaying.size() >= maxPlayingCount) return;

		playInstanceNoThread(onEnd);
	}

	public final boolean areInstancesPlaying() {
		return instanceCount > 0;
	}

	public final void playInstance() {
		playInstance(null);
	}

	/**
	 * Each instance is a non-looping copy marked to remove itself once it ends; its end callback
	 * lowers the counter, then runs the given callback and then this sound's callback as it stands
	 * at that moment. The counter rises only after play(), so a null copy or a thrown error, which
	 * is printed, leaves it unchanged.
	 */
	private void playInstanceNoThread(Runnable onEnd) {
		try {
			JSound clone = copy();
			if (clone == null) return;

			clone.noLoop();
			clone.setOnEnd(() -> {
				instanceCount--;
				if (onEnd != null) onEnd.run();
				if (this.onEnd != null) this.onEnd.run();
			});
			clone.removeOnEnd();

			clone.play();
			instanceCount++;

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * FX by default, so a sound from the plain constructor is scaled by the FX volume.
	 */
	private Type type = Type.FX;

	public JSound setType(Type st) {
		type = st;
		return this;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Builds the copy around a copied player instead of loading the file again, returning null
	 * when the player cannot be copied. The copied player gets the clone as its sound and the
	 * clone registers its own hooks, so it detects its own end. Volume is copied through
	 * getVolume, which can be a faded level. The copy joins the registry but is not marked
	 * playing.
	 */
	public JSound copy() {
		JSound clone = new JSound();
		clone.filename = filename;
		clone.player = (JSoundPlayer) player.copy();
		if (clone.player == null) { return null; }

		clone.player.setSound(clone);
		clone.parent = getParent();
		clone.registerMethods();
		clone.setType(getType());
		clone.setLoop(isLooping());
		clone.setMute(isMute());
		clone.setVolume(getVolume());
		clone.setOnEnd(onEnd);
		clone.removeOnEnd = removeOnEnd;

		if (subtitles != null) clone.subtitles = subtitles.copy(clone);

		add(clone);
		return clone;
	}

	private static float globalVolume = 1f, musicVolume = 1f, fxVolume = 1f;
	private static boolean globalMute = false;

	private Runnable onEnd;

	/**
	 * Setting each sound's own volume again rescales all sounds with the new multiplier.
	 */
	public static final void setGlobalVolume(float volume) {
		globalVolume = volume;
		for (JSound sound : all.keySet()) {
			sound.setVolume(sound.volume);
		}
	}

	public static final float getGlobalVolume() {
		return globalVolume;
	}

	/**
	 * Only MUSIC sounds are rescaled, by reapplying each one's stored level with the new
	 * multiplier.
	 */
	public static final void setMusicVolume(float volume) {
		musicVolume = volume;
		for (JSound sound : all.keySet()) {
			if (sound.getType() == Type.MUSIC) sound.setVolume(sound.volume);
		}
	}

	public static final float getMusicVolume() {
		return musicVolume;
	}

	public static final void setFXVolume(float volume) {
		fxVolume = volume;
		for (JSound sound : all.keySet()) {
			if (sound.getType() == Type.FX) sound.setVolume(sound.volume);
		}
	}

	public static final float getFXVolume() {
		return fxVolume;
	}

	public static final void setGlobalMute(boolean mute) {
		globalMute = mute;
		for (JSound sound : all.keySet()) {
			// Unmuting also unmutes sounds muted one by one, because setMute(false) now combines
			// with a globalMute of false.
			sound.setMute(mute);
		}
	}

	public static final boolean isGlobalMute() {
		return globalMute;
	}

	public static final int getSoundCount() {
		return all.size();
	}

	public static final int getPlayingCount() {
		return allPlaying.size();
	}

	/**
	 * Negative values give a warning and leave the cap unchanged; 0 blocks both play and
	 * playInstance.
	 */
	public static final void setMaxPlayingCount(int max) {
		if (max >= 0) {
			maxPlayingCount = max;
		} else {
			Selvoza.warning("setMaxPlayingCount has ignored < 0 value: " + max);
		}
	}

	public static final int getMaxPlayingCount() {
		return maxPlayingCount;
	}

	/**
	 * Return this sound's parent
	 */
	public PApplet getParent() {
		return parent;
	}

	@Override
	public final void remove() {
		if (player != null) player.remove();
		remove(this);
	}

	boolean removeOnEnd = false;

	@SelvozaMethod
	public void onEnd() {
	}

	public void removeOnEnd() {
		removeOnEnd = true;
	}

	public final JSound setOnEnd(Runnable callback) {
		onEnd = callback;
		return this;
	}

	public final Runnable getOnEnd() {
		return onEnd;
	}

	/**
	 * Runs the overridable hook, then the callback, then removes this sound if marked; instance
	 * copies are marked, so their players are released after they end.
	 */
	private final void handleOnEnd() {
		onEnd();
		if (onEnd != null) onEnd.run();
		if (removeOnEnd) remove();
	}

	private static enum FadeDirection {
		IN, OUT
	}

	private JTimer fadeTimer = new JTimer();
	private float originalVolume = 1;

	private FadeDirection fadeDirection = FadeDirection.OUT;

	private boolean stoppedWithFade = false;

	/**
	 * originalVolume is captured only when no fade is running, so a fade started during another
	 * keeps the level from before the first one.
	 */
	private final void fadeout(float fadeOutSeconds) {
		if (fadeOutSeconds > 0 && player != null) {
			fadeDirection = FadeDirection.OUT;
			if (!fadeTimer.isOn()) originalVolume = getVolume();
			fadeTimer.restart(fadeOutSeconds);
		} else {
			stop();
		}
	}

	private final void fadein(float fadeInSeconds) {
		if (fadeInSeconds > 0 && player != null) {
			fadeDirection = FadeDirection.IN;
			if (!fadeTimer.isOn()) originalVolume = getVolume();
			setVolume(0);
			fadeTimer.restart(fadeInSeconds);
		} else {
		}
	}

	/**
	 * stoppedWithFade tells play and getVolume that originalVolume is the level to return to.
	 */
	private final void stopFade() {
		fadeTimer.reset();
		fadeTimer.stop();
		stoppedWithFade = true;
	}

	private final void handleFade() {
		if (fadeDirection == FadeDirection.OUT) {
			handleFadeout();
		} else if (fadeDirection == FadeDirection.IN) {
			handleFadein();
		}
	}

	/**
	 * Example: originalVolume 0.8 at progress 0.25 gives 0.6. Once the timer is off with progress
	 * 1 the sound stops and its level is put back for the next play; off with any other progress,
	 * nothing changes.
	 */
	private final void handleFadeout() {
		if (fadeTimer.isOn()) {
			setVolume(originalVolume * (1 - fadeTimer.getProgress()));
		} else {
			if (fadeTimer.getProgress() == 1) {
				stop();
				stopFade();
				setVolume(originalVolume);
			}
		}
	}

	/**
	 * Raises the level from 0 toward originalVolume in step with progress, then sets it to
	 * originalVolume once the timer is off at progress 1.
	 */
	private final void handleFadein() {
		if (fadeTimer.isOn()) {
			setVolume(originalVolume * fadeTimer.getProgress());
		} else {
			if (fadeTimer.getProgress() == 1) {
				stopFade();
				setVolume(originalVolume);
			}
		}
	}

	private ProcessingMethods processingMethods = new ProcessingMethods();

	/**
	 * Registers the Methods hooks with the sketch through WeakMethodRegister; pause and resume are
	 * registered only on Android.
	 */
	private final void registerMethods() {
		WeakMethodRegister.register(parent, processingMethods.methods, new String[] { "pre" });
		WeakMethodRegister.register(parent, processingMethods.methods, new String[] { "dispose" });
		if (Selvoza.isAndroid()) {
			WeakMethodRegister.register(parent, processingMethods.methods, new String[] { "pause" });
			WeakMethodRegister.register(parent, processingMethods.methods, new String[] { "resume" });
		}
	}

	private class ProcessingMethods {
		Methods methods = new Methods();

		public class Methods {
			private boolean wasPlaying;

			/**
			 * Advances any fade, then catches a player that stopped by itself while the flag still
			 * says playing; clearing the flag first means the end handling fires once.
			 */
			public void pre() {
				handleFade();
				if (!player.isPlaying() && isPlaying()) {
					setPlaying(false);
					handleOnEnd();
				}
			}

			/**
			 * Remembers whether this sound was playing so resume restarts only sounds that were.
			 */
			public void pause() {
				wasPlaying = isPlaying();
				stop();
			}

			public void resume() {
				if (wasPlaying) play();
			}

			public void dispose() {
				remove();
			}
		}
	}

	/**
	 * Fraction of the duration played; with a duration of 0 the float division gives NaN or
	 * infinity.
	 */
	public float getProgress() {
		return getCurrentTime() / getDuration();
	}

	/**
	 * Returns the loaded sound's file name.
	 */
	public final String getFileName() {
		return filename;
	}

	private String filename;
	// subtitles
	private Subtitles subtitles;

	@Override
	public final String toString() {
		return "JSound: " + filename;
	}
}

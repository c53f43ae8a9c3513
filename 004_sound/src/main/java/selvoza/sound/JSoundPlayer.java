/*
 * Base for backend players: reloads a file while keeping loop, volume, mute, playing state and
 * position, and mutes by driving the native volume directly. Subclasses provide file loading, the
 * native player handle and raw volume control.
 */
package selvoza.sound;

import selvoza.core.graphics.Selvoza;
import selvoza.core.locale.JLocale;

import java.io.IOException;

abstract class JSoundPlayer implements JBaseSound<JSoundPlayer> {

	abstract void loadLowLevelFile(String filename) throws IOException;

	/**
	 * State is read before the native player is closed and applied to the new one afterwards;
	 * localized names go through JLocale, and load failures are reported through
	 * Selvoza.exception. Seeking after play puts the position back.
	 */
	public void load(String filename, boolean localize) {

		boolean playing = isPlaying();
		float currentTime = getCurrentTime();

		closeNativePlayer();

		if (localize) {
			try {
				loadLowLevelFile(JLocale.getLocalizedFilename(filename));
			} catch (IOException e) {
				Selvoza.exception("cannot found or load the sound : " + filename);
			}
		} else {
			try {
				loadLowLevelFile(filename);
			} catch (Throwable e) {
				e.printStackTrace();
				Selvoza.exception("Cannot found or load sound : " + filename);
			}
		}

		setLoop(isLooping());
		setVolume(getVolume());
		setMute(isMute());

		// If player was playing then keep playing it
		if (playing) play();

		seek(currentTime);
	}


	private JSound sound;

	public void setSound(JSound sound) {
		this.sound = sound;
	}

	public JSound getSound() {
		return sound;
	}

	@Override
	public void remove() {
		stop();
		closeNativePlayer();
	}

	private boolean mute;

	@Override
	public final JSoundPlayer setMute(boolean mute) {
		if (getNativePlayer() != null) {
			this.mute = mute;
			// Muting sets the native volume to 0 but leaves getVolume as it was, so unmuting
			// restores that level; with no native player the call is ignored and the flag stays as
			// it was.
			if (mute) setInternalPlayerVolume(0);
			else setInternalPlayerVolume(getVolume());
		}
		return this;
	}

	@Override
	public final boolean isMute() {
		return mute;
	}

	public abstract void closeNativePlayer();

	abstract Object getNativePlayer();

	abstract void setInternalPlayerVolume(float volume);
}

/*
 * Android backend that plays a file from the app's assets with MediaPlayer. Loading opens an asset
 * descriptor, prepares a MediaPlayer on that region of the file and creates a metadata reader on
 * the same region; closeNativePlayer releases all three. Most operations do nothing while no
 * player is loaded. Volume and loop are also kept in fields, so they can be applied again after a
 * reload and read while no player exists.
 */
package selvoza.sound;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import selvoza.compiler.JCaller;
import selvoza.core.graphics.Selvoza;

import java.io.IOException;

import processing.core.PApplet;

class JSoundPlayerAndroid extends JSoundPlayer {

	boolean loop;
	float volume;
	private MediaPlayer player;
	private PApplet parent;
	private Activity activity;
	private AssetFileDescriptor afd = null;

	private MediaMetadataRetriever metaRetriever = null;
	private String filename;

	/**
	 * A null sketch is reported through Selvoza.exception and leaves the player without an
	 * activity.
	 */
	public JSoundPlayerAndroid(JSound sound, PApplet parent) {
		if (parent != null) {
			volume = 1;
			loop = false;
			this.parent = parent;
			setSound(sound);
			activity = getParentActivity();
		} else {
			Selvoza.exception("No sketch found for JSound");
		}
	}

	/**
	 * Gets the sketch's activity by calling its getActivity method through JCaller.
	 */
	private Activity getParentActivity() {
		return JCaller.call(parent, "getActivity", new Object[0]);
	}

	@Override
	void loadLowLevelFile(String filename) throws IOException {

		this.afd = activity.getAssets().openFd(filename);

		metaRetriever = new MediaMetadataRetriever();

		metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

		this.player = new MediaPlayer();
		player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		player.prepare();

		this.filename = filename;
	}

	@Override
	public final JSoundPlayer play() {
		if (this.player != null) {
			// The stored level is applied again before starting; while muted, setVolume leaves the
			// native volume at 0.
			setVolume(volume);
			player.start();
		}
		return this;
	}

	@Override
	public final JSoundPlayer stop() {
		// Pauses instead of stopping, so play can start the player again without preparing it
		// anew, and the position is kept.
		if (player != null && isPlaying()) {
			player.pause();
		}
		return this;
	}

	@Override
	public final boolean isPlaying() {
		if (player != null) {
			return player.isPlaying();
		}
		return false;
	}

	@Override
	public final JSoundPlayer seek(float seconds) {
		if (player != null) {
			// Seconds are truncated to whole milliseconds, for example 1.2345 s seeks to 1234 ms.
			player.seekTo((int) (seconds * 1000));
		}
		return this;
	}

	@Override
	public final JSoundPlayer setLoop(boolean loop) {
		if (player != null) {
			this.loop = loop;
			player.setLooping(loop);
		}
		return this;
	}

	@Override
	public final JSoundPlayer setVolume(float volume) {
		// Negative levels are clamped to 0; while muted only the stored level changes, so unmuting
		// picks it up. An IllegalStateException from a player in the wrong state is printed.
		this.volume = volume > 0 ? volume : 0;
		if (player != null && !isMute()) {
			try {
				setInternalPlayerVolume(this.volume);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	@Override
	final void setInternalPlayerVolume(float volume) {
		player.setVolume(volume, volume);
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
			// Milliseconds to seconds; 0 while nothing is loaded.
			return player.getCurrentPosition() / 1000f;
		}
		return 0;
	}

	@Override
	public float getDuration() {
		if (player != null) {
			return player.getDuration() / 1000f;
		}
		return 0;
	}

	@Override
	public JSoundPlayerAndroid copy() {
		JSoundPlayerAndroid clone = new JSoundPlayerAndroid(getSound(), getParent());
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
	 * Releases the player, asset descriptor and metadata reader; the player is dropped, so later
	 * calls find none.
	 */
	@Override
	public void closeNativePlayer() {
		if (player != null) player.release();
		player = null;
		// nothing is open yet before the first load
		if (afd != null) {
			try {
				this.afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (metaRetriever != null) {
			try {
				metaRetriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

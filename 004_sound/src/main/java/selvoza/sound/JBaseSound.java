/*
 * Declares the contract shared by sounds and their backend players: playback, seeking, timing,
 * looping, volume and mute, with setters returning T for chaining.
 */
package selvoza.sound;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.time.Timed;

@SelvozaInternalMember
interface JBaseSound<T> extends Timed {

	public T play();

	public T stop();

	public boolean isPlaying();

	public T seek(float seconds);

	public float getCurrentTime();

	public float getDuration();

	public T setLoop(boolean loop);

	public boolean isLooping();

	public T setVolume(float volume);

	public float getVolume();

	public T setMute(boolean mute);

	public boolean isMute();

	public JBaseSound<T> copy();

	public void remove();
}

/*
 * Stand-in audio output device for machines without a sound card (tests and headless runs only,
 * never part of the game): this provider offers one mixer, SilentMixer, whose SourceDataLine
 * accepts samples and discards them at the format's rate.
 * It is registered through META-INF/services/javax.sound.sampled.spi.MixerProvider.
 */
package stubs.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

	private static final SilentMixer MIXER = new SilentMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { SilentMixer.INFO };
	}

	/**
	 * A null info asks for the default mixer, which is the only one.
	 */
	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || SilentMixer.INFO.equals(info)) return MIXER;
		throw new IllegalArgumentException("not a mixer of this provider: " + info);
	}
}

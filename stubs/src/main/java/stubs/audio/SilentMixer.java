/*
 * Stand-in audio output device for machines without a sound card (tests and headless runs only):
 * a mixer with no inputs whose output lines are SilentLines, any number at once, in any PCM format.
 */
package stubs.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class SilentMixer implements Mixer {

	static final Mixer.Info INFO = new Mixer.Info("Silent output", "stubs", "Stand-in output that discards samples at their rate", "1") {
	};

	private static final int ANY = AudioSystem.NOT_SPECIFIED;

	/**
	 * Signed and unsigned PCM of any rate, size and channel count, in both byte orders.
	 */
	static final DataLine.Info SOURCE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, true),
			new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, false),
			new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, true) }, ANY, ANY);

	private boolean open;

	@Override
	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	@Override
	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { SOURCE_INFO };
	}

	@Override
	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	/**
	 * Supported when every format the request names is one of ours.
	 */
	@Override
	public boolean isLineSupported(Line.Info info) {
		return info.matches(SOURCE_INFO);
	}

	@Override
	public Line getLine(Line.Info info) throws LineUnavailableException {
		if (!isLineSupported(info)) throw new IllegalArgumentException("line not supported: " + info);
		return new SilentLine();
	}

	/**
	 * Unlimited output lines, so AudioSystem takes it as a mixing device.
	 */
	@Override
	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? ANY : 0;
	}

	/**
	 * Always empty here, while a real Mixer lists the source lines currently open on it.
	 */
	@Override
	public Line[] getSourceLines() {
		return new Line[0];
	}

	@Override
	public Line[] getTargetLines() {
		return new Line[0];
	}

	@Override
	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("synchronization not supported");
	}

	@Override
	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("synchronization not supported");
	}

	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	@Override
	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	@Override
	public void open() {
		open = true;
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public Control[] getControls() {
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	@Override
	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("control not supported: " + control);
	}

	/**
	 * Ignored, so no OPEN or CLOSE events are sent, unlike a real mixer.
	 */
	@Override
	public void addLineListener(LineListener listener) {
	}

	@Override
	public void removeLineListener(LineListener listener) {
	}
}

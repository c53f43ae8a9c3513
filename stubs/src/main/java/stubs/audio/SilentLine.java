/*
 * Stand-in audio output device for machines without a sound card (tests and headless runs only):
 * an output line that takes samples into a buffer of the size it was opened with and, while
 * started, empties it at the format's frame rate, discarding the samples. write blocks while the
 * buffer is full, as on a real card, so a player that feeds it advances in real time.
 */
package stubs.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

public class SilentLine implements SourceDataLine {

	/**
	 * The gain a real output line offers; its value is kept but the samples are discarded anyway.
	 */
	private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {
	};

	private AudioFormat format;
	private int bufferSize;
	private boolean open, running;
	/**
	 * Bytes taken and bytes played since open; played never passes written.
	 */
	private long written;
	private double played;
	private long lastNanos;
	/**
	 * Counts stop, flush and close, each of which ends a blocked write early.
	 */
	private int interruptions;

	/**
	 * A size not given means half a second of samples.
	 */
	@Override
	public synchronized void open(AudioFormat format, int bufferSize) {
		int frameSize = format.getFrameSize();
		if (bufferSize <= 0) bufferSize = (int) (format.getFrameRate() / 2) * frameSize;
		this.format = format;
		this.bufferSize = bufferSize - bufferSize % frameSize;
		written = 0;
		played = 0;
		lastNanos = System.nanoTime();
		open = true;
	}

	@Override
	public void open(AudioFormat format) {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	@Override
	public void open() {
		open(new AudioFormat(44100, 16, 2, true, false));
	}

	/**
	 * Moves the play position on by the time passed while started, up to what was written.
	 */
	private void advance() {
		long now = System.nanoTime();
		if (running) played = Math.min(written, played + (now - lastNanos) / 1e9 * format.getFrameRate() * format.getFrameSize());
		lastNanos = now;
	}

	/**
	 * Blocks until all bytes are taken, or until the line is stopped, flushed or closed.
	 */
	@Override
	public int write(byte[] b, int off, int len) {
		// A len that is not a whole number of frames is accepted here; a real SourceDataLine
		// rejects it with IllegalArgumentException.
		int done = 0;
		int start;
		synchronized (this) {
			start = interruptions;
		}
		while (done < len) {
			synchronized (this) {
				if (!open || interruptions != start) break;
				int n = Math.min(len - done, available());
				written += n;
				done += n;
			}
			if (done < len && !sleep()) break;
		}
		return done;
	}

	private static boolean sleep() {
		try {
			Thread.sleep(1);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Free bytes in the buffer, in whole frames.
	 */
	@Override
	public synchronized int available() {
		if (!open) return 0;
		advance();
		int free = (int) (bufferSize - (written - (long) played));
		return free - free % format.getFrameSize();
	}

	@Override
	public void drain() {
		while (true) {
			synchronized (this) {
				if (!open || !running) return;
				advance();
				if (played >= written) return;
			}
			if (!sleep()) return;
		}
	}

	/**
	 * Drops what is waiting in the buffer.
	 */
	@Override
	public synchronized void flush() {
		if (!open) return;
		advance();
		written = (long) played;
		played = written;
		interruptions++;
	}

	@Override
	public synchronized void start() {
		if (!open) return;
		advance();
		running = true;
	}

	@Override
	public synchronized void stop() {
		if (!open) return;
		advance();
		running = false;
		interruptions++;
	}

	@Override
	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * True while started, even once the buffer has run empty; a real line is active only while it
	 * moves data.
	 */
	@Override
	public synchronized boolean isActive() {
		return running;
	}

	@Override
	public synchronized AudioFormat getFormat() {
		return format;
	}

	@Override
	public synchronized int getBufferSize() {
		return bufferSize;
	}

	@Override
	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	@Override
	public synchronized long getLongFramePosition() {
		if (!open) return 0;
		advance();
		return (long) played / format.getFrameSize();
	}

	@Override
	public synchronized long getMicrosecondPosition() {
		if (!open) return 0;
		return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
	}

	@Override
	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public Line.Info getLineInfo() {
		return SilentMixer.SOURCE_INFO;
	}

	@Override
	public synchronized void close() {
		open = false;
		running = false;
		interruptions++;
	}

	@Override
	public synchronized boolean isOpen() {
		return open;
	}

	@Override
	public Control[] getControls() {
		return new Control[] { gain };
	}

	@Override
	public boolean isControlSupported(Control.Type control) {
		return gain.getType().equals(control);
	}

	@Override
	public Control getControl(Control.Type control) {
		if (!isControlSupported(control)) throw new IllegalArgumentException("control not supported: " + control);
		return gain;
	}

	/**
	 * Listeners are ignored, so this line sends no OPEN, START, STOP or CLOSE events, unlike a
	 * real line.
	 */
	@Override
	public void addLineListener(LineListener listener) {
	}

	@Override
	public void removeLineListener(LineListener listener) {
	}
}

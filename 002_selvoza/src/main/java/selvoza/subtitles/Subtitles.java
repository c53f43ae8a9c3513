package selvoza.subtitles;

import selvoza.core.graphics.Selvoza;
import selvoza.core.time.Timed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

/**
 * Timed text of a sound, read from a SubRip (.srt) file; the SubtitlesRenderer shows the entry
 * that covers the sound's current time while the sound plays.
 */
public class Subtitles {

	/**
	 * One SubRip entry: its text is shown from start (included) to end (excluded), in seconds.
	 */
	private static class Entry {
		final float start, end;
		final String text;

		Entry(float start, float end, String text) {
			this.start = start;
			this.end = end;
			this.text = text;
		}
	}

	private final Timed sound;
	private final List<Entry> entries;
	/**
	 * New subtitles show at once; copy carries this flag over.
	 */
	private boolean visible = true;

	/**
	 * Registers with the renderer of the running Selvoza, if it is started.
	 */
	private Subtitles(Timed sound, List<Entry> entries) {
		this.sound = sound;
		this.entries = entries;
		// Registration happens only here, so subtitles made before a renderer exists are never
		// drawn, even after one appears.
		SubtitlesRenderer renderer = Selvoza.getSubtitlesRenderer();
		if (renderer != null) renderer.add(this);
	}

	/**
	 * Returns null when the file is not found, so a sound without subtitles has none.
	 */
	public static Subtitles create(PApplet parent, Timed sound, String srtFile) {
		InputStream input = parent.createInput(srtFile);
		if (input == null) return null;
		return new Subtitles(sound, parse(PApplet.loadStrings(input)));
	}

	/**
	 * Each entry is a time line "00:00:01,500 --> 00:00:03,000" followed by its text lines up to
	 * a blank line; the index line before it is skipped.
	 */
	private static List<Entry> parse(String[] lines) {
		List<Entry> entries = new ArrayList<>();
		for (int i = 0; i < lines.length; i++) {
			// Only lines with exactly one "-->" start an entry; index lines, and stray lines
			// outside an entry, are skipped.
			String[] times = lines[i].split("-->");
			if (times.length != 2) continue;

			StringBuilder text = new StringBuilder();
			// Text runs up to the first blank or whitespace-only line, or the end of the file; an
			// entry with no text line gets an empty text.
			while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
				if (text.length() > 0) text.append('\n');
				// The ++i consumes the text line, so the outer loop does not read it again.
				text.append(lines[++i].trim());
			}
			entries.add(new Entry(toSeconds(times[0]), toSeconds(times[1]), text.toString()));
		}
		return entries;
	}

	/**
	 * Example: "01:02:03,500" gives 3723.5.
	 */
	private static float toSeconds(String time) {
		String[] parts = time.trim().replace(',', '.').split(":");
		// A time without two colons or with a non-number part throws, and create fails with it.
		return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Float.parseFloat(parts[2]);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * The copy follows another sound with the same entries and visibility.
	 */
	public Subtitles copy(Timed sound) {
		// The entry list is shared with the copy; nothing here changes it after parse.
		Subtitles copy = new Subtitles(sound, entries);
		copy.visible = visible;
		return copy;
	}

	/**
	 * The text to show now, or null when hidden, when the sound is not playing or between entries.
	 */
	String getText() {
		if (!visible || !sound.isPlaying()) return null;
		float time = sound.getCurrentTime();
		for (Entry entry : entries) {
			// When entries overlap, the first one in file order wins.
			if (time >= entry.start && time < entry.end) return entry.text;
		}
		return null;
	}
}

package selvoza.subtitles;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import processing.core.PConstants;
import processing.core.PGraphics;

/**
 * Draws the current text of every registered Subtitles, centered at the bottom of the canvas.
 */
public class SubtitlesRenderer {

	/**
	 * Held weakly, so subtitles go away with their sound.
	 */
	private final WeakHashMap<Subtitles, Void> subtitles = new WeakHashMap<>();

	synchronized void add(Subtitles s) {
		subtitles.put(s, null);
	}

	/**
	 * Texts shown at once are stacked, one under another; the size follows the canvas height,
	 * and a dark shadow keeps the white text readable on light rooms.
	 */
	public void render(PGraphics canvas) {
		List<String> texts = new ArrayList<>();
		// Only the gathering holds the lock, so add from another thread never meets a changing
		// map, and drawing happens outside it.
		synchronized (this) {
			for (Subtitles s : subtitles.keySet()) {
				String text = s.getText();
				if (text != null) texts.add(text);
			}
		}
		if (texts.isEmpty()) return;

		String text = String.join("\n", texts);
		// Example: a 360 px high canvas gives 18 px text, its bottom at 351.
		float size = canvas.height / 20f;
		float x = canvas.width / 2f;
		float y = canvas.height - size / 2;

		canvas.pushStyle();
		canvas.textSize(size);
		canvas.textAlign(PConstants.CENTER, PConstants.BOTTOM);
		canvas.fill(0);
		// The shadow is drawn first and 2 px down and right, so the white text covers all but its
		// edge.
		canvas.text(text, x + 2, y + 2);
		canvas.fill(255);
		canvas.text(text, x, y);
		canvas.popStyle();
	}
}

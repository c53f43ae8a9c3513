package selvoza.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PImage;
import selvoza.core.graphics.Selvoza;
import selvoza.test.Sketch;

/**
 * Sounds, playlists and subtitles played through Minim on the stand-in output line of
 * stubs/ (stubs.audio.SilentMixerProvider), which plays in real time.
 */
public class JSoundTest {

	private static File dir;

	@BeforeClass
	public static void start() throws IOException {
		dir = Files.createTempDirectory("sound").toFile();
		Sketch.start(320, 240);
	}

	/**
	 * Writes a 16-bit mono sine tone and returns its path.
	 */
	private static String tone(String name, double hz, float seconds) throws IOException {
		// For example, 0.6 s gives 26460 frames, two bytes each.
		int frames = (int) (44100 * seconds);
		byte[] data = new byte[frames * 2];
		for (int i = 0; i < frames; i++) {
			// Amplitude 8000 of 32767 is about a quarter of full scale.
			short v = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 44100));
			// Low byte first, to match the little-endian format below.
			data[2 * i] = (byte) v;
			data[2 * i + 1] = (byte) (v >> 8);
		}
		File file = new File(dir, name + ".wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(44100, 16, 1, true, false), frames),
				AudioFileFormat.Type.WAVE, file);
		return file.getPath();
	}

	@Test
	public void soundPlaysLoopsFadesOutAndPlaysInstances() throws Exception {
		String file = tone("beep", 440, 0.6f);
		int[] ends = new int[1];
		JSound sound = Sketch.call(() -> JSound.loadFX(file).setOnEnd(() -> ends[0]++));
		assertEquals(0.6, sound.getDuration(), 0.01);

		long begin = System.nanoTime();
		Sketch.run(sound::play);
		Sketch.until(() -> !sound.isPlaying(), 3);
		// In real time, less the output line's buffer that Minim fills ahead.
		assertTrue((System.nanoTime() - begin) / 1e9 > 0.45);
		assertEquals(1, ends[0]);
		assertEquals(1, sound.getProgress(), 0.05);

		// Played again after its end it starts over, and looping it then runs past its length.
		Sketch.run(sound::play);
		// A play() after the end starts over, so the sound is still playing 100 ms in.
		Thread.sleep(100);
		assertTrue(Sketch.call(sound::isPlaying));
		Sketch.run(sound::loop);
		// 800 ms is longer than the sound, so it only still plays because it loops. Reaching the
		// loop point does not call onEnd.
		Thread.sleep(800);
		assertTrue(Sketch.call(sound::isPlaying));
		assertEquals(1, ends[0]);

		// The FX group volume leaves the sound's own volume; a fade-out lowers it, then restores it.
		JSound.setFXVolume(0.5f);
		// The group volume leaves the sound's own volume unchanged.
		assertEquals(1, sound.getVolume(), 1e-4);
		Sketch.run(() -> sound.stop(0.4f));
		float[] fading = {1};
		// Keeps the lowest volume seen while the 0.4 s fade-out runs.
		Sketch.until(() -> {
			if (sound.isPlaying())
				fading[0] = Math.min(fading[0], sound.getVolume());
			return !sound.isPlaying();
		}, 2);
		assertTrue(fading[0] < 0.9);
		assertEquals(1, sound.getVolume(), 1e-4);
		JSound.setFXVolume(1);
		// A fade-out stop does not count as an end.
		assertEquals(1, ends[0]);

		JSound.setGlobalMute(true);
		assertTrue(sound.isMute());
		JSound.setGlobalMute(false);

		// Instances are copies that play on their own, up to the maximum count.
		int[] instanceEnds = new int[1];
		Sketch.run(() -> {
			// With at most one instance, the second playInstance plays nothing.
			sound.noLoop().setMaxInstanceCount(1);
			sound.playInstance(() -> instanceEnds[0]++);
			sound.playInstance(() -> instanceEnds[0]++);
		});
		assertEquals(1, JSound.getPlayingCount());
		assertFalse(sound.isPlaying());
		Sketch.until(() -> !sound.areInstancesPlaying(), 3);
		assertEquals(1, instanceEnds[0]);
		// The instance's end also ran the sound's own onEnd, so the count is 2.
		assertEquals(2, ends[0]);
		assertEquals(0, JSound.getPlayingCount());
	}

	@Test
	public void playlistChainsItsSoundsThenPlaysThemAtRandom() throws Exception {
		JPlaylist list = new JPlaylist(Sketch.call(() -> JSound.loadFX(tone("low", 330, 0.3f))),
				Sketch.call(() -> JSound.loadFX(tone("high", 660, 0.3f))));
		long[] ended = new long[1];
		list.setOnEnd(() -> ended[0] = System.nanoTime());

		long begin = System.nanoTime();
		Sketch.run(list::play);
		// Right after play(), the first sound is playing; the second follows when it ends.
		assertTrue(list.get(0).areInstancesPlaying());
		Sketch.until(() -> list.get(1).areInstancesPlaying(), 2);
		assertEquals(1, JSound.getPlayingCount());
		Sketch.until(() -> ended[0] != 0, 2);
		// Two 0.3 s sounds played one after the other take more than 0.35 s.
		assertTrue((ended[0] - begin) / 1e9 > 0.35);

		// At random the same sound never plays twice in a row.
		Sketch.run(list::playRandom);
		// Records which sound played; the next random pick must be the other one.
		int first = Sketch.call(() -> list.get(0).areInstancesPlaying() ? 0 : 1);
		Sketch.until(() -> !list.isPlaying(), 2);
		Sketch.run(list::playRandom);
		assertTrue(Sketch.call(() -> list.get(1 - first).areInstancesPlaying()));
		Sketch.until(() -> !list.isPlaying(), 2);
	}

	@Test
	public void groupVolumesScaleTheSoundsOwnVolume() throws Exception {
		JSound music = Sketch.call(() -> JSound.loadMusic(tone("music", 220, 1)).setVolume(0.5f));
		float own = music.getVolume();
		JSound.setMusicVolume(0.5f);
		JSound.setGlobalVolume(0.5f);
		JSound.setMusicVolume(1);
		JSound.setGlobalVolume(1);
		// Group volume changes leave the sound's own volume as it was.
		assertEquals(own, music.getVolume(), 1e-4);

		// A muted group keeps the volumes of its sounds and their copies, through a fade-in while muted.
		JSound.setMusicVolume(0);
		assertEquals(own, Sketch.call(music::copy).getVolume(), 1e-4);
		Sketch.run(() -> music.play(0.2f));
		// A fade-in while the group is muted still ends at the own volume.
		Sketch.until(() -> Math.abs(own - music.getVolume()) < 1e-4, 2);
		JSound.setMusicVolume(1);
		assertEquals(own, music.getVolume(), 1e-4);

		// A negative volume is kept as 0, as the players keep it.
		Sketch.run(() -> music.setVolume(-0.5f));
		assertEquals(0, music.getVolume(), 0);
		assertEquals(0, Sketch.call(music::copy).getVolume(), 0);
		Sketch.run(music::stop);
	}

	@Test
	public void fadeInEndsAtTheSoundsVolume() throws Exception {
		JSound sound = Sketch.call(() -> JSound.loadFX(tone("fade", 550, 1)));
		float own = sound.getVolume();
		Sketch.run(() -> sound.play(0.2f));
		Sketch.until(() -> Math.abs(own - sound.getVolume()) < 1e-4, 2);
		Sketch.until(() -> !sound.isPlaying(), 2);
	}

	@Test
	public void stopEndsALoopingPlaylist() throws Exception {
		JPlaylist list = Sketch.call(() -> JPlaylist.loadFromFX(tone("first", 330, 0.2f), tone("second", 440, 0.2f)).loop());
		Sketch.run(list::play);
		Sketch.until(() -> list.get(1).areInstancesPlaying(), 2);
		Sketch.run(list::stop);
		Sketch.until(() -> !list.get(1).areInstancesPlaying(), 2);
		assertFalse(Sketch.call(list::isPlaying));
		assertEquals(0, JSound.getPlayingCount());
	}

	/**
	 * Pixels of the bottom band of the last frame that differ from its corner pixel; run on the
	 * game thread.
	 */
	private static int textPixels() {
		// The bottom 60 rows of the 320x240 sketch, where the subtitle is drawn.
		PImage band = Selvoza.getParent().get(0, 180, 320, 60);
		band.loadPixels();
		int count = 0;
		for (int p : band.pixels) {
			// The first pixel is taken as background.
			if (p != band.pixels[0]) count++;
		}
		return count;
	}

	@Test
	public void subtitlesShowWhileTheSoundPlays() throws Exception {
		String file = tone("voice", 520, 1);
		// The .srt has the same name and folder as the wav, and its line runs 0.8 s of the 1 s
		// sound.
		Files.write(new File(dir, "voice.srt").toPath(), "1\n00:00:00,000 --> 00:00:00,800\nHello\n".getBytes());
		JSound sound = Sketch.call(() -> JSound.load(file));
		Selvoza.showSubtitles();

		Sketch.run(sound::play);
		Sketch.until(() -> textPixels() > 50, 1);

		Sketch.until(() -> !sound.isPlaying(), 2);
		// Two frames, so a frame drawn after the end is the one read.
		Sketch.frames(2);
		assertEquals(0, (int) Sketch.call(JSoundTest::textPixels));
		Selvoza.hideSubtitles();
	}
}

package selvoza.sound.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

import processing.core.PApplet;
import selvoza.sound.JSound;
import selvoza.sound.JSoundEngineType;

/**
 * JSound on the Android engine, under Robolectric (runs in the android-tests execution).
 */
@RunWith(RobolectricTestRunner.class)
public class JSoundAndroidTest {

	/**
	 * Stands in for a Processing for Android sketch, which offers its Activity and reads files from
	 * its assets; frame() runs the hooks a frame runs before draw.
	 */
	public static class AndroidSketch extends PApplet {
		/**
		 * A set-up activity, so its assets and main looper are available.
		 */
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		public Activity getActivity() {
			return activity;
		}

		@Override
		public InputStream createInput(String filename) {
			try {
				return activity.getAssets().open(filename);
			} catch (IOException e) {
				// A missing asset gives null, as Processing's createInput does.
				return null;
			}
		}

		void frame() {
			// Runs the methods the sketch registered for "pre".
			handleMethods("pre");
		}
	}

	@Test
	public void assetSoundPlaysLoopsStopsSeeksAndIsRemoved() throws IOException {
		AndroidSketch sketch = new AndroidSketch();
		// 4000 samples at 8000 Hz is 0.5 s, the duration checked below.
		sketch.activity.getAssets().addAssetPath(assetsApk("beep.wav", wav(8000, 4000)).getPath());
		// Must be set before the sound opens its descriptor.
		decodeWavHeaders();
		// as a device's player, a released one refuses every call
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));

		JSound.setEngine(JSoundEngineType.ANDROID);
		JSound sound = new JSound("beep.wav", sketch);
		assertEquals(0.5f, sound.getDuration(), 0.001f);

		sound.play();
		advance(200);
		assertTrue(sound.isPlaying());
		assertEquals(0.2f, sound.getCurrentTime(), 0.001f);

		sound.loop();
		advance(400);
		sketch.frame();
		assertTrue(sound.isPlaying());
		// 200 + 400 ms is 600 ms into a 500 ms loop, so 100 ms.
		assertEquals(0.1f, sound.getCurrentTime(), 0.001f);

		sound.stop();
		advance(200);
		assertFalse(sound.isPlaying());
		// Stopped, the position stays at 0.1 s.
		assertEquals(0.1f, sound.getCurrentTime(), 0.001f);

		sound.seek(0.3f);
		// A zero idle runs the looper tasks already posted.
		advance(0);
		assertEquals(0.3f, sound.getCurrentTime(), 0.001f);

		AtomicBoolean ended = new AtomicBoolean();
		sound.noLoop().setOnEnd(() -> ended.set(true));
		sound.play();
		// From 0.3 s, 300 ms passes the 0.5 s end; the frame then runs the end hook.
		advance(300);
		sketch.frame();
		assertFalse(sound.isPlaying());
		assertTrue(ended.get());

		int count = JSound.getSoundCount();
		sound.remove();
		assertEquals(count - 1, JSound.getSoundCount());

		// the Android pause hook stops each sound, a removed one too
		sound.loop();
		sound.stop();
		assertFalse(sound.isPlaying());
	}

	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * 8-bit mono PCM of the given rate and sample count.
	 */
	private static byte[] wav(int rate, int samples) {
		// A 44-byte header, then one byte per 8-bit mono sample.
		ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its first 8 bytes: 36 + samples.
		b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16);
		// PCM, one channel, byte rate equal to the sample rate, one byte per frame, 8 bits.
		b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes()).putInt(samples);
		for (int i = 0; i < samples; i++)
			b.put((byte) (128 + 100 * Math.sin(i * 2 * Math.PI * 440 / rate)));
		return b.array();
	}

	/**
	 * A zip holding assets/name uncompressed, as an APK holds it, so that openFd can reach it.
	 */
	private static File assetsApk(String name, byte[] data) throws IOException {
		File apk = File.createTempFile("assets", ".apk");
		apk.deleteOnExit();
		ZipEntry entry = new ZipEntry("assets/" + name);
		CRC32 crc = new CRC32();
		crc.update(data);
		// A STORED entry needs its size and CRC before putNextEntry. It stays uncompressed,
		// because openFd cannot open a compressed asset.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCrc(crc.getValue());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(entry);
			zip.write(data);
		}
		return apk;
	}

	/**
	 * Robolectric's MediaPlayer decodes nothing: this gives each descriptor it opens the duration
	 * written in the wav header found there.
	 */
	private static void decodeWavHeaders() {
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			try {
				new FileInputStream(fd).getChannel().read(header, offset);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// One key per offset, so each asset gets its own duration.
			String key = "wav@" + offset;
			// Data size at byte 40, byte rate at 28, for example 4000 * 1000 / 8000 = 500 ms. The
			// multiplication is done in long to avoid int overflow.
			int millis = (int) (header.getInt(40) * 1000L / header.getInt(28));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo(millis, 0));
			return key;
		});
	}
}

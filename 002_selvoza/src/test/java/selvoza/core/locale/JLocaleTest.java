/*
 * Checks how a file name is localized. An _en or _it name is picked by the current language, and a
 * language with no file falls back to the English one, even when given another language's name. A
 * name with no localized file stays unchanged. A sprite built for the same name must then show the
 * Italian image.
 */
package selvoza.core.locale;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;

import selvoza.core.graphics.JSprite;
import selvoza.test.Sketch;

public class JLocaleTest
{
	@Test
	public void picksTheFileOfTheLanguageThenOfTheDefault() throws Exception
	{
		File dir = Files.createTempDirectory("locale").toFile();
		new File(dir, "intro_en.png").createNewFile();
		new File(dir, "intro_it.png").createNewFile();
		String intro = new File(dir, "intro.png").getPath();

		JLocale.setLanguage(Locale.ENGLISH);
		assertEquals(new File(dir, "intro_en.png").getPath(), JLocale.getLocalizedFilename(intro));
		JLocale.setLanguage(Locale.ITALIAN);
		assertEquals(new File(dir, "intro_it.png").getPath(), JLocale.getLocalizedFilename(intro));
		JLocale.setLanguage(Locale.FRENCH);
		// French has no file, so even the name ending in _it resolves to the English file.
		assertEquals(new File(dir, "intro_en.png").getPath(),
				JLocale.getLocalizedFilename(new File(dir, "intro_it.png").getPath()));
		// No outro file exists in any language, so the path comes back as given.
		assertEquals(new File(dir, "outro.png").getPath(),
				JLocale.getLocalizedFilename(new File(dir, "outro.png").getPath()));
	}

	@Test
	public void spritesShowTheImageOfTheLanguage() throws Exception
	{
		File dir = Files.createTempDirectory("sprite").toFile();
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xFF0000);
		ImageIO.write(image, "png", new File(dir, "intro_en.png"));
		image.setRGB(0, 0, 0x0000FF);
		ImageIO.write(image, "png", new File(dir, "intro_it.png"));
		String intro = new File(dir, "intro.png").getPath();
		Sketch.start(64, 64);

		JLocale.setLanguage(Locale.ENGLISH);
		// An English sprite is built first, so the Italian sprite below must load a different file
		// for the same name.
		Sketch.run(() -> new JSprite(intro));
		JLocale.setLanguage(Locale.ITALIAN);
		JSprite sprite = Sketch.call(() -> new JSprite(intro));
		// The Italian image's single pixel was written as RGB 0x0000FF and reads back as blue with
		// full alpha.
		assertEquals(0xFF0000FF, sprite.getFrame(0).get(0, 0));
		Sketch.run(sprite::reload);
		// Reloading the one-pixel image must leave exactly one frame.
		assertEquals(1, sprite.getFrameCount());
	}
}

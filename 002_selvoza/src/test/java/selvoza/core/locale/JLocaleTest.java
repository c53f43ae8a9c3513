package selvoza.core.locale;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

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
		assertEquals(new File(dir, "intro_en.png").getPath(),
				JLocale.getLocalizedFilename(new File(dir, "intro_it.png").getPath()));
		assertEquals(new File(dir, "outro.png").getPath(),
				JLocale.getLocalizedFilename(new File(dir, "outro.png").getPath()));
	}
}

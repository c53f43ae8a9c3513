/*
 * Static store for the current and default text languages and for language-change listeners, plus
 * helpers that resolve localized and subtitle file names. setLanguage runs each change listener in
 * order, then applies the removals queued by removeListener. Because removal is deferred, a
 * listener can remove itself during the pass without shifting the list. Weak listeners call a
 * function on their target while it is reachable, and queue their own removal once it has been
 * collected.
 */
package selvoza.core.locale;

import selvoza.util.FileUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;

public class JLocale {
	
	private static final String SUBTITLES_EXTENSION = "srt";
	
	/**
	 * May be set to null. getLanguage then falls back to the default, while the filename helpers
	 * return their input unchanged.
	 */
	private static Locale language = Locale.ENGLISH;
	private static Locale defaultLanguage = Locale.ENGLISH;
	
	private static Locale subtitlesLanguage = Locale.ENGLISH;
	private static Locale defaultSubtitlesLanguage = Locale.ENGLISH;
	
	/**
	 * The lowercase ISO 639 codes from Locale.getISOLanguages, used to decide whether the text
	 * after a filename's last underscore is a language tag.
	 */
	private static final Set<String> ISO_LANGUAGES = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));
	
	private static ArrayList<Runnable> onLanguageChangeListeners = new ArrayList<>();
	private static ArrayList<Runnable> listenersToBeRemoved = new ArrayList<>();
	
	private JLocale() {}
	
	public static boolean isValidISOLanguage(String s) {
		return ISO_LANGUAGES.contains(s);
	}
	
	/////////////////////////////////////////////  TEXT
	
	public static void setDefaultLanguage(Locale language) {
		defaultLanguage = language;
	}
	
	public static Locale getDefaultLanguage() {
		return defaultLanguage;
	}
	
	public static void setLanguage(Locale language) {
		// This is a reference comparison, so a different but equal Locale instance still triggers
		// the listeners, while passing the current instance does nothing.
		if (JLocale.language != language) {
			JLocale.language = language;
			executeListeners(onLanguageChangeListeners);
		}
	}
	
	public static Locale getLanguage() {
		return language != null ? language : getDefaultLanguage();
	}
	
	/////////////////////////////////////////////  SUBTITLES
	
	public static void setDefaultSubtitlesLanguage(Locale language) {
		defaultSubtitlesLanguage = language;
	}
	
	public static Locale getDefaultSubtitlesLanguage() {
		return defaultSubtitlesLanguage;
	}
	
	public static ResourceBundle getBundle(String baseName) {
		ResourceBundle result = null;
		
		try {
			// Null is returned when the lookup throws, for example when no bundle exists for the
			// base name.
			result = ResourceBundle.getBundle(baseName, getLanguage());
		} catch (Throwable t) {
			/* No bundle available for this language */
		}
		
		return result;
	}
	
	public static LanguageTranslator getLanguageTranslator(String baseName) {
		return new LanguageTranslator(baseName);
	}
	
	/**
	 * Example with language de and default en: "menu_fr.png" splits into "menu_fr" and "png", and
	 * the valid tag "fr" is stripped to give "menu". The method then tries "menu_de.png", then
	 * "menu_en.png", and otherwise returns "menu_fr.png". A name with no dot gives empty parts, so
	 * the candidates become "_de." and "_en.". Candidates use Locale.toString, so a locale with a
	 * country, such as en_US, is appended in full.
	 */
	public static String getLocalizedFilename(String filename) {
		if (language == null)
			return filename;
		
		StringBuffer sb = new StringBuffer();
		
		String filenameNoExtension = getFilenameNoExtension(filename).orElse("");
		String fileExtension = getExtension(filename).orElse("");
		
		String locale = getFilenameLocale(filenameNoExtension).orElse(null);
		// The minus one also drops the underscore before the tag.
		String filenameNoLocale = 
				locale != null ? filenameNoExtension.substring(0, filenameNoExtension.lastIndexOf(locale) - 1) : filenameNoExtension;
				
		String localizedFileName = 
			sb.append(filenameNoLocale).append("_").append(getLanguage()).append(".").append(fileExtension).toString();
		
		sb.setLength(0);
		String defaultLocalizedFileName = 
			sb.append(filenameNoLocale).append("_").append(getDefaultLanguage()).append(".").append(fileExtension).toString();
			
		if (FileUtil.fileExists(localizedFileName))
			return localizedFileName;
		else if (FileUtil.fileExists(defaultLocalizedFileName))
			return defaultLocalizedFileName;
			
		return filename;
	} 
	
	/**
	 * Replaces the extension with srt, so "intro.mp4" becomes "intro.srt" and a name with no dot
	 * becomes ".srt". Neither language setting is used.
	 */
	public static String getSubtitlesFilename(String filename) {
		if (language == null)
			return filename;
		
		String filenameNoExtension = getFilenameNoExtension(filename).orElse("");
		return new StringBuffer().append(filenameNoExtension).append(".").append(SUBTITLES_EXTENSION).toString();
	} 
	
	private static Optional<String> getExtension(String filename) {
		return Optional.ofNullable(filename)
				.filter(f -> f.contains("."))
				.map(f -> f.substring(filename.lastIndexOf(".") + 1));
	}
	
	private static Optional<String> getFilenameNoExtension(String filename) {
		return Optional.ofNullable(filename)
				.filter(f -> f.contains("."))
				.map(f -> f.substring(0, filename.lastIndexOf(".")));
	}
	
	/**
	 * Returns the suffix only when it is a known language code, so "hero_big" gives empty and
	 * "intro_fr" gives "fr".
	 */
	private static Optional<String> getFilenameLocale(String filenameNoExtension) {
		Optional<String> result = Optional.ofNullable(filenameNoExtension)
				.filter(f -> f.contains("_"))
				.map(f -> f.substring(filenameNoExtension.lastIndexOf("_") + 1));
		
		return result.isPresent() && isValidISOLanguage(result.get()) ? result : Optional.empty();
	}
	
	/////////////////////////////////////////////  LISTENERS
	
	public static void addOnLanguageChangeListener(Runnable listener) {
		onLanguageChangeListeners.add(listener);
	}
	
	/**
	 * The removal is applied only at the end of the next listener pass, so a listener removed
	 * between changes still runs once more.
	 */
	public static void removeListener(Runnable listener) {
		listenersToBeRemoved.add(listener);
	}
	
	private static void removeListeners() {
		for (Runnable listener : listenersToBeRemoved)
			onLanguageChangeListeners.remove(listener);
		
		listenersToBeRemoved.clear();
	}
	
	private static void executeListeners(List<Runnable> listeners) {
		// The size is read on each iteration, so listeners added during the pass also run in that
		// pass.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).run();
		}
		removeListeners();
	}
	
	/**
	 * Only a weak reference to the object is held, so registering does not keep the object
	 * reachable.
	 */
	static <T> Runnable createWeakListener(T object, Consumer<T> function) {
	    WeakReference<T> weakRef = new WeakReference<T>(object);
	    
	    return new Runnable() {
			@Override
	        public void run() {
	            T ref = weakRef.get();
	            
	            // Removal is queued rather than done directly, because this runs inside
	            // executeListeners' loop.
	            if (ref != null) function.accept(ref);
	            else removeListener(this);
	        }
	    };
	}

}

/*
 * Wraps the ResourceBundle for one base name and registers through Localizable, so each language
 * change reloads the bundle for the new language. getString returns null when the key is missing
 * or no bundle was loaded.
 */
package selvoza.core.locale;

import java.util.Enumeration;
import java.util.ResourceBundle;

public class LanguageTranslator implements Localizable {
	
	private ResourceBundle bundle;
	private String baseName;
	
	public LanguageTranslator(String baseName) {
		this.baseName = baseName;
		reloadOnLanguageChange();
		reload();
	}

	@Override
	public void reload() {
		bundle = JLocale.getBundle(baseName);
	}
	
	public String getString(String key) {
	    String result;
	    
	    try {
	       // Catches both a missing key and a null bundle left when the load failed.
	       result = bundle.getString(key);
	    } catch (Throwable t) {
	    		result = null;
	    }
	    
	    return result;
	}
	
	public Enumeration<String> getKeys() {
		return bundle.getKeys();
	}
	
	public boolean containsKey(String key) {
		return bundle.containsKey(key);
	}
	
}

/*
 * Lets an object reload its localized data, and registers it weakly so reload runs on each
 * language change.
 */
package selvoza.core.locale;

public interface Localizable {
	
	default void reloadOnLanguageChange() {
		JLocale.addOnLanguageChangeListener(JLocale.createWeakListener(this, l -> l.reload()));
	}
	
	void reload();

}

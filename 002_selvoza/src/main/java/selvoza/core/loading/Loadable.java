/*
 * Declares one method, loading, that takes no arguments and returns nothing.
 */
package selvoza.core.loading;

public interface Loadable {
	
	void loading();

}

/*
 * Contract for objects that have a setup hook and a per-step script hook.
 */
package selvoza.core.graphics;

import selvoza.annotation.SelvozaMethod;

public interface JScriptable {
	@SelvozaMethod
	public void setup();

	@SelvozaMethod
	public void stepScript();
}

/*
 * Base for input sources. JController binds each plugin to itself, calls fillEventQueue on every
 * run and calls findNewControllers only on request.
 */
package selvoza.core.input;

import selvoza.annotation.SelvozaInternalMember;

@SelvozaInternalMember
public abstract class JControllerPlugin {
	
	private JController parentController;
	
	public final void bind(JController parentController) {
		this.parentController = parentController;
	}
	
	public final JController getParentController() {
		return parentController;
	}
	
	public abstract void fillEventQueue();
	public abstract void findNewControllers();

}

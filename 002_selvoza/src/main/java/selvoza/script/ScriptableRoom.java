package selvoza.script;

import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.JScriptable;

import javax.script.ScriptEngine;

/**
 * A JRoom driven by a script: each life cycle call runs the script's function of the same name
 * (setup, stepScript, graphics, ...) when the script defines one, and otherwise does what a JRoom
 * does. The script sees the room as self, and the game script's names through its context.
 */
public class ScriptableRoom extends JRoom implements JScriptable {

	/**
	 * The engine that holds this room's script; every override below asks it first.
	 */
	private final ScriptEngine script;

	/**
	 * @param language the script language, as GlobalScript.getLanguage()
	 * @param code     the script's code, run at once
	 * @param binding  the context from GlobalScript.createBindingObject()
	 */
	public ScriptableRoom(String language, String code, Object binding) {
		// The script's code runs here, with this room already bound as self.
		script = GlobalScript.start(language, code, binding, this);
	}

	@Override
	public void loading() {
		// When the script defines the function, JRoom's own version is skipped entirely, so a
		// script that replaces it must do JRoom's work as well.
		if (!GlobalScript.call(script, "loading"))
			super.loading();
	}

	@Override
	public void loadingGraphics() {
		// Unlike ScriptableObj, a room also hands its loading screen, dragging and display begin
		// and end to the script.
		if (!GlobalScript.call(script, "loadingGraphics"))
			super.loadingGraphics();
	}

	@Override
	public void setup() {
		if (!GlobalScript.call(script, "setup"))
			super.setup();
	}

	@Override
	public void stepScript() {
		if (!GlobalScript.call(script, "stepScript"))
			super.stepScript();
	}

	@Override
	public void frameScript() {
		if (!GlobalScript.call(script, "frameScript"))
			super.frameScript();
	}

	@Override
	public void postFrameScript() {
		if (!GlobalScript.call(script, "postFrameScript"))
			super.postFrameScript();
	}

	@Override
	public void postStepScript() {
		if (!GlobalScript.call(script, "postStepScript"))
			super.postStepScript();
	}

	@Override
	public void before() {
		if (!GlobalScript.call(script, "before"))
			super.before();
	}

	@Override
	public void after() {
		if (!GlobalScript.call(script, "after"))
			super.after();
	}

	@Override
	public void graphics() {
		if (!GlobalScript.call(script, "graphics"))
			super.graphics();
	}

	@Override
	public void aboveGraphics() {
		if (!GlobalScript.call(script, "aboveGraphics"))
			super.aboveGraphics();
	}

	@Override
	public void click() {
		if (!GlobalScript.call(script, "click"))
			super.click();
	}

	@Override
	public void mousePressed() {
		if (!GlobalScript.call(script, "mousePressed"))
			super.mousePressed();
	}

	@Override
	public void onClick() {
		if (!GlobalScript.call(script, "onClick"))
			super.onClick();
	}

	@Override
	public void noClick() {
		if (!GlobalScript.call(script, "noClick"))
			super.noClick();
	}

	@Override
	public void endClick() {
		if (!GlobalScript.call(script, "endClick"))
			super.endClick();
	}

	@Override
	public void mouseReleased() {
		if (!GlobalScript.call(script, "mouseReleased"))
			super.mouseReleased();
	}

	@Override
	public void drag() {
		// Only rooms forward drag to the script.
		if (!GlobalScript.call(script, "drag"))
			super.drag();
	}

	@Override
	public void clickAction() {
		if (!GlobalScript.call(script, "clickAction"))
			super.clickAction();
	}

	@Override
	public void onDisplayBegin() {
		// onDisplayBegin and onDisplayEnd follow the same rule: the script's function, if defined,
		// replaces JRoom's.
		if (!GlobalScript.call(script, "onDisplayBegin"))
			super.onDisplayBegin();
	}

	@Override
	public void onDisplayEnd() {
		if (!GlobalScript.call(script, "onDisplayEnd"))
			super.onDisplayEnd();
	}
}

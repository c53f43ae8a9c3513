package selvoza.script;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JScriptable;

import javax.script.ScriptEngine;

/**
 * A JObj driven by a script: each life cycle call runs the script's function of the same name
 * (setup, stepScript, graphics, ...) when the script defines one, and otherwise does what a JObj
 * does. The script sees the object as self, and the game script's names through its context.
 */
public class ScriptableObj extends JObj implements JScriptable {

	/**
	 * The engine that holds this object's script; every override below asks it first.
	 */
	private final ScriptEngine script;

	/**
	 * @param language the script language, as GlobalScript.getLanguage()
	 * @param code     the script's code, run at once
	 * @param binding  the context from GlobalScript.createBindingObject()
	 */
	public ScriptableObj(String language, String code, Object binding) {
		// The script's code runs here, with this object already bound as self.
		script = GlobalScript.start(language, code, binding, this);
	}

	@Override
	public void loading() {
		// When the script defines the function, JObj's own version does not run at all, so a
		// script that replaces a step must also do JObj's work for it.
		if (!GlobalScript.call(script, "loading"))
			super.loading();
	}

	@Override
	public void setup() {
		if (!GlobalScript.call(script, "setup"))
			super.setup();
	}

	@Override
	public void stepScript() {
		// Runs once per step; a script that only defines graphics still gets JObj's stepping.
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
	public void before() {
		if (!GlobalScript.call(script, "before"))
			super.before();
	}

	@Override
	public void postStepScript() {
		if (!GlobalScript.call(script, "postStepScript"))
			super.postStepScript();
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
	public void always() {
		if (!GlobalScript.call(script, "always"))
			super.always();
	}

	@Override
	public void onAdd() {
		// A script's onAdd and onRemove replace JObj's own handling of being added to or removed
		// from a room.
		if (!GlobalScript.call(script, "onAdd"))
			super.onAdd();
	}

	@Override
	public void onRemove() {
		if (!GlobalScript.call(script, "onRemove"))
			super.onRemove();
	}

	@Override
	public void click() {
		if (!GlobalScript.call(script, "click"))
			super.click();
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
	public void clickAction() {
		if (!GlobalScript.call(script, "clickAction"))
			super.clickAction();
	}

	@Override
	public void mousePressed() {
		if (!GlobalScript.call(script, "mousePressed"))
			super.mousePressed();
	}

	@Override
	public void mouseReleased() {
		if (!GlobalScript.call(script, "mouseReleased"))
			super.mouseReleased();
	}

	@Override
	public void recycle() {
		// Same rule as the rest: a script's recycle function takes the place of JObj's.
		if (!GlobalScript.call(script, "recycle"))
			super.recycle();
	}
}

package selvoza.script;

import selvoza.core.graphics.Selvoza;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

/**
 * The script of a JML game: runs the game's own script and makes the contexts in which the
 * scriptable rooms and objects run, so that they see and share the names of the game's script.
 */
public class GlobalScript {

	/**
	 * One manager for all scripts, so the engine factories are looked up once.
	 */
	private static final ScriptEngineManager manager = new ScriptEngineManager();

	static {
		// Each scriptable room and object starts an engine of its own, and Jython would import its
		// slow site module in each; the standard library imports without it.
		System.getProperties().putIfAbsent("python.import.site", "false");
	}

	private final String language;
	private ScriptEngine engine;
	private ScriptContext context;

	/**
	 * The engine of the language (a JSR-223 engine, e.g. "Python") is started at its first use, so a
	 * game without scripts never starts one.
	 * 
	 * @param language the name of the script language
	 */
	public GlobalScript(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * Runs the code in the game's scope.
	 */
	public void execute(String code) {
		eval(getEngine(), code);
	}

	/**
	 * Makes a new context for the next scriptable room or object: a scope of its own, above the
	 * game's scope, where the names it does not define are looked up.
	 */
	public void createContext() {
		// Replaces the last context, so each room or object must take its own through
		// createBindingObject before the next call.
		context = new SimpleScriptContext();
		// A fresh scope, so names a room's or object's script defines stay its own.
		context.setBindings(getEngine().createBindings(), ScriptContext.ENGINE_SCOPE);
		// The game engine's own bindings, so names its script defines, even later, are seen here.
		context.setBindings(getEngine().getBindings(ScriptContext.ENGINE_SCOPE), ScriptContext.GLOBAL_SCOPE);
	}

	/**
	 * @return the context made by the last createContext, for a ScriptableRoom or ScriptableObj
	 */
	public Object createBindingObject() {
		// Null before the first createContext.
		return context;
	}

	private ScriptEngine getEngine() {
		if (engine == null)
			engine = newEngine(language);
		return engine;
	}

	private static ScriptEngine newEngine(String language) {
		// The engines register their names in lower case ("python", "jython").
		return manager.getEngineByName(language.toLowerCase());
	}

	/**
	 * Starts an engine of the language in the given context (from createBindingObject), names
	 * self in it and runs the code.
	 */
	static ScriptEngine start(String language, String code, Object context, Object self) {
		ScriptEngine engine = newEngine(language);
		// setContext replaces the engine's default context, so put and eval below use the object's
		// own scope.
		engine.setContext((ScriptContext)context);
		engine.put("self", self);
		eval(engine, code);
		return engine;
	}

	private static void eval(ScriptEngine engine, String code) {
		try {
			engine.eval(code);
		} catch (ScriptException e) {
			// The error is reported and not thrown; what the code defined before it stays.
			Selvoza.exception(e.getMessage());
		}
	}

	/**
	 * Calls the function of the engine's script with that name.
	 * 
	 * @return false if the script defines no such function (or the engine is not started yet)
	 */
	static boolean call(ScriptEngine engine, String function) {
		// Only the script's own scope is searched, not the game's.
		if (engine == null || engine.get(function) == null)
			return false;
		// A name bound to something that is not a function passes the check above; the call fails,
		// is reported, and true is still returned.
		try {
			((Invocable)engine).invokeFunction(function);
		} catch (ScriptException | NoSuchMethodException e) {
			Selvoza.exception(e.getMessage());
		}
		return true;
	}
}

package selvoza.core.behavior;

import com.yworks.util.annotation.Obfuscation;

import selvoza.annotation.SelvozaMethod;

/**
 * Callbacks shared by all lifecycles. Names are kept unchanged because they are looked up by name.
 */
public interface LifeCycle
{
	@Deprecated
    @SelvozaMethod
    @Obfuscation(exclude = true)
	void loading();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void setup();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void stepScript();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void frameScript();
	
	/**
	 * The only post-frame callback at this level; subtypes add postFrameScript and postStepScript.
	 */
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void after();
	
	/** This method is called once per "graphic" frame of the game. */
	@SelvozaMethod
    @Obfuscation(exclude = true)
	void graphics();
	
	/** This method is called once per "graphic" frame of the game. */
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void aboveGraphics();
}

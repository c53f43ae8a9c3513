/*
 * Callback set for JObj and its behaviors: it repeats LifeCycle's hooks and adds post-step,
 * post-frame, always, add/remove, click, mouse and recycle hooks. JObjBehavior implements each one
 * as empty, so subclasses override only what they need. Every method carries SelvozaMethod.
 */
package selvoza.core.behavior;

import com.yworks.util.annotation.Obfuscation;

import selvoza.annotation.SelvozaMethod;

public interface JObjLifeCycle extends LifeCycle
{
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
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void postFrameScript();

	@SelvozaMethod
    @Obfuscation(exclude = true)
	@Deprecated
    void before();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void postStepScript();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
	@Deprecated
    void after();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void graphics();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void aboveGraphics();
	
	/**
	 * always, onAdd, onRemove and recycle exist only here, not in JRoomLifeCycle.
	 */
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void always();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void onAdd();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void onRemove();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void click();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void onClick();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void noClick();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void endClick();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void clickAction();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void mousePressed();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void mouseReleased();
	
	@SelvozaMethod
    @Obfuscation(exclude = true)
    void recycle();
}

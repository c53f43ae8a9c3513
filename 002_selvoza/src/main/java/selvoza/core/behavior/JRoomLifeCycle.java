/*
 * Callback set for JRoom and its behaviors, implemented as empty methods by JRoomBehavior.
 * Compared with JObjLifeCycle it adds loadingGraphics, drag and the display begin/end hooks, and
 * drops always, onAdd, onRemove and recycle.
 */
package selvoza.core.behavior;

import com.yworks.util.annotation.Obfuscation;

import selvoza.annotation.SelvozaMethod;

public interface JRoomLifeCycle extends LifeCycle
{
	/**
	 * Deprecated here as in LifeCycle, while JObjLifeCycle drops the marker; JRoomBehavior points
	 * callers to setup.
	 */
	@Deprecated
	@SelvozaMethod
	@Obfuscation(exclude = true)
	void loading();
	
	/**
	 * Unlike the others, this one lacks the SelvozaMethod marker.
	 */
	@Obfuscation(exclude = true)
	void loadingGraphics();
	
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
	void postStepScript();
	
	@SelvozaMethod
	@Obfuscation(exclude = true)
	@Deprecated
	void before();
	
	@Deprecated
	@SelvozaMethod
	@Obfuscation(exclude = true)
	void after();
	
	@SelvozaMethod
	@Obfuscation(exclude = true)
	void graphics();
	
	@SelvozaMethod
	@Obfuscation(exclude = true)
	void aboveGraphics();

	@SelvozaMethod
	@Obfuscation(exclude = true)
	void click();
	
	@SelvozaMethod
	@Obfuscation(exclude = true)
	void mousePressed();
	
	@SelvozaMethod
	@Obfuscation(exclude = true)
	void onClick();
	
	@SelvozaMethod
	@Obfuscation(exclude = true)
	void noClick();
	
	@SelvozaMethod
	void endClick();
	
	@SelvozaMethod
	@Obfuscation(exclude = true)
	void mouseReleased();
	
	/**
	 * drag exists only for rooms; JObjLifeCycle has no such hook.
	 */
	@SelvozaMethod
	@Obfuscation(exclude = true)
	void drag();
	
	@SelvozaMethod
	@Obfuscation(exclude = true)
	void clickAction();
	
	/**
	 * onDisplayBegin and onDisplayEnd have no counterpart in JObjLifeCycle or LifeCycle.
	 */
	@SelvozaMethod
	@Obfuscation(exclude = true)
	void onDisplayBegin();
	
	@SelvozaMethod
	@Obfuscation(exclude = true)
	void onDisplayEnd();
}

package selvoza.core.graphics;

import selvoza.annotation.SelvozaClass;
import selvoza.core.locale.JLocale;
import selvoza.core.locale.Localizable;
import selvoza.core.support.JVector;
import selvoza.core.time.JRoomTimer;
import selvoza.core.variable.JVar;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * Selvoza sprite.
 * @see #scale(float)
 * @see #animation(int, int, float)
 */
@SelvozaClass public class JSprite extends JVar implements JConstants,JDrawable,JColor,Localizable {
	/** Current width. */
	float width;
	/** Current height. */
	float height;
	/** Original width. */
	protected float oWidth;
	/** Origianl height. */
	protected float oHeight;
	/** Global frame rate for animations. */
	private float rate = 4;
	/** The global color tine*/
	private int colorTint;
	private int oTint;
	private int newColor;
	/** Frame skip during animations. */
	private int frameSkip;
	/** Animation first frame point. */
	private int frameIn;
	/** Animation end point. */
	private int frameEnd;
	/** True if sprite is playing. */
	private boolean animation;
	/**True if sprite loops animation. */
	private boolean loop;
	/** Current sprite frame index. */
	private float currentFrame;
	/** Previous sprite frame index. */
	private float prevFrame;
	/** Sprite frequency */
	private float frequency;
	/** List that contains all frames to perform the animation. */
	ArrayList<PImage> sprite = new ArrayList<PImage>();
	/** Rotation speed in radians. */
	private float rotationSpeed;
	/** Number of seconds of the animation. */
	private float seconds;
	/** Sprite alpha. */
	private float alpha;
	private boolean isBlur;
	private int animationSign = 1;

	/***************************************** SPRITESHEET RELOAD**************************/
	@Override public void reload() {
		if(spriteSheetInfo!=null){
			// Drops the cached frames for this sheet so load reads the file again instead of
			// reusing the old cut.
			spriteSheetCache.remove(spriteSheetInfo);
			load(spriteSheetInfo.filePath,spriteSheetInfo.frameWidth,spriteSheetInfo.frameHeight,spriteSheetInfo.margin,spriteSheetInfo.spacing,this.parent);
		}
	}
	/**************************** STATIC METHODS *******************************/
	public static final JSprite fromFile(String fileName){
		return new JSprite(fileName);
	}
	public static final JSprite fromFile(String fileName, int frameWidth, int frameHeight){
		return new JSprite(fileName,frameWidth,frameHeight);
	}
	public static final JSprite fromFile(String fileName, int frameWidth, int frameHeight,int margin, int spacing){
		return new JSprite(fileName,frameWidth,frameHeight,margin,spacing);
	}
	public static final JSprite fromImage(PImage image){
		return new JSprite(image);
	}
	/**
	 * Loads a numbered image sequence such as baseName0.png, baseName1.png and so on, stopping at
	 * the first missing index after index 0. Index 0 may be absent, so a sequence may also start
	 * at 1. Throws through Selvoza.exception when no image is found at all.
	 */
	public static final JSprite fromFiles(String baseName, String extension){
		ArrayList<PImage> images = new ArrayList<>();
		PImage currentImage = null;
		int currentIndex = 0;
		try {
			// loadImage prints to System.err for every missing file, and this search misses on
			// purpose. Output is silenced here and restored in the finally block, even if loading
			// throws.
			disableErrors();
			final int MAX_PRECEDING_ZEROS = 4; 
			while(true){
				// Used to limit zero padding so the padded name is at most MAX_PRECEDING_ZEROS
				// characters wide.
				int currentIndexDigitCount = (""+currentIndex).length();
				int precedingZeroCount = 0;
				// Tries the index with an increasing number of leading zeros
				do{
					String indexNumber = ""+currentIndex;
					for(int i = 0;i<precedingZeroCount;i++){
						indexNumber = "0" +indexNumber;
					}
					String imageName = baseName+indexNumber+"."+extension;
					currentImage = Selvoza.getParent().loadImage(imageName,extension);
					precedingZeroCount++;
				}while(currentImage==null && precedingZeroCount <= MAX_PRECEDING_ZEROS - currentIndexDigitCount );
				currentIndex++;
				// A hit is kept and the search moves on to the next index. A miss at index 0 is
				// allowed; a miss at any later index ends the sequence.
				if(currentImage!=null)images.add(currentImage);
				else if(currentIndex > 1)break;
			}
		} finally {
			enableErrors();
		}
		if(images.size()==0)Selvoza.exception("cannot find any sprite named "+baseName+" in "+extension+" format for sprite sequence");
		return new JSprite(images);
	}
	private static PrintStream defaultErr;
	private static final void disableErrors() {
		defaultErr = System.err;
		// Replaces System.err with a stream that drops every byte. The previous stream is kept in
		// defaultErr so enableErrors can put it back.
		System.setErr(new PrintStream(new OutputStream() { public void write(int b) {} }));
	}
	private static final void enableErrors(){
		// The null check keeps System.err in place if it was never swapped.
		if(defaultErr != null)System.setErr(defaultErr);
	}
	/**
	 * Creates a sprite with a list of images.
	 * @param images A list of images.
	 * @return The new sprite.
	 */
	public static final JSprite fromImages(List<PImage> images) {
		return new JSprite(images);
	}
	/**
	 * Creates a new sprite using a sprite sheet.
	 * @param fileName Sprite sheet path.
	 * @param frameWidth Width of each frame.
	 * @param frameHeight Height of each frame.
	 * @param margin Margin around the frames.
	 * @param spacing Spacing between frames.
	 */
	public JSprite(String fileName, int frameWidth, int frameHeight,int margin,int spacing) {
		this(fileName,frameWidth,frameHeight,margin,spacing,Selvoza.getParent());
	}    
	@Deprecated public JSprite(String fileName, int numberOfFrames) {
		this(fileName,numberOfFrames,1);
	}
	/**
	 * Creates a new sprite using a sprite sheet.
	 * @param fileName Sprite sheet path.
	 * @param frameWidth Width of each frame.
	 * @param frameHeight Height of each frame.
	 */
	public JSprite(String fileName, int frameWidth, int frameHeight) {
		this(fileName,frameWidth,frameHeight,Selvoza.getParent());
	}
	public JSprite(String fileName, int frameWidth, int frameHeight,PApplet parent) {
		this(fileName,frameWidth, frameHeight,0,0,parent);
	}    
	public JSprite(String fileName, int frameWidth, int frameHeight,int margin,int spacing,PApplet parent) {
		setParent(parent);
		init(parent);
		load(fileName,frameWidth, frameHeight,margin,spacing,parent);
		initDimension();
	}
	/** Create a new sprite without image. */
	public JSprite(PApplet parent) {
		sprite = new ArrayList<>();
		setParent(parent);
		init(parent);
		initDimension();
	}
	/** Create a new sprite without image. */
	public JSprite() {
		setParent(Selvoza.getParent());
		init(parent);
		initDimension();
	}
	/** 
	 * Creates a new sprite from a single image file.
	 * @param fileName The path of the image.
	 */
	public JSprite(String fileName) {
		setParent(Selvoza.getParent());
		init(parent);
		load(fileName, 0,0,0,0,parent);
		initDimension();
	}
	private JSprite(List<PImage> seq) {
		setParent(Selvoza.getParent());
		init(parent);
		sprite.addAll(seq);
		initDimension();
	}

	public JSprite(PImage image) {
		this(Arrays.asList(image));
	}

	@Deprecated final public JSprite copySprite() {
		// The copy shares the same frame list object, so adding or cutting frames on one affects
		// both.
		return  (JSprite) new JSprite(getInternalSprite())
				.setRate(this.getRate())
				.set(this.get());
	}
	@Deprecated @Override public JSprite copy() {
		JSprite copy = (JSprite) new JSprite(getInternalSprite())
			.setRate(this.getRate())
			.set(this.get());
		copy.setFlippedHorizontally(isFlippedHorizontally());
		copy.setFlippedVertically(isFlippedVertically());
		copy.setFrequency(getFrequency());
		return copy;
	}
	
	private void init(PApplet parent) {
		sprite = new ArrayList<PImage>();
		initTimers();
		setParent(parent);
		setFrameSkip(1);
		setFrequency(1);
		setLoop(true);
		setBlurAnimation(false);
		animation = false;
		alpha = 255;
		// -1 is opaque white as a Processing colour, so frames are tinted without changing their
		// colours.
		setColor(-1);
	}
	private void initDimension() {
		if(sprite!=null && sprite.size()> 0) {
			// The first frame sets both the current and the original size; an empty sprite keeps
			// 0.
			oWidth = width = sprite.get(0).width;
			oHeight = height = sprite.get(0).height;
		}
	}

	/** A clone runs its own timers, so its animations and fades leave the original's alone. */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		JSprite clone = (JSprite) super.clone();
		clone.initTimers();
		return clone;
	}

	private void initTimers() {
		timer = new JRoomTimer(null); 
		expansionTimer = new JRoomTimer(null);
		rotationTimer = new JRoomTimer(null);
		alphaTimer = new JRoomTimer(null);
		colorTimer =  new JRoomTimer(null);
	}
	void setTimersRoom(JRoom room){
		this.timer.setRoom(room);
		expansionTimer.setRoom(room);
		rotationTimer.setRoom(room);
		alphaTimer.setRoom(room);
		colorTimer.setRoom(room);
	}

	final public JSprite split(int frameWidth, int frameHeight, int margin, int spacing) {
		// Cutting happens only when the sprite holds exactly one frame; otherwise the frames stay
		// as they are.
		if(getFrameCount()==1) {
			cutLoadedImage(sprite, getFrame(0), frameWidth, frameHeight, margin, spacing);
			sprite.remove(0);
			initDimension();
		}
		return this;
	}
	final public JSprite split(int frameWidth, int frameHeight) {
		return split(frameWidth, frameHeight, 0, 0);
	}
	protected void load(String filename, int frameWidth, int frameHeight,int margin, int spacing,PApplet parent) {
		if(filename == null)return;
		if(getParent() == null) {
			Selvoza.exception
			("Impossible to find a sketch,try to write Selvoza.start(this) in your setup method");
			return;
		}
		ArrayList<PImage> result = null;
		String localizedFilename = JLocale.getLocalizedFilename(filename);
		result = getCachedSpriteSheet(localizedFilename,frameWidth,frameHeight,margin,spacing);
		sprite.clear();
		if(result != null){
			sprite.addAll(result);
		}else{
			PImage oSprite = this.getParent().loadImage(localizedFilename);
			cutLoadedImage(sprite,oSprite, frameWidth, frameHeight,margin,spacing);
			// A copy of the list is stored, so later edits to this sprite's frame list do not
			// change what other sprites get from the cache. The key is the SpriteSheetInfo that
			// getCachedSpriteSheet just set.
			spriteSheetCache.put(spriteSheetInfo,new ArrayList<PImage>(sprite));
		}
	}
	private static final void cutLoadedImage(ArrayList<PImage> dest,PImage oSprite,int frameWidth,int frameHeight,int margin,int spacing){
		if (oSprite == null) {
			Selvoza.exception("File error");
			return;
		}
		// A frame size of zero or less means the whole image is one frame, which is how the
		// single-file constructor loads.
		if(frameWidth <= 0) frameWidth = oSprite.width;
		if(frameHeight <= 0) frameHeight = oSprite.height;
		// Only frames that fit whole inside the image are counted. A 100-pixel-wide sheet with
		// 32-pixel frames gives 3 columns; with margin 1 and spacing 2 it gives 2.
		int hFrameCount = (oSprite.width - margin + spacing) / (frameWidth + spacing);
		int vFrameCount = (oSprite.height - margin + spacing) / (frameHeight + spacing);
		for (int j = 0; j < vFrameCount; j++) { //Riga sprite
			for (int i = 0; i < hFrameCount; i++) {//Numero di sprite per riga
				// With spacing added after the first column, frame i starts at
				// i*(frameWidth+spacing)+margin. For frameWidth 32, spacing 2 and margin 1, column
				// 2 starts at x = 69 and column 0 starts at x = 1.
				dest.add(oSprite.get(i*(frameWidth+(i!=0? spacing : 0))+margin, 
						j*(frameHeight+(j!=0?spacing:0))+margin, 
						frameWidth, frameHeight));
			}
		}
	}
	private JVector position = new JVector();
	public JSprite move(float x,float y) {
		position.x = x;
		position.y = y;
		return this;
	}
	public float getX() {
		return position.x;
	}
	public float getY() {
		return position.y;
	}

	@Deprecated boolean reversed=false;
	private boolean isFlippedHorizontally;
	private boolean isFlippedVertically;

	/**
	 * Reverse the sprite animation.
	 * @see #animation(int, int)
	 * @see #animation(int, int, float)
	 */
	final public JSprite reverseAnimation(){
		animation(getFrameCount()-1,0);
		return this;
	}
	/** @return True if the sprite is reversed. */
	@Deprecated final public boolean isReversed(){ return reversed;}
	/**
	 * @return true if is flipped horizontally.
	 */
	final public boolean isFlippedHorizontally() { return isFlippedHorizontally;}
	/**
	 * @return true if is flipped vertically.
	 */
	final public boolean isFlippedVertically() { return isFlippedVertically; }
	/**
	 * Reverses the sprite vertically.
	 * @param flipped 
	 */
	final public void setFlippedVertically(boolean flipped) { isFlippedVertically = flipped; }
	/***
	 * Reverses the sprite horizontally.
	 * @param flipped 
	 * 
	 * */
	final public void setFlippedHorizontally(boolean flipped) { isFlippedHorizontally = flipped; }
	private final void flipManager(PGraphics canvas){
		canvas.scale(isFlippedHorizontally()? -1: 1,isFlippedVertically()? -1: 1);
	}


	/** Stops the animation */
	final public JSprite stopAnimation(){	
		timer.stop();
		animation = false;
		return this;
	}
	/** Continues the animation from the last frame position.*/
	final public JSprite continueAnimation(){
		this.timer.start();
		animation = true;
		return this;
	}
	/** Resumes the animation from the last frame position.*/
	final public JSprite resumeAnimation(){return continueAnimation();}
	/** Starts the animation from the first frame set */
	final public void startAnimation(){
		// Stopping first and then resuming restarts the timer and moves back to frameIn.
		stopAnimation();
		animationOffset = 0;
		resumeAnimation();
	}

	/**
	 * Resets alpha and color fading, scale expansion, rotation, pulse and sets the current frame to the first frame.
	 * @return This sprite.
	 */
	final public JSprite resetAnimations(){
		this.stopAlphaFade();
		this.stopColorFade();
		this.stopExpansion();
		this.stopPulse();
		this.stopRotation();
		this.stopAnimation();
		this.resumeAnimation();
		this.setCurrentFrame(0);
		resetAlpha();
		resetColor();
		resetScale();
		resetRotation();
		return this;
	}

	
	final public JSprite setColor(int newColor){
		currentColor = newColor;
		oTint =  newColor;
		colorTint = newColor;
		return this;
	}
	final public void resetColor(){
		colorTint = oTint;
	}
	final public JSprite noColor(){
		return setColor(-1);
	}
	final public int getColor(){
		return colorTint;
	}
	final public int getOriginalColor(){
		return oTint;
	}
	final public int getCurrentColor(){
		return currentColor;
	}
	private int currentColor  = 0;
	final public JSprite colorFade(int newColor,float seconds){
		// The fade starts from the colour currently shown, not from the base tint.
		colorTint = currentColor;
		this.newColor = newColor;
		colorTimer.restart(seconds);
		return this;
	}
	/**
	 * When the fade timer has completed and switched off, the fade is finalized to the target
	 * colour.
	 */
	private void colorManager() {
		if(isColorFading()){
			currentColor = PApplet.lerpColor(colorTint, newColor, colorTimer.getProgress(),PApplet.RGB);
		}else if(colorTimer.getProgress() == 1){
			this.stopColorFade();
		}	
	}
	final public void stopColorFade(){
		// Stopping mid-fade freezes the colour reached so far. Stopping with no running fade jumps
		// straight to the target.
		if(colorTimer.isOn())currentColor = colorTint = PApplet.lerpColor(colorTint, newColor, colorTimer.getProgress(),PApplet.RGB);
		else currentColor = colorTint = newColor;
		if(colorTimer!=null)colorTimer.reset();
	}
	final public boolean isColorFading(){
		return colorTimer.isOn();
	}


	/**Alpha fading (fade out)*/
	private float newAlpha = 0;
	private float currentAlpha = 255;
	final public JSprite alphaFade(float seconds){
		return alphaFade(0, seconds);
	}
	final public JSprite alphaFade(float newAlpha,float seconds){
		// The alpha fade also starts from the currently shown alpha, so a new fade continues
		// without a jump.
		alpha = currentAlpha;
		this.newAlpha = newAlpha;
		alphaTimer.restart(seconds);
		return this;
	}
	private void alphaManager() {
		if(isAlphaFading())
			currentAlpha = PApplet.lerp(alpha, newAlpha, alphaTimer.getProgress());
		else if(alphaTimer.getProgress() == 1) this.stopAlphaFade();
	}
	final public void stopAlphaFade(){
		// Stopping mid-fade keeps the alpha reached so far; otherwise the target alpha is applied.
		if(isAlphaFading())
			currentAlpha = alpha = PApplet.lerp(alpha, newAlpha, alphaTimer.getProgress());
		else currentAlpha = alpha = newAlpha;
		if(alphaTimer!=null) alphaTimer.reset();
	}
	final public boolean isAlphaFading(){
		return alphaTimer.isOn();
	}

	/**
	 * Sets the alpha transparency of the sprite.
	 * @param alpha Alpha transparency.
	 */
	final public void setAlpha(float alpha){
		this.currentAlpha = alpha;
		this.alpha = alpha;
	}
	final public void resetAlpha(){
		currentAlpha = 255;
		alpha = 255;
	}
	/** @return The alpha transparency of the sprite. */
	final public float getAlpha(){
		return alpha;
	}
	/** @return The current alpha of the sprite. */
	final public float getCurrentAlpha() {
		return currentAlpha;
	}

	/**
	 * Gives a rotation speed.
	 * @param speed Rotation speed in radians. Zero to stop rotation
	 */
	final public JSprite rotation(float speed){
		return rotation(speed,Float.POSITIVE_INFINITY);
	}
	final public JSprite rotation(float speed,float seconds){
		this.rotationSpeed = speed;
		this.rotationTimer.reset();
		rotationTimer.start(seconds);
		return this;
	}
	private void rotationManager() {
		// The angle grows by speed times total frequency on each draw, not per second.
		if(isSpriteRotating()) angle += rotationSpeed * getTotalFrequency();
		else if (rotationTimer.getProgress() == 1) stopRotation();
	}
	final public void stopRotation(){
		if (rotationTimer != null) rotationTimer.reset();
	}
	/**@return true if the sprite is rotating. */
	final public boolean isSpriteRotating() {
		return rotationTimer.isOn();
	}
	final public void resetRotation(){
		angle = 0;
	}

	/** Sprite rotation angle. */
	private float angle;
	public JSprite setAngle(float angle){
		this.angle = angle;
		return this;
	}
	private float expansionScale = 1;
	private float currentScale = 1;
	private float originalScale = 1;

	/**
	 * Does nothing.
	 * @return	This sprite.
	 */
	@Deprecated final public JSprite expansion(float speed){
		return this;
	}
	/**
	 * Expansion scale animation (flat).
	 * @param scale The amount of scale to achieve.
	 * @param seconds The amount of time to achieve the required scale.
	 * @return	This sprite.
	 */
	final public JSprite expansion(float scale,float seconds){
		expansionScale = scale;
		originalScale = currentScale;
		expansionTimer.restart(seconds);
		return this;
	}
	private void expansionManager() {
		if(isExpanding()){ 
			// The scale moves linearly from the scale at the start of the expansion to the target
			// as progress goes from 0 to 1.
			currentScale = PApplet.map(expansionTimer.getProgress(),0,1,originalScale, expansionScale);
		} else if(expansionTimer.getProgress() == 1){
			currentScale = expansionScale;
			stopExpansion();
		}
	}
	final public void stopExpansion(){
		if(expansionTimer!=null) expansionTimer.reset();
		// The reached scale becomes the base for the next pulse, expansion or resetScale.
		originalScale = currentScale;
	}
	final public boolean isExpanding(){
		return expansionTimer.isOn();
	}
	final public void resetScale(){
		currentScale = originalScale;
	}
	/** @return current scale of the sprite*/
	final public float getCurrentScale(){
		return currentScale;
	}

	private float pulseScale = 1;
	private float pulseTime = 0;
	private float totalPulseTime = 0;
	private final static float ONE_SECOND_PULSE_STEP = PApplet.PI/30;
	private boolean pulsing  = false;
	/**
	 * Sets the sprite to expand and contract with sine wave animation.
	 * @param scale The amount of scale gained.
	 * @param time The amount of seconds to return to normal scale.
	 * @return This sprite.
	 */
	final public JSprite pulse(float scale,float time){
		if(time !=0 ) {
			this.pulseScale = scale;
			originalScale = currentScale;
			// The phase step per draw is PI/30 divided by time. With time 1, a full sine cycle
			// takes 60 draws. A time of 0 leaves the pulse unchanged.
			this.pulseTime = ONE_SECOND_PULSE_STEP/time;
			totalPulseTime = 0;
			pulsing = true;
		}
		return this;
	}
	final private void pulseManager(){
		if(isPulsing()){
			totalPulseTime+=pulseTime;
			currentScale = (float) (originalScale + pulseScale*Math.sin(totalPulseTime));
		}
		else if(!isExpanding()) currentScale = originalScale;
	}
	final public void stopPulse(){
		pulsing=false;
	}
	/** @return True is the sprite is currently pulsing. */
	final public boolean isPulsing(){
		return pulsing;
	}

	/**
	 * Sets the sprite to display the frame by frame animation.
	 * @deprecated Replaced by {@link #setBlurAnimation(boolean)}
	 */
	@Deprecated final public JSprite setStandardAnimation(boolean isStandard){
		isBlur = !isStandard;
		return this;
	}
	/**
	 * Set the sprite to perform values-interpolated animations rather than a frame to frame animation.
	 * @param isBlur
	 * @see #setStandardAnimation(boolean)
	 * @return This sprite.
	 */
	final public JSprite setBlurAnimation(boolean isBlur){
		this.isBlur = isBlur;
		return this;
	}
	/** @return True if animation is in blur mode (false by default).*/
	final public boolean isBlurAnimation(){
		return isBlur;
	}
	/**
	 * Sets the sprite frame skip during animation.
	 * @param frameSkip Frameskip.
	 */
	final public void setFrameSkip(int frameSkip){
		// Negative values are ignored; others are clamped between 1 and the last frame index.
		if(frameSkip >= 0) this.frameSkip = (int)checkRange(frameSkip,1,getFrameCount()-1);
	}
	/** @return Animation frame step. */
	final public int getFrameSkip(){
		return frameSkip;
	}
	/**
	 * Sets whether the sprite animation loops.
	 * @return This sprite.
	 */
	final public JSprite setLoop(boolean loop){
		this.loop = loop;
		return this;
	}
	final public JSprite loop(){
		setLoop(true);
		return this;
	}
	final public JSprite noLoop(){
		return setLoop(false);
	}
	/** @return True if the sprite animation is looping. */
	final public boolean isLooping(){
		return loop;
	}
	/** @return True if sprite animation is finished.*/
	final public boolean isAnimationEnded(){
		return !timer.isOn() && seconds > 0 || isLastFrame()&& !isLooping() && animationOffset == 0;
	}
	private final boolean isLastFrame() {
		if((int)currentFrame ==frameEnd)return true;
		else return false;
	}

	public final void setFrequency(float frequency) {
		if(frequency>=0)this.frequency = frequency;
		else Selvoza.warning("Frequency cannot be setted below 0");
	}
	public final float getFrequency() {
		return frequency;
	}
	final float getTotalFrequency() {
		return frequency * getRoomFrequency();
	}

	float roomFrequency = 1;

	private float animationOffset;
	private float offsetStep;
	final void setRoomFrequency(float roomFrequency){
		this.roomFrequency = roomFrequency;
	}
	final float getRoomFrequency() {
		return roomFrequency;
	}
	final public JSprite setFrameRate(float f){
		rate = PApplet.abs(f);
		return this;
	}
	/** Sets the sprite animation frame rate.*/
	@Deprecated final public JSprite setRate(float rate){
		return setFrameRate(rate);
	}
	public final float getFrameRate(){
		return rate;
	}
	/** @return frame rate.*/
	@Deprecated final public float getRate(){
		return getFrameRate();
	}

	/**Sets the animation position relative to the first animation frame.
	 * The given index is counted from frameIn, which is zero.*/
	@Deprecated final public void setFrame(int i){
		i-=frameIn;
		i = (int)checkRange(i,0,frameEnd - frameIn);
		animationOffset = i;
	}
	final public void setRelativeFrame(int i){
		i-=frameIn;
		i = (int)checkRange(i,0,frameEnd - frameIn);
		animationOffset = i;
	}
	final public void setCurrentFrame(int i){
		i = (int) checkRange(i, 0,getFrameCount()-1);
		currentFrame = animationOffset = i;
	} 

	/** @return True if something is changing in the sprite, ex a resize, alpha, frame etc.) */
	@Deprecated final public boolean isBusy(){
		return animation
				|| isExpanding() 
				|| isSpriteRotating() 
				|| isAlphaFading()
				|| isColorFading();
	}
	public final boolean isPlaying(){
		return animation;
	}
	@Deprecated	public final boolean isStandard() { return !isBlur;}
	/** @return Always 0. */
	@Deprecated final public int getTotalWidth() {
		return 0;
	}
	/** @return Always 0. */
	@Deprecated final public int getTotalHeight() {
		return 0;
	}
	/**
	 * @deprecated Use {@link #getFrameCount()}
	 */
	@Deprecated final public int getNumberOfFrames(){
		return getFrameCount();
	}
	public final int getFrameCount() {
		return sprite.size();
	}
	public final int getCurrentFrameIndex() {
		return (int)currentFrame;
	}
	public final PImage getCurrentFrame() {
		return getFrame(getCurrentFrameIndex());
	}
	public final int getFirstAnimationFrameIndex() {
		return frameIn;
	}
	public final int getLastAnimationFrameIndex() {
		return frameEnd;
	}
	/**Equivalent to getWidth*/
	float getSpriteWidth(){ return getWidth(); }
	/**Equivalent to getHeight*/
	float getSpriteHeight(){ return getHeight(); }
	/**
	 * Sets the intrisic sprite size.
	 * @param width New width.
	 * @param height New height.
	 */
	public JSprite setSize(float width, float height){
		setWidth(width);
		setHeight(height);
		return this;
	}

	public void setSize(float newDimension) {
		setWidth(newDimension);
		setHeight(newDimension);
	}

	public void setWidth(float newDim) {
		// Width is never set below 2 pixels, and the new value also becomes the original width.
		if(newDim<=2) width = 2;
		else width = newDim;
		oWidth = width;
	}

	public void setHeight(float newDim) {
		if(newDim<=2) height = 2;
		else height = newDim;
		oHeight = height;
	}

	/** @return The current sprite width.*/
	public final float getWidth() {
		return width;
	}
	/** @return The current sprite height. */
	public final float getHeight() {
		return height;
	}
	/** Scale the sprite.
	 * @param scale The amount to scale.
	 */
	public JSprite scale(float scale){
		setSize(getWidth()*scale, getHeight()*scale);
		return this;
	}
	private boolean isValid(){
		calculateAnimationSign();
		int frameCount  = getFrameCount();
		// Keeps both animation bounds inside the frame list before parseSequence indexes into it.
		frameIn = (int)checkRange(frameIn, 0, frameCount-1);
		frameEnd =  (int)checkRange(frameEnd,0, frameCount-1);
		return frameCount>=0;
	}
	/**
	 * Clamps value into the range between init and end, whichever is smaller. checkRange(5,3,0)
	 * gives 3. For an empty sprite, checkRange(1,1,-1) gives 1, which is why init still sets
	 * frameSkip to 1.
	 */
	private float checkRange(float value,float init,float end){
		return PApplet.max(PApplet.min(init, end),PApplet.min(value,PApplet.max(init, end)));
	}
	private void calculateAnimationSign(){
		// A negative sign means the animation runs backwards from frameIn down to frameEnd.
		animationSign = frameIn > frameEnd? -1: 1;
	}

	/*Internal sprite animations manager*/
	void internalAnimationsManager(PGraphics canvas){
		expansionManager();
		pulseManager();
		rotationManager();
		alphaManager();
		colorManager();
		animationEffects(canvas);
	}
	/**
	 * With a room, the room timers are expected to apply the room frequency, so only the sprite
	 * frequency is set. Without a room, the product of both is used.
	 */
	private void timerFrequencyManager(){
		if(timer.getRoom()!=null){
			timer.setFrequency(getFrequency());
			expansionTimer.setFrequency(getFrequency());
			alphaTimer.setFrequency(getFrequency());
			rotationTimer.setFrequency(getFrequency());
			colorTimer.setFrequency(getFrequency());
		}else{
			timer.setFrequency(getTotalFrequency());
			expansionTimer.setFrequency(getTotalFrequency());
			alphaTimer.setFrequency(getTotalFrequency());
			rotationTimer.setFrequency(getTotalFrequency());
			colorTimer.setFrequency(getTotalFrequency());
		}
	}

	@Deprecated
	final public void drawSprite() {}
	public void display(PGraphics g) {
		// The rotation turns about the sprite's position, and push/pop keep it off later drawing.
		g.pushMatrix();
		g.translate(position.x,position.y);
		internalAnimationsManager(g);
		g.translate(-position.x,-position.y);
		internalDrawSprite(g);
		g.popMatrix();
	}
	final void internalDrawSprite(PGraphics canvas) {
		parseAnimation();
		canvas.imageMode(PApplet.CENTER);
		spriteFrame(canvas);
	}
	private final void parseAnimation(){
		handleAnimation();
		timerFrequencyManager();
		// A timed animation (seconds > 0) stops once its timer completes, whatever frame it has
		// reached.
		if(seconds>0 && timer.getProgress()==1) 
			stopAnimation();
		animationStep();
	}
	@Deprecated final public void drawSprite(int frame) {
		animation(frame);
		drawSprite();
	}
	final public void display(int frame,PGraphics canvas){
		  animation(frame);
		  display(canvas);
	}
	final public void drawFrame(int frame) {}

	/** Restart the sprite animation. */
	public final void restartAnimation(){
		stopAnimation();
		animationOffset = 0;
		currentFrame = frameIn;
		this.timer.restart(seconds);		
		resumeAnimation();
	}
	/**
	 * Composite animations are skipped here; only their sub-animations are applied.
	 */
	private void setFromAnimation(Animation animation){
		if(animation == null) return;
		if(animation.subAnimations!=null) return;
		seconds = animation.seconds;
		// A positive duration forces looping, so frames keep cycling until the timer ends the
		// animation.
		if(seconds>0) setLoop(true);
		else setLoop(animation.loop);
		setFrameRate(animation.frameRate);
		if(seconds>0 && !this.timer.isOn())this.timer.restart(seconds);
		// When the bounds already match, they are stored in ascending order. Otherwise the given
		// order is kept, and a descending order plays in reverse.
		if(frameIn == animation.beginFrame && frameEnd == animation.endFrame){
			if(animation.beginFrame<=animation.endFrame){
				frameIn = animation.beginFrame;
				frameEnd = animation.endFrame;
			}else{
				frameIn = animation.endFrame;
				frameEnd =  animation.beginFrame;		
			}
		}else{
			frameIn = animation.beginFrame;
			frameEnd = animation.endFrame;	
		}
		restartAnimation();
	}
	/**
	 * A new Animation is built only when a parameter differs from the current one or the current
	 * one has ended. Calling this on every draw therefore does not restart the sequence.
	 */
	final public JSprite animation(int frameIn,int frameEnd,float seconds) {
		if(currentAnimation ==  null 
			|| !(currentAnimation.beginFrame == frameIn 
			&& currentAnimation.endFrame == frameEnd 
			&& currentAnimation.seconds== seconds 
			&& currentAnimation.loop == isLooping() 
			&& currentAnimation.frameRate == getFrameRate() 
			&& currentAnimation!=null) 
			|| isAnimationEnded()){
			setCurrentAnimation(new Animation("$0",frameIn,frameEnd,getFrameRate(),isLooping(),seconds));
		}
		return this;
	}
	final public JSprite animation(int frameIn, int frameEnd) {
		return animation(frameIn, frameEnd, 0);
	}
	final public JSprite animation(int frame) {
		return animation(frame,frame);
	}
	final public JSprite animation() {
		return animation(0,getFrameCount()-1);
	}
	private final JSprite animationStep() {
		prevFrame = currentFrame;
		if (!isValid())return this;
		if(isPlaying())parseSequence();
		return this;
	}

	private final void animationEffects(PGraphics canvas){
		//Sprite rotation.
		canvas.rotate(angle);
		//Sprite alpha.
		canvas.tint(isColorFading()? currentColor : colorTint, isAlphaFading() ? currentAlpha : alpha);
	}
	@Deprecated @Override public void aboveGraphics() {}
	@Deprecated @Override public void graphics() {}
	/**
	 * The translate, scale and flip are applied inside pushMatrix/popMatrix, so they do not carry
	 * over to later drawing on the canvas.
	 */
	private final void spriteFrame(PGraphics canvas) {
		if (sprite != null && sprite.size() != 0) {
			canvas.pushMatrix();
			//Move sprite
			canvas.translate(position.x,position.y);
			//Sprite scale manager. 
			canvas.scale(currentScale);
			//Sprite flip manager.
			this.flipManager(canvas);
			//Check standard animation
			if (isBlurAnimation()&& frameIn != frameEnd) blurAnimation(canvas);
			else standardAnimation(canvas);
			canvas.popMatrix();
		}
	}
	private final void standardAnimation(PGraphics canvas) {
		canvas.image(sprite.get((int)currentFrame),0,0,getSpriteWidth(),getSpriteHeight());
	}
	/**
	 * Draw order depends on direction, so the layer being faded is always on top of the other.
	 */
	private void blurAnimation(PGraphics canvas) { 			
		if(animationSign==1){
			canvas.image(sprite.get((int)currentFrame),0,0,getSpriteWidth(),getSpriteHeight());
			// The previous frame is drawn with an alpha of 160 times the unreached part of the
			// current step. At offset 2.25 that is 160 * 0.75 = 120, so it fades out as the step
			// completes.
			canvas.tint(colorTint,160*(((int)(frameIn+animationOffset + 1))- (frameIn+animationOffset)));
			canvas.image(sprite.get((int)prevFrame),0,0,getSpriteWidth(),getSpriteHeight());
		}else{
			canvas.image(sprite.get((int)prevFrame),0,0,getSpriteWidth(),getSpriteHeight());
			canvas.tint(colorTint,160*(((int)(frameIn+animationOffset + 1))- (frameIn+animationOffset)));
			canvas.image(sprite.get((int)currentFrame),0,0,getSpriteWidth(),getSpriteHeight());
		}
	}
	/**
	 * When running backwards, positive positions round up, so 2.3 gives frame 3. The frame then
	 * changes when the position crosses each integer from above.
	 */
	private int intPart(float value){
		if(animationSign==1)return (int)value;
		else return value>0?(int)value+1: (int)value;
	}
	/**
	 * Advances the animation by a fraction of a frame per draw.
	 */
	private void parseSequence() {
		// The fraction is frequency * frameSkip * (frame rate / sketch or room frame rate). At
		// rate 4 and 60 fps with frequency 1 and skip 1, that is 1/15, so the frame changes every
		// 15 draws.
		offsetStep = 
			getTotalFrequency()
			* frameSkip 
			* (getFrameRate()/(getRoom() == null ? getParent().frameRate: getRoom().getFrameRate()));
		animationOffset+= offsetStep * animationSign;
		// Multiplying by the sign lets one comparison handle both forward and reverse ranges.
		if(animationSign*intPart(frameIn+animationOffset)<=frameEnd*animationSign){
			// Only indices that are multiples of frameSkip are shown. Other positions keep the
			// previous frame.
			currentFrame = intPart(frameIn+animationOffset)%frameSkip == 0 
							? intPart(frameIn+animationOffset) 
							: currentFrame;
			// prevFrame is what blur mode fades in. At the first frame it wraps to frameEnd.
			if((int)currentFrame!=frameIn)prevFrame = currentFrame-animationSign;
			else prevFrame = frameEnd;
		}
		else if(isLooping()){
			animationOffset = 0;
			currentFrame = frameIn;
		} else{
			animationOffset = 0;
			currentFrame = frameEnd;
			this.stopAnimation();
		}
	}
	/**
	 * Adds the frames of a sprite to the current sprite.
	 * @param sp The sprite to add.
	 * @return This sprite.
	 */
	final public JSprite addSprite(JSprite sp){
		for(PImage img : sp.sprite)
			sprite.add(img);
		return this;
	}
	/**
	 * @param image The {@link PImage} to add.
	 * @return This {@link JSprite} with the frame added
	 */
	final public JSprite add(PImage image){
		sprite.add(image);
		return this;
	}
	final public JSprite add(JSprite sp){
		for(PImage img : sp.sprite)	sprite.add(img);
		return this;
	}
	final public JSprite add(JSprite ...sprites){
		for(JSprite s: sprites)add(s);
		return this;
	}
	/**
	 * Cuts a frame of the sprite.
	 * @param pos Position in which operate
	 * @return This sprite.
	 */
	final public JSprite cut(int pos) {
		// An out-of-range position removes the nearest end frame instead.
		pos = (int)checkRange(pos,0,getFrameCount()-1);
		sprite.remove(pos);
		return this;
	}
	/**
	 * Cuts the frames of the sprite between two indexes.
	 * @param init The index from which to start the cut.
	 * @param end The index to end the cut.
	 * @return This sprite.
	 */
	final public JSprite cut(int init, int end) {
		int frameCount = getFrameCount();
		init = (int)checkRange(init,0,frameCount);
		end = (int)checkRange(end,0,frameCount);	
		int sign = end>init? 1 : -1;
		// Removes the frames between the two indices, end excluded, always at the lower index as
		// the list shrinks. cut(5,2) removes frames 2, 3 and 4.
		for (int i = init; i*sign < end*sign; i += sign) 
			sprite.remove(PApplet.min(init, end));
		return this;
	}
	/**
	 * Inserts a sprite to the current sprite.
	 * @param sp The sprite to insert.
	 * @param pos Position in which operate.
	 * @return This sprite.
	 */
	final public JSprite insert(JSprite sp,int pos){
		// The position is clamped to the last index, so inserted frames go before the current last
		// frame.
		pos = (int)checkRange(pos,0,getFrameCount()-1);
		for(PImage img : sp.sprite)
			sprite.add(pos++,img);
		return this;
	}
	final public JSprite replace(JSprite sp,int pos){
		cut(pos);
		return insert(sp,pos);
	}
	final public JSprite replace(JSprite sp,int init,int end){
		cut(init,end);
		return insert(sp,init);
	}
	final public JSprite subsprite(int init,int end){
		ArrayList<PImage> newSeq = new ArrayList<>();
		for(int i = init;i < end;i++) newSeq.add(sprite.get(i));
		return new JSprite(newSeq);
	}

	final ArrayList<PImage> getInternalSprite() {
		return sprite;
	}
	/**
	 * Return a frame of the sprite.
	 * 
	 * @param index The index of the frame.
	 * @return The frame, or null if the index is out of range.
	 */
	final public PImage getFrame(int index) {
		if (index >= 0 && index < getFrameCount()) return sprite.get(index);
		return null;
	}
	final public void setFrame(int index,PImage src){
		if (index < sprite.size() && index>=0) sprite.set(index, src);
	} 
	/**@return the sprite frames as a list of {@link PImage}.*/
	final public ArrayList<PImage> getFrames(){
		// The clone is shallow: a new list holding the same PImage objects.
		if(sprite!=null) return (ArrayList<PImage>)sprite.clone();
		else return new ArrayList<PImage>();
	}
	private final PImage resizeImage(PImage img, int width) {
		if(img==null){
			return null;
		}
		int ih = img.height;
		int iw = img.width;
		// Height keeps the aspect ratio using integer division. A 100x50 frame resized to width 40
		// becomes 40x20.
		int height = ih*width/iw;
		PGraphics graf =  getParent().createGraphics(width,height,JAVA2D);
		graf.beginDraw();
		graf.image(img,0,0,graf.width,graf.height);
		graf.endDraw();
		img = graf.get();
		graf = null;
		return img;
	}
	/**
	 * Resizes every frame to its width divided by the given value, keeping the aspect ratio.
	 * Use as alternative to {@link #scale(float)} when you want 
	 * to keep constant the specific size of an object.
	 * @param scale	The value by which the frame width is divided.
	 */
	public final void scaleResolution(float scale) {
		for (int i = 0; i < sprite.size(); i++) {
			PImage frame = sprite.get(i);
			// Each frame's new width is its width divided by scale, so 2 halves the resolution.
			sprite.set(i, resizeImage(frame, (int)(frame.width/scale)));
		}
	}
	/**
	 * Does nothing.
	 * @param name The name of the file.
	 * @param extension The file format.
	 */
	@Deprecated final public static void createSpriteFile(String name, String extension){}
	
	/**
	 * Does nothing.
	 * @param name The name of the file.
	 * @param extension The file format.
	 * @param numberOfFrame The number of frames.
	 */
	@Deprecated final public static void createSpriteFile(String name, String extension,int numberOfFrame){}
	/**
	 * Creates a single sprite image based on an array of {@link PImage}.
	 * @param seq The array of images.
	 */
	final public static PGraphics generateSpriteImage(PImage[] seq){
		int count = 0;
		// Frames are laid out in the smallest square grid that holds them, so 5 frames need a 3x3
		// grid. Every cell uses the first frame's size, and an empty array throws.
		int edge = (int) Math.ceil(Math.sqrt(seq.length));
		int hFrames =edge;
		int vFrames =edge;
		PGraphics finalImage =
		Selvoza.getParent().createGraphics(hFrames*seq[0].width,vFrames*seq[0].height,JAVA2D);
		finalImage.beginDraw();
		for(int y = 0; y < vFrames; y++)
			for(int x = 0; x < hFrames && count< seq.length; x++,count++)
				finalImage.image(seq[count],x*seq[0].width, y*seq[0].height);
		finalImage.endDraw();
		return finalImage;
	}

	/**
	 * @deprecated Use {@link #getFrame(int)} instead
	 */
	@Deprecated final public PImage getImage(int frame) {
		if (frame >= 0 && frame < getFrameCount()) return sprite.get(frame);
		return null;
	}
	/**
	 * @deprecated Use {@link #getFrames()} instead
	 */
	@Deprecated final public ArrayList<PImage> getImages(){
		if(sprite!=null) return (ArrayList<PImage>)sprite.clone();
		else return new ArrayList<PImage>();
	}
	/**
	 * Saves the sprite to an image.
	 * @param file The filename.
	 */
	final public void save(String file) {
		generateSpriteImage(sprite.toArray(new PImage[]{})).save(file);
	}


	final void setParent(PApplet parent) {
		// A null parent is ignored, so the previous parent stays.
		if(parent!=null)this.parent = parent;
	}

	private PApplet getParent(){ return parent;}
	private PApplet parent;
	JRoom getRoom(){return null;}
	/*************  ANIMATION SETUP ********************/
	private JRoomTimer timer,expansionTimer,alphaTimer,rotationTimer,colorTimer;
	
	private class Animation {
		private String name;
		private List<String> subAnimations = null;
		private int currentSubAnimationIndex = 0;
		private boolean loop;
		private int beginFrame;
		private int endFrame;
		private float seconds,frameRate;
		private boolean setted;
		Animation(String name,int beginFrame,int endFrame,float frameRate,boolean loop,float seconds){
			this.name = name;
			this.beginFrame = beginFrame;
			this.endFrame = endFrame;
			this.frameRate = frameRate;
			this.loop = loop;
			this.seconds = seconds;
		}
		/**
		 * This constructor registers itself in the owner's map, so composite animations are known
		 * as soon as they are built.
		 */
		Animation(String name,String ...subAnimations){
			this.name = name;
			this.subAnimations = Arrays.asList(subAnimations);
			JSprite.this.animations.put(this.name, this);
		}
		/**
		 * setted keeps setup from restarting the animation on every draw; end clears it so the
		 * next setup applies again.
		 */
		void setup(){
			if(!setted){
				if(subAnimations!=null){
					setFromAnimation(getAnimation(subAnimations.get(0)));
				}else setFromAnimation(this);
				setted  = true;
			}
		}
		void end(){
			setted = false;
		}
		/**
		 * When the current sub-animation ends, this moves to the next one. After the last one it
		 * wraps to the first only if looping; otherwise it stays on the last.
		 */
		void handle(){
			if(isAnimationEnded() && subAnimations!=null){
				getAnimation(subAnimations.get(currentSubAnimationIndex)).end();
				if(currentSubAnimationIndex<subAnimations.size()-1){
					currentSubAnimationIndex++;
					getAnimation(subAnimations.get(currentSubAnimationIndex)).setup();
				}else if(isLooping()){
					currentSubAnimationIndex = 0;
					getAnimation(subAnimations.get(currentSubAnimationIndex)).setup();
				}
			}
		}	 
	}

	/** Create a sprite animation.
	 * @param name	The name given to the animation.
	 * @param beginFrame	 First frame of the animation.
	 * @param endFrame	End frame of the animation.
	 * @param frameRate	Animation frame rate.
	 * @param loop	The animation loop state.
	 * @param seconds The number of seconds to achieve the animation.
	 * @return This sprite.
	 */
	final public JSprite createAnimation(String name,int beginFrame,int endFrame, float frameRate, boolean loop, float seconds){
		Animation anim = new Animation(name,beginFrame ,endFrame,frameRate,loop,seconds);
		animations.put(name,anim);
		return this;
	}
	final public JSprite createAnimation(String name,int beginFrame,int endFrame, float frameRate,float seconds ){
		return createAnimation(name, beginFrame, endFrame, frameRate, loop, seconds);
	}
	final public JSprite createAnimation(String name,int beginFrame,int endFrame, float frameRate,boolean loop){
		return createAnimation(name, beginFrame, endFrame, frameRate, loop, 0);
	}
	final public JSprite createAnimation(String name,int beginFrame,int endFrame, float frameRate){
		return createAnimation(name, beginFrame, endFrame, frameRate, false, 0);
	}
	final public JSprite createAnimation(String name,String...subAnimations){
		Animation anim = new Animation(name,subAnimations);
		animations.put(name,anim);
		return this;
	}
	final public void removeAnimation(String animationName){
		animations.remove(animationName);
	}
	final public String getCurrentAnimation(){
		if(currentAnimation !=null)return currentAnimation.name;
		else return "$null";
	}
	final public boolean isCurrentAnimation(String animationName){
		return getCurrentAnimation().equals(animationName);
	}
	final public JSprite animation(String animationName){
		Animation anim = getAnimation(animationName);
		if(anim != null)setCurrentAnimation(anim);
		return this;
	}
	private final void setCurrentAnimation(Animation animation){
		// Setting the same instance again restarts it only once it has ended, as animation(int, int)
		// does.
		boolean toSetup = currentAnimation != animation || isAnimationEnded();
		if(currentAnimation != null && toSetup) currentAnimation.end();
		currentAnimation = animation;
		if(animation != null && toSetup){
			currentAnimation.setup();
			currentAnimation.handle();
		}
	}
	private final Animation getAnimation(String name){
		Animation anim = animations.get(name);
		// A missing name is reported through Selvoza.exception, and any null returned is ignored
		// by animation(String).
		if(anim == null) Selvoza.exception("the animation '"+name+"' is not declared");
		return anim;
	}

	private HashMap<String,Animation> animations = new HashMap<>();
	private Animation currentAnimation;	
	private SpriteSheetInfo spriteSheetInfo;
	private void handleAnimation(){
		if(currentAnimation !=null){
			currentAnimation.setup();
			currentAnimation.handle();
		}
	}
	
	/*--------------------------- SPRITE SHEET CACHE ------------------------*/
	private static final Map<SpriteSheetInfo, SpriteSheetInfo> spriteSheetInfoCache = new WeakHashMap<>();
	/**
	 * Weak keys let an entry go once no sprite refers to its SpriteSheetInfo.
	 */
	private static final Map<SpriteSheetInfo, ArrayList<PImage>> spriteSheetCache = new WeakHashMap<>();
	//Static sprite sheet cache
	private final ArrayList<PImage> getCachedSpriteSheet(String filePath ,int frameWidth, int frameHeight,int margin,int spacing){
		updateSpriteSheetInfo(filePath,frameWidth,frameHeight,margin,spacing);
		return spriteSheetCache.get(spriteSheetInfo);
	}

	/**
	 * Equal descriptions are shared through spriteSheetInfoCache, so sprites loading the same
	 * sheet use one key object for spriteSheetCache.
	 */
	private final void updateSpriteSheetInfo(String filePath, int frameWidth, int frameHeight, int margin, int spacing) {
		SpriteSheetInfo newInfo = new SpriteSheetInfo(filePath, frameWidth, frameHeight, margin, spacing);
		spriteSheetInfo =  spriteSheetInfoCache.get(newInfo);
		if (spriteSheetInfo == null) {
			spriteSheetInfoCache.put(newInfo, newInfo);
			spriteSheetInfo = newInfo;
		}
	}
	private final static class SpriteSheetInfo{
		public final String filePath;
		public final int frameWidth;
		public final int frameHeight;
		public final int margin;
		public final int spacing;

		public SpriteSheetInfo(String filePath, int frameWidth, int frameHeight,int margin,int spacing) {
			this.filePath = filePath;
			this.frameWidth = frameWidth;
			this.frameHeight = frameHeight;
			this.margin =  margin;
			this.spacing =  spacing;
		}

		/**
		 * hashCode and equals use the path, frame size, margin and spacing, so the same sheet cut
		 * another way is cached apart.
		 */
		@Override public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((filePath == null) ? 0 : filePath.hashCode());
			result = prime * result + frameWidth;
			result = prime * result + frameHeight;
			result = prime * result + margin;
			result = prime * result + spacing;
			return result;
		}

		@Override public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SpriteSheetInfo other = (SpriteSheetInfo) obj;
			if (filePath == null) {
				if (other.filePath != null)
					return false;
			} else if (!filePath.equals(other.filePath))
				return false;
			if (frameWidth != other.frameWidth)
				return false;
			if (frameHeight != other.frameHeight)
				return false;
			if (margin != other.margin || spacing != other.spacing)
				return false;
			return true;
		}
	}
}

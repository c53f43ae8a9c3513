package selvoza.gui;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.core.input.Input;
import selvoza.core.input.Inputs;
import selvoza.gamepad.XBoxInputs;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Use this to create a "Inspired by" or "Made with Processing" or any other
 * text for make a presentation previous to the start of the game.
 */

public class JPresentation extends JRoom {

	/**
	 * These fractions of imageDuration set the fade times. With the default 2.5 s, fade-in takes
	 * 0.625 s and the fade-out wait 0.875 s.
	 */
	private static final float FADE_IN_FACTOR = .25f;
	private static final float FADE_OUT_FACTOR = .35f;
	private float imageDuration = 2.5f;
	private int currentImageIndex = 0;
	private int previousImageIndex = -1;
	private ArrayList<Slide> imgObjs = new ArrayList<>();
	private float imageWidth = 0, imageHeight = 0;
	private JRoom nextRoom = null;
	private boolean skippable = false;

	private static Input SKIP_INPUT = Input.or(Inputs.MOUSE_ANY, Inputs.KEY_SPACE, Inputs.KEY_RETURN, XBoxInputs.A,
			XBoxInputs.B, XBoxInputs.START);

	public JPresentation(float width, float height) {
		this(width, height, Selvoza.getParent());
	}

	public JPresentation(PApplet parent) {
		this(Selvoza.getParent().width, Selvoza.getParent().height, Selvoza.getParent());
	}

	public JPresentation(float width, float height, PApplet parent) {
		super(width, height, parent);
		setPhysics(false);
		setSkipControl();
	}

	public JPresentation() {
		this(Selvoza.getParent());
	}

	private final void setSkipControl() {
		// A skip only moves the index forward. The transition itself happens in the next
		// handleSlides() call.
		addControl(SKIP_INPUT, () -> {
			if (skippable) {
				nextImage();
			}
		});
	}

	public final JPresentation setSkippable(boolean value) {
		this.skippable = value;
		return this;
	}

	public final boolean isSkippable() {
		return this.skippable;
	}

	/**
	 * Only the index is reset. previousImageIndex stays as it was, so restarting on slide 0 while
	 * slide 0 is showing changes nothing.
	 */
	public final JPresentation restart() {
		this.currentImageIndex = 0;
		return this;
	}

	public final JPresentation nextImage() {
		this.currentImageIndex += 1;
		return this;
	}

	private final boolean isEnded() {
		return currentImageIndex >= imgObjs.size();
	}

	/**
	 * Set the transition room for this presentation.
	 * 
	 * @param nextRoom
	 * @return
	 */

	public final JPresentation setNextRoom(JRoom nextRoom) {
		this.nextRoom = nextRoom;
		return this;
	}

	/**
	 * Set each image width and height.
	 * 
	 * @param imageWidth
	 * @param imageHeight
	 * @return
	 */

	public final JPresentation setImageSize(float imageWidth, float imageHeight) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		return this;
	}

	/**
	 * Set each image size.
	 * 
	 * @param size
	 * @return
	 */

	public final JPresentation setImageSize(float size) {
		return setImageSize(size, size);
	}

	/**
	 * Each image will have its original size.
	 * 
	 * @return
	 */

	public final JPresentation resetImageSize() {
		// A size of 0 makes handleSlides() fall back to the sprite's own size.
		return setImageSize(0, 0);
	}

	/**
	 * Set the number of seconds that an image will be displayed.
	 * 
	 * @param imageDuration
	 * @return
	 */

	public final JPresentation setImageDuration(float imageDuration) {
		this.imageDuration = imageDuration;
		return this;
	}

	/**
	 * Add a new image by its path.
	 * 
	 * @param imagePath
	 * @return
	 */

	public final JPresentation addImage(String imagePath) {
		return addImage(getParent().loadImage(imagePath));
	}

	/**
	 * Add a new image using a PImage object.
	 * 
	 * @param image
	 * @return
	 */

	public final JPresentation addImage(PImage image) {
		Slide slide = new Slide(image);
		imgObjs.add(slide);
		// Each slide is added to the room straight away and stays hidden until its turn.
		slide.addTo(this);
		return this;
	}

	private final void handleSlides() {

		// Index changes are picked up here once per step, so a skip and a timed advance share one
		// transition path.
		boolean changed = currentImageIndex != previousImageIndex;

		if (changed) {

			float fadeInTime = imageDuration * FADE_IN_FACTOR;
			float fadeOutTime = imageDuration * FADE_OUT_FACTOR;
			Slide previousSlide = null, currentSlide = null;

			// Get Slides

			if (previousImageIndex >= 0 && previousImageIndex < imgObjs.size()) {
				previousSlide = imgObjs.get(previousImageIndex);
			}

			if (currentImageIndex >= 0 && currentImageIndex < imgObjs.size()) {
				currentSlide = imgObjs.get(currentImageIndex);
			}

			// Set slide size and fade out
			if (previousSlide != null) {
				// The previous slide is given fadeInTime, not fadeOutTime, for its fade. Its
				// visibility is turned off later, after the fade-out wait.
				previousSlide.alphaFade(fadeInTime);

				if (imageWidth > 0 && imageHeight > 0) {
					previousSlide.setSize(imageWidth, imageHeight);
				} else {
					previousSlide.setSizeFromSprite();
				}

			}
			if (currentSlide != null) {

				// Set current size
				if (imageWidth > 0 && imageHeight > 0) {
					currentSlide.setSize(imageWidth, imageHeight);
				} else {
					currentSlide.setSizeFromSprite();
				}
			}
			Slide pSlide = previousSlide;
			Slide cSlide = currentSlide;

			// Fade out and fade in current slide
			if (pSlide == null)
				fadeOutTime = 0;

			runLater(fadeOutTime, () -> {
				if (pSlide != null) {
					pSlide.setVisible(false);
				}

				if (cSlide != null) {
					cSlide.setVisible(true);
					cSlide.setAlpha(0f);
					cSlide.alphaFade(255f, fadeInTime);
				}

				// Move to next room
				if (isEnded()) {
					Selvoza.changeRoom(nextRoom);
				}

			});

			// Update next slide after time, unless a skip has already moved on from this one
			int shownIndex = currentImageIndex;
			runLater(imageDuration, () -> {
				if (currentImageIndex == shownIndex)
					this.nextImage();
			});
			previousImageIndex = currentImageIndex;
		}

	}

	@Override
	public void stepScript() {
		super.stepScript();
		handleSlides();
	}

	private final class Slide extends JObj {

		/**
		 * Slides start hidden and have no physics. The room makes each one visible when its turn
		 * comes.
		 */
		public Slide(PImage image) {
			setVisible(false);
			setPhysics(false);
			setSprite(image);
		}

		@Override
		public final void stepScript() {
			// The slide is centered again on every step, so any size change stays centered.
			center();
		}
	}
}

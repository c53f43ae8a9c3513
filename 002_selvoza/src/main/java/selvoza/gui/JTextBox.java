package selvoza.gui;

import selvoza.core.behavior.JObjBehavior;
import selvoza.core.graphics.JObj;
import selvoza.core.input.ControllerEvent;
import selvoza.core.input.Input;
import selvoza.core.input.Inputs;
import selvoza.core.input.JController;
import selvoza.gamepad.StickInputs;
import selvoza.gamepad.XBoxInputs;

import java.util.function.Consumer;

import processing.core.PApplet;

/**
 * Use this class to show texts with style. Use the animationSpeed property to
 * change the velocity of a new Text and use the next and confirm Input to
 * change affect with the JTextBox. When a new message will be shown, it will be
 * automatically added to the JTextBox messages. When the last message is
 * displayed, the JTextBox is automatically hidden, except if you change the
 * autoHide property.
 */

public class JTextBox extends JObj {

	/**
	 * Speed is in characters per step. SPEED_MEDIUM shows one character every 2 steps.
	 */
	private static final float SPEED_SLOW = .25f;
	private static final float SPEED_MEDIUM = .5f;
	private static final float SPEED_FAST = 1f;
	private static final int MARGIN = 10;
	private static final float DEFAULT_PARENT_WIDTH_SCALE = .8f;
	private static final float DEFAULT_PARENT_HEIGHT_SCALE = .2f;
	private static final float CURSOR_BLINK_SPEED = .02f;

	/**
	 * Use this to allow entering a text.
	 */

	private boolean editable = false;

	/**
	 * Index of the current message shown.
	 */

	private int textIndex = 0;

	/**
	 * Size is set in respect to room size.
	 */

	private boolean autoSize = true;

	/**
	 * Position is set in respect to room size and positions.
	 */

	private boolean autoPosition = true;

	/**
	 * All messages are shown, then a subsequent press of the next key will hide
	 * this JTextBox, except if autoHide property is set to false.
	 */

	private boolean autoHide = true;

	/**
	 * Number of lines showed in this JTextBox.
	 */

	private int textLines = 3;

	/**
	 * Key or button used to show the next text.
	 */

	private Input nextTextInput = Input.or(Inputs.KEY_RETURN, Inputs.KEY_SPACE, StickInputs.BUTTON_0, XBoxInputs.A,
			XBoxInputs.START);

	/**
	 * Key for confirming a current {@link #JTextBox} value;
	 */

	private Input confirmTextInput = Input.or(Inputs.KEY_RETURN);

	/**
	 * Action executed when the viewable text changes.
	 */

	private Consumer<String> onTextChanged;

	/**
	 * Action executed when an editable text is confirmed.
	 */

	private Consumer<String> onTextConfirmed;

	/**
	 * Action to execute when the text will end.
	 */

	private Runnable onTextEnded;

	/**
	 * Action executed when the viewable text animation is finished.
	 */

	private Runnable onTextAnimationFinished;

	/**
	 * Collection of messages to show.
	 */

	private String[] texts = { "" };

	/**
	 * Increment that will be added to current character position in the
	 * animationLine
	 */

	private float animationSpeed = SPEED_MEDIUM;

	/**
	 * The last index position showed in the current Text (line animation).
	 */

	private float currentAnimationState = 0;

	/**
	 * Used for know if the animation is finished in order to call the
	 * onTextAnimationFinished action.
	 */

	private boolean animationFinished = false;

	private String prompt = "";

	/**
	 * Build a simple JTextBox.
	 */

	public JTextBox() {
		setupStyle();
		setupControls();

		addBehavior(new JObjBehavior() {

			@Override
			public void onAdd() {
				addInputListener();
			}

			@Override
			public void onRemove() {
				removeInputListener();
			}

			@Override
			public void stepScript() {
				if (isEditable()) {
					blinkCursor();
				} else {
					animateText();
				}
			}

			@Override
			public void frameScript() {

				handleAutoBehavior();
				// The text size is half the box height shared across the lines. For example,
				// height 72 with 3 lines gives size 12.
				getTextStyle().setTextSize(getHeight() * .5f / getTextLines());
				getTextStyle().setSize(getWidth() - MARGIN, getHeight() - MARGIN);
				updateText();
			}

		});

	}

	// Key input for editable TextBox are handled here
	Consumer<ControllerEvent> inputListener = evt -> {

		if (isVisible()) {
			// Only key-down events with a single-character identifier are typed in. Other
			// multi-character keys are ignored.
			if (isEditable() && evt.getValue() == 1) {

				if (getCurrentText().length() > 0
						&& evt.getInput().getIdentifier().equals(Inputs.KEY_BACKSPACE.getIdentifier())) {

					deleteLastCharacter();

				} else if (evt.getInput().getIdentifier().length() == 1) {
					setText(getCurrentText() + evt.getInput().getCaseSensitiveIdentifier());
					onTextChanged(getCurrentText());
				}
			}
		}

	};

	private void deleteLastCharacter() {
		String currentText = getCurrentText();
		if (currentText.length() > 0) {
			setText(currentText.substring(0, currentText.length() - 1));
			onTextChanged(getCurrentText());
		}
	}

	private void blinkCursor() {
		currentAnimationState += CURSOR_BLINK_SPEED;
		if (currentAnimationState > 1) {
			currentAnimationState = 0;
		}
	}

	private boolean showCursor() {
		return currentAnimationState < .5f;
	}

	// Add listener for editable TextBox
	private void addInputListener() {
		JController.getInstance().addListener(inputListener);
	}

	private void removeInputListener() {
		JController.getInstance().removeListener(inputListener);
	}

	// Confirm text input
	private void confirmInput() {
		// Confirming empty text does nothing.
		if (!isEditable() || getCurrentText() == null || getCurrentText().equals("")) {
			return;
		}

		String inputText = getCurrentText();
		// The shown text and the stored text are both cleared before the callback runs, so the
		// callback sees the box already empty.
		super.setText("");
		setText("");
		onTextConfirmed(inputText);
	}

	private void updateText() {

		String promptText = prompt != null && !prompt.equals("") ? prompt + ": " : "";

		// Non editable text
		if (!isEditable()) {
			String currentText = getCurrentText();
			// Only the animated part is shown. currentAnimationState is cut down to an int, so 2.5
			// shows 2 characters, and never more than the text holds.
			super.setText(promptText + currentText.substring(0, Math.min((int) currentAnimationState, currentText.length())));
		}

		// Editable text is already updated
		else {
			super.setText(promptText + getCurrentText() + (showCursor() ? "|" : ""));
		}
	}

	public JTextBox setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}

	public JTextBox setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
		return this;
	}

	public boolean isAutoSize() {
		return autoSize;
	}

	public JTextBox setAutoPosition(boolean autoPosition) {
		this.autoPosition = autoPosition;
		return this;
	}

	public boolean isAutoPosition() {
		return autoPosition;
	}

	public JTextBox setAutoHide(boolean autoHide) {
		this.autoHide = autoHide;
		return this;
	}

	public boolean isAutoHide() {
		return autoHide;
	}

	public JTextBox setTextLines(int textLines) {
		this.textLines = textLines;
		return this;
	}

	public int getTextLines() {
		return textLines;
	}

	public JTextBox setAnimationSpeed(float animationSpeed) {
		this.animationSpeed = animationSpeed;
		return this;
	}

	public float getAnimationSpeed() {
		return animationSpeed;
	}

	public JTextBox setNextTextInput(Input nextTextInput) {
		this.nextTextInput = nextTextInput;
		// Changing an input rebuilds every control, and clearControls() also removes any controls
		// added from outside.
		setupControls();
		return this;
	}

	public Input getNextTextInput() {
		return nextTextInput;
	}

	public JTextBox setOnTextAnimationFinished(Runnable onTextAnimationFinished) {
		this.onTextAnimationFinished = onTextAnimationFinished;
		return this;
	}

	public JTextBox setConfirmTextInput(Input confirmTextInput) {
		this.confirmTextInput = confirmTextInput;
		setupControls();
		return this;
	}

	public Input getConfirmTextInput() {
		return confirmTextInput;
	}

	private void handleAutoBehavior() {

		if (isAutoSize()) {
			setSize(getRoom().getWidth() * DEFAULT_PARENT_WIDTH_SCALE,
					getRoom().getHeight() * DEFAULT_PARENT_HEIGHT_SCALE);
		}

		if (isAutoPosition()) {
			move(getRoom().getWidth() / 2, getRoom().getHeight() - getHeight() / 2 - MARGIN);
		}

	}

	private void setupStyle() {
		getTextStyle().setAlign(PApplet.LEFT, PApplet.TOP);
		getTextStyle().setTextSize(20);
		getTextStyle().setColor(0xffffffff);
		setCornerRadius(10);
		setColor(0xff000000);
		setAlpha(200);
		setStroke(0xffffffff);
		setStrokeWeight(2);
	}

	private void setupControls() {

		clearControls();
		addControl(nextTextInput, this::incrementTextIndex);
		addControl(confirmTextInput, this::confirmInput);

		setupContinuosBackspaceControl();
	}

	private static final float TYPE_TRIGGER_TIME = .2f;
	private static final float TYPE_TRIGGER_DELTA_TIME = .01f;
	private static final int TYPE_FRAME_SKIP = 3;

	private float currentTypeTriggerTime = 0;

	// enable character deletion by holding down on the key
	private void setupContinuosBackspaceControl() {

		addControlLoop(Inputs.KEY_BACKSPACE, (value -> {
			if (isEditable() && isVisible()) {

				if (value == 1) {

					// Holding backspace waits for 20 steps (0.2 / 0.01), then deletes a character
					// every 3rd step of the room.
					if (currentTypeTriggerTime > TYPE_TRIGGER_TIME && getRoom().getStepCount() % TYPE_FRAME_SKIP == 0) {
						deleteLastCharacter();
					}

					else {
						currentTypeTriggerTime += TYPE_TRIGGER_DELTA_TIME;
					}

				} else {
					currentTypeTriggerTime = 0;
				}
			}
		}));

	}

	/**
	 * Set the on change action for this JTextBox.
	 * 
	 * @param onTextChanged
	 */

	public void setOnTextChanged(Consumer<String> onTextChanged) {
		this.onTextChanged = onTextChanged;
	}

	/**
	 * Set the on confirm action for this JTextBox.
	 * 
	 * @param onTextConfirmed
	 */

	public void setOnTextConfirmed(Consumer<String> onTextConfirmed) {
		this.onTextConfirmed = onTextConfirmed;
	}

	/**
	 * Set the on ended action for this JTextBox.
	 * 
	 * @param onTextEnded
	 */

	public void setOnTextEnded(Runnable onTextEnded) {
		this.onTextEnded = onTextEnded;
	}

	/**
	 * Execute the onTextChanged function.
	 * 
	 * @param text
	 */
	private void onTextChanged(String text) {
		if (onTextChanged != null) {
			onTextChanged.accept(text);
		}
	}

	/**
	 * Execute the onTextConfirmed function.
	 * 
	 * @param text
	 */

	private void onTextConfirmed(String text) {
		if (onTextConfirmed != null) {
			onTextConfirmed.accept(text);
		}
	}

	/**
	 * Called when the TextBox gone out and user pressed again the key for proceed.
	 */

	private void onTextEnded() {
		if (onTextEnded != null) {
			onTextEnded.run();
		}
	}

	/**
	 * Get the whole text of the current index page.
	 * 
	 * @return
	 */

	public String getCurrentText() {

		if (!isEditable()) {
			// Once the text index passes the last message, the current text is empty.
			return textIndex < texts.length ? texts[textIndex] : "";
		} else {
			// Editable boxes always use the first message only.
			return texts[0];
		}
	}

	/**
	 * Sets the texts and show this JTextBox.
	 */

	public JTextBox show(String text) {
		show();
		return setText(text);
	}

	public JTextBox show(String[] texts) {
		show();
		return setText(texts);
	}

	/**
	 * Show current messages, starting by first message. When all messages are
	 * shown and the autoHide property is set to true, this JTextBox is hidden.
	 */

	public JTextBox show() {

		// Show and update current message
		setVisible(true);
		resetAnimation();
		// The index is reset, but the texts are not, so show() replays the messages from the
		// start.
		super.setText("");
		textIndex = 0;
		return this;
	}

	public void hide() {
		setVisible(false);
	}

	/**
	 * Increments the text index in order to show next messages. But if current text
	 * animation is not ended, calling this function updates the current full visual
	 * representation rather than proceeding with the next message.
	 */

	private void incrementTextIndex() {

		if (!isVisible() || isEditable()) {
			return;
		}

		// avoid proceeding to next text to show textbox without animation
		if (currentAnimationState < getCurrentText().length()) {
			currentAnimationState = getCurrentText().length();
			return;
		}

		textIndex += 1;
		resetAnimation();
		// The next press after the last message hides the box (when autoHide is on), clears the
		// texts and fires onTextEnded. onTextChanged then runs with "".
		if (textIndex >= texts.length) {
			if (isAutoHide())
				hide();
			setText("");
			onTextEnded();
		}
		onTextChanged(getCurrentText());
	}

	private String[] getTexts() {
		return getText().split("");
	}

	@Override
	public JTextBox setText(String text) {
		// This replaces the message list. The text on screen is rebuilt from it by updateText() on
		// each frame.
		this.texts = new String[] { text };
		return this;
	}

	/**
	 * Set the text for this object.
	 * 
	 * @param texts
	 */

	public JTextBox setText(String[] texts) {
		// An empty array is turned into one empty message, so texts[0] is always there to read.
		if (texts.length == 0) {
			this.texts = new String[] { "" };
		} else {
			this.texts = texts;
		}
		return this;
	}

	public JTextBox setPrompt(String prompt) {
		this.prompt = prompt;
		return this;
	}

	public String getPrompt() {
		return this.prompt;
	}

	// handle text animation
	private void animateText() {

		// check action of close TextBox

		if (!isVisible()) {
			return;
		}

		// Show next characters
		if (currentAnimationState < getCurrentText().length()) {
			currentAnimationState += animationSpeed;
		}

		// Show whole text
		else {

			currentAnimationState = getCurrentText().length();

			// Execute on animation finished action just once
			if (onTextAnimationFinished != null && !animationFinished) {
				// The animationFinished flag makes the callback run only once per message. It is
				// cleared again by resetAnimation().
				onTextAnimationFinished.run();
				animationFinished = true;
			}
		}
	}

	// Reset text animation
	private void resetAnimation() {
		this.animationFinished = false;
		this.currentAnimationState = 0;
	}
}

package selvoza.gui;

import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.core.input.Input;
import selvoza.gamepad.StickInputs;
import selvoza.gamepad.XBoxInputs;

import java.util.List;
import java.util.function.Consumer;

import processing.core.PApplet;

/**
 * Room that holds JButtons. Their order for navigation comes from screen position, not from the
 * order they were added.
 */
public class JMenu extends JRoom {

	/**
	 * Use to know if the Menu is enabled. If not, buttons won't perform any action
	 * on select, click or hover.
	 */
	private boolean enabled = true;

	/**
	 * The current selected {@link #JButton} in the {@link #JMenu}.
	 */

	JButton currentSelection;

	/**
	 * A function that will be executed when a {@link #JButton} will be selected.
	 */

	Consumer<JButton> onButtonSelected;

	/**
	 * A function that will be executed when a {@link #JButton} will be pressed.
	 */

	Consumer<JButton> onButtonPressed;

	/**
	 * Confirm input combination.
	 */
	private Input confirmInput = null;

	/**
	 * Confirm input combination.
	 */
	private Input basicConfirmInput = Input.or(KEY_RETURN, KEY_SPACE);

	/**
	 * Camera on selected button.
	 */

	private boolean cameraOnSelectedButton = false;

	/**
	 * Camera speed for selection changed.
	 */

	private float selectionChangedCameraSpeed = 5f;

	public JMenu() {
		this(640, 360);
	}

	public JMenu(float width, float height) {
		this(width, height, Selvoza.getParent());
	}

	/**
	 * The controls are registered once in the constructor, so they always use the confirm input
	 * worked out at that point.
	 */
	public JMenu(float width, float height, PApplet parent) {
		super(width, height, parent);
		setControls();
	}

	/**
	 * Enable the configuration of a camera move when selection is changed.
	 * 
	 * @param value
	 *            True or false.
	 * @return Current object.
	 */

	public final JMenu setCameraOnSelectedButton(boolean value) {
		this.cameraOnSelectedButton = value;
		return this;
	}

	/**
	 * Get if a similar visual effect to camera trace is activated.
	 * 
	 * @return True or false.
	 */
	public final boolean isCameraOnSelectedButton() {
		return cameraOnSelectedButton;
	}

	/**
	 * Set camera speed when current selection is changed.
	 * 
	 * @param cameraSpeed
	 *            A value greater than 0.
	 * @return Current object.
	 */

	public final JMenu setSelectionChangedCameraSpeed(float cameraSpeed) {
		this.selectionChangedCameraSpeed = Math.abs(cameraSpeed);
		return this;
	}

	/**
	 * Get the camera speed for changed selection.
	 * 
	 * @return A float value.
	 */

	public final float getSelectionChangedCameraSpeed() {
		return selectionChangedCameraSpeed;
	}

	/**
	 * Sets the action to be executed when a button is pressed, with the button that
	 * was pressed.
	 * 
	 * @param onButtonPressed
	 */

	public final void setOnButtonPressed(Consumer<JButton> onButtonPressed) {
		this.onButtonPressed = onButtonPressed;
	}

	/**
	 * Sets the action to be executed when a button is selected, with the selected
	 * button.
	 * 
	 * @param onButtonSelected
	 */

	public final void setOnButtonSelected(Consumer<JButton> onButtonSelected) {
		this.onButtonSelected = onButtonSelected;
	}

	private final void setControls() {

		try {
			// If the gamepad inputs cannot be built (any Throwable), confirm falls back to the
			// keyboard keys only.
			this.confirmInput = Input.or(this.basicConfirmInput, XBoxInputs.A, StickInputs.BUTTON_0);
		} catch (Throwable t) {
			this.confirmInput = Input.or(this.basicConfirmInput);
		}

		// Axis Move Selection
		addControl(Input.or(X_AXIS, Y_AXIS), value -> {

			if (!isEnabled()) {
				return;
			}

			// Get Buttons ordered from top to bottom and left to right
			List<JButton> buttons = getSortedButtons();
			int buttonCount = buttons.size();

			if (buttonCount <= 0) {
				return;
			}

			// Find next selected

			if (currentSelection == null) {
				// This call throws its result away. The first button actually gets selected
				// through getSelectedButton() in the next statement.
				buttons.get(0);
			}

			int currentSelectionIndex = getSelectedButtonIndex();

			// Discard first, and any step that stays before it when the selected button is no
			// longer active (index -1)
			if (value < 0 && currentSelectionIndex == 0 || currentSelectionIndex + (int) value < 0) {
				return;
			}

			// Discard last
			if (value > 0 && currentSelectionIndex == buttonCount - 1) {
				return;
			}

			// The axis value is cast to int and added to the index, so a value of 1.0 moves one
			// place and a fractional value such as 0.4 moves none.
			currentSelectionIndex += ((int) value);

			// Select next button

			JButton nextButton = buttons.get(currentSelectionIndex);
			nextButton.select();

		});

		// Confirm Current Selection
		addControl(confirmInput, value -> {
			if (!isEnabled()) {
				return;
			}

			List<JButton> buttons = getSortedButtons();
			int buttonCount = buttons.size();

			if (currentSelection != null && buttonCount > 0) {

				// Confirm acts only on a full press (value 1). getSelectedButton() cannot return
				// null here because currentSelection is already non-null.
				if (value == 1) {
					JButton selectedButton = getSelectedButton();
					if (selectedButton.isEnabled()) {
						selectedButton.executeClickAction();
					}
				}

			}
		});

	}

	private final List<JButton> getSortedButtons() {
		List<JButton> result = getAll(JButton.class);

		// Filter
		for (int i = result.size() - 1; i >= 0; i--) {
			if (!result.get(i).isActive()) {
				result.remove(i);
			}
		}

		// Sort
		result.sort((b1, b2) -> {
			// Rows come first, ordered by Y, then X within a row. The difference is cast to int,
			// so buttons less than 1 unit apart in Y count as one row.
			int ySort = (int) (b1.getY() - b2.getY());
			int xSort = (int) (b1.getX() - b2.getX());
			if (ySort != 0) {
				return ySort;
			} else {
				return xSort;
			}
		});
		return result;
	}

	/**
	 * Get all the buttons present on this Room.
	 * 
	 * @return List with {@link JButton} objects.
	 */

	public final List<JButton> getButtons() {
		return getSortedButtons();
	}

	private int getSelectedButtonIndex() {
		// Returns -1 if the selected button is no longer active. The axis step then goes from -1:
		// a step of +1 lands on index 0.
		return getSortedButtons().indexOf(getSelectedButton());
	}

	/**
	 * Get the current selected Button.
	 * 
	 * @return
	 */

	public final JButton getSelectedButton() {
		// A getter with a side effect: with nothing selected it selects the top-left button and
		// fires the selection callbacks.
		List<JButton> buttons = getSortedButtons();

		// Select the first button when nothing is selected
		if (currentSelection == null && buttons.size() > 0) {
			buttons.get(0).select();
		}

		return currentSelection;
	}

	/**
	 * Get a specific button by index.
	 * 
	 * @param index
	 * @return
	 */

	public final JButton getButton(int index) {
		List<JButton> buttons = getSortedButtons();
		// A negative index is not checked and makes get() throw.
		if (index < buttons.size()) {
			return buttons.get(index);
		}
		return null;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Enable the menu.
	 */

	public final JMenu enable() {
		this.enabled = true;
		return this;
	}

	/**
	 * Disable the menu.
	 */

	public final JMenu disable() {
		// Disabling the menu stops its axis and confirm controls and blocks its buttons' hover,
		// clicks and callbacks. The current selection stays.
		this.enabled = false;
		return this;
	}

}

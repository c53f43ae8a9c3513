/*
 * A button that shows a highlight stroke while selected and shrinks slightly while clicked. It is
 * selected either by a per-frame hover check or by a direct select call. Inside a JMenu, select
 * hands the menu's single selection over to this button, may start a camera track and fires the
 * menu's selection callback. A click fires the menu's pressed callback. The button's and the
 * menu's enabled flags gate both paths.
 */
package selvoza.gui;

import selvoza.core.behavior.JObjBehavior;
import selvoza.core.graphics.JObj;

import java.util.function.Consumer;

public class JButton extends JObj {

	private boolean enabled;
	private boolean selected;
	private int hoverStrokeColor;

	private Runnable onSelected;

	public JButton() {
		this("");
	}

	public JButton(String text) {
		setSize(160, 32);
		setCornerRadius(10);
		setStrokeWeight(3);
		setHoverStrokeColor(0xffc80000);
		setStroke(0xff000000);
		setText(text);

		// Inside the anonymous behavior, this means the behavior, so this reference lets the menu
		// callback receive the button itself.
		JButton buttonReference = this;

		addBehavior(new JObjBehavior() {

			@Override
			public void setup() {
				enable();
			}

			@Override
			public void frameScript() {

				// Check for mouse selection
				if (!isSelected() && getRoom().isMouseMoving() && isUnderMouse() && enabled && isMenuEnabled()) {
					// Selection only changes while the mouse is moving, so a cursor resting over a
					// button leaves a selection made by the menu's axis control in place.
					select();
				}

			}

			@Override
			public void clickAction() {
				super.clickAction();
				if (getRoom() instanceof JMenu && isEnabled() && isMenuEnabled()) {

					// Execute the onPressed callback if set

					Consumer<JButton> menuOnButtonPressed = ((JMenu) getRoom()).onButtonPressed;
					if (menuOnButtonPressed != null) {
						menuOnButtonPressed.accept(buttonReference);
					}

				}
			}

		});

	}

	@Override
	public void graphics() {

		if (isClicked())
			getCanvas().scale(0.95f);
		else
			getCanvas().scale(1f);

		int oldStroke = getStroke();
		setStroke(isSelected() ? getHoverStrokeColor() : getStroke());

		super.graphics();

		setStroke(oldStroke);

	}

	public final JButton setHoverStrokeColor(int color) {
		this.hoverStrokeColor = color;
		return this;
	}

	public final int getHoverStrokeColor() {
		return hoverStrokeColor;
	}

	@Override
	public final JObj setOnClickAction(Runnable callback) {
		// The wrapper checks both flags at click time, so enabling or disabling later still takes
		// effect.
		Runnable resultCallback = () -> {
			if (isMenuEnabled() && isEnabled()) {
				callback.run();
			}
		};

		super.setOnClickAction(resultCallback);
		return this;
	}

	/**
	 * Sets the action to do when this button is selected.
	 * 
	 * @param onSelected
	 */

	public final JButton setOnSelected(Runnable onSelected) {
		this.onSelected = onSelected;
		return this;
	}

	/**
	 * Selects this button.
	 */

	public final void select() {
		// Selecting the already selected button does nothing: no camera move and no callbacks.
		if (!selected) {
			selected = true;

			if (getRoom() instanceof JMenu) {
				JMenu menu = ((JMenu) getRoom());

				// Camera on this button
				if (menu.isCameraOnSelectedButton()) {
					menu.getCamera().track(this, menu.getSelectionChangedCameraSpeed());
				}

				// Deselect current selection only on JMenu

				if ((menu).currentSelection != null) {
					(menu).currentSelection.selected = false;
				}

				// Do the same on the menu
				((JMenu) getRoom()).currentSelection = this;

				// Trigger the global on selected action
				Consumer<JButton> menuOnButtonSelected = ((JMenu) getRoom()).onButtonSelected;
				if (menuOnButtonSelected != null) {
					menuOnButtonSelected.accept(this);
				}

			}

			// Trigger only specific button on selected action
			if (onSelected != null) {
				onSelected.run();
			}
		}
	}

	@Override
	public final boolean isSelected() {
		return selected;
	}

	public final void disable() {
		setAlpha(80);
		setClickable(false);
		enabled = false;
	}

	public final void enable() {
		setAlpha(255);
		setClickable(true);
		enabled = true;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final JMenu getMenu() {
		if (getRoom() instanceof JMenu)
			return (JMenu) getRoom();

		return null;
	}

	private final boolean isMenuEnabled() {
		// A button outside a JMenu counts as menu-enabled.
		return getMenu() == null || getMenu().isEnabled();
	}

}

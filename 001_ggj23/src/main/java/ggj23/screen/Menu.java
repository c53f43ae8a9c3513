/*
 * Title menu shown as a layer over the level. It fades in and shows the title, and a moment later
 * slides in play and exit buttons and switches the music to the intro loop. Play fades the menu
 * out, then wakes Eliza, starts the level and removes this layer; exit closes the application.
 */
package ggj23.screen;

import ggj23.sounds.Sounds;

import selvoza.core.graphics.JObj;
import selvoza.gui.JButton;
import selvoza.gui.JMenu;

import processing.core.PImage;

public class Menu extends JMenu {

    /**
     * Shared by every button this menu adds, so after the first click neither play nor exit
     * responds again.
     */
    boolean pressed = false;

    @Override
    public void setup() {
        super.setup();
        
        PImage playButtonImage = getParent().loadImage("play_button.png");
        PImage playButtonPressedImage = getParent().loadImage("play_button_pressed.png");
        PImage playButtonHoverImage = getParent().loadImage("play_button_hover.png");

        PImage exitButtonImage = getParent().loadImage("exit_button.png");
        PImage exitButtonPressedImage = getParent().loadImage("exit_button_pressed.png");
        PImage exitButtonHoverImage = getParent().loadImage("exit_button_hover.png");

        PImage titleImage = getParent().loadImage("title.png");

        fadeIn(2);
        setSize(640, 360);
        
        JObj label = new JObj(this);
        label.noStroke();
        label.setSprite(titleImage);
        label.setSizeFromSprite();
        label.scale(2.5f);
        label.move(getWidth() / 2, getHeight() / 2 - 100);
        
        runLater(1, () -> {
            addMenuItem(playButtonImage, playButtonPressedImage, playButtonHoverImage, () -> {
                Level level = getParentRoom(Level.class);

                float TRANSITION_TIME = 1.5f;

                Sounds.INTRO_LOOP.stop(1f);
                Sounds.MAIN_LOOP.restart();

                // Every visible object of the menu fades over 1.5, and the runLater of 3 below
                // comes after that fade.
                for (JObj obj : getAll(o -> o.isVisible())) {
                    obj.alphaFade(TRANSITION_TIME);
                }

                runLater(3, () -> {
                    getParentRoom(Level.class).eliza.sleeping = false;
                    level.start();
                    level.removeLayer(this);
                });
            }, getWidth() / 3, 64 + getHeight() / 2);
            addMenuItem(exitButtonImage, exitButtonPressedImage, exitButtonHoverImage, () -> {
                getParent().exit();
            }, 2 * getWidth() / 3, 64 + getHeight() / 2);

            // Stopping the end and main loops here covers a return from the end screen, where the
            // end loop is still playing.
            Sounds.END_LOOP.stop(1f);
            Sounds.MAIN_LOOP.stop(1f);
            Sounds.INTRO_LOOP.restart();

        });
    }

    /**
     * Builds one image button at (x, y) whose sprite follows the mouse each step. It shows the
     * pressed image while the menu's mouse is down over it, the hover image while the mouse is
     * only over it, and the plain image otherwise.
     */
    private void addMenuItem(PImage button, PImage pressed, PImage hover, Runnable action, float x, float y) {
        JButton item = new JButton() {
            @Override
            public void stepScript() {
                if (isUnderMouse()) {
                    if (Menu.this.isMousePressed()) {
                        setSprite(pressed);
                    } else {
                        setSprite(hover);
                    }
                } else {
                    setSprite(button);
                }
            }
        };
        item.setSprite(button);
        item.setSizeFromSprite();
        item.scale(2);
        Menu ref = this;
        // only the first click on any menu item is handled
        item.setOnClickAction(() -> {
            if (ref.pressed) {
                return;
            }
            ref.pressed = true;

            action.run();
            // The action runs before the click sound starts.
            Sounds.BUTTON_CLICK.playInstance();
        });
        item.setOnSelected(() -> {
            Sounds.BUTTON_HOVER.playInstance();
        });
        // The button starts 300 below its place and moveTo slides it up. Example: in the 360 high
        // menu y is 64 + 180 = 244, so it starts at 544, below the bottom edge.
        item.move(x, y + 300);
        item.moveTo(x, y, 8);
        add(item);
    }

}

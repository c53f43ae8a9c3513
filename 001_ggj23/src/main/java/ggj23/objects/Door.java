/*
 * Card door that plays its open animation and sound once, the first time Eliza touches it while
 * higher than a line just above its middle.
 */
package ggj23.objects;

import ggj23.characters.Eliza;
import ggj23.sounds.Sounds;

public class Door extends Obj {
    private boolean played = false;

    @Override
    public void setup() {
        super.setup();

        loadSprite("card_door_sprite.png", 64, 64);
        setLoop(false);
        createAnimation("open", 0, 5, 16, false);
        toBackground();
    }

    @Override
    public void stepScript() {
        super.stepScript();

        Eliza eliza = getLevel().eliza;
        if (isTouching(eliza)) {
            // Example: with getY() 100 and height 64 the limit is 100 + 32 - 3 = 129, so Eliza at
            // y 120 opens it and at y 130 does not.
            if (eliza.getY() < getY() + getHeight() / 2 - 3) {
                openAnimation();
            }
        }
    }

    public void openAnimation() {
        if (played) {
            return;
        }
        animation("open");
        Sounds.DOOR_OPEN.playInstance();
        played = true;
    }
}

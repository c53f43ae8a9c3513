/*
 * Printer that stays idle until trigger is called, then plays its sound once and restarts the copy
 * animation each time a run ends.
 */
package ggj23.objects;

import ggj23.sounds.Sounds;

import selvoza.core.graphics.JSprite;

public class Printer extends Obj {
    public boolean triggered = false;

    @Override
    public void setup() {
        super.setup();

        setSprite(JSprite.fromFile("printer.png", 64, 48));
        createAnimation("copy", 0, 8, 8, false);
    }

    @Override
    public void stepScript() {
        super.stepScript();

        if (triggered && !isPlaying()) {
            animation("copy");
        }
    }
    
    public void trigger() {
        Sounds.PRINTER.playInstance();
        triggered = true;
    }
}

/*
 * Lamp whose frame follows the public on flag every step: frame 0 while off, frame 1 once the
 * level turns it on.
 */
package ggj23.objects;

public class Lamp extends Obj {
    public boolean on = false;

    @Override
    public void setup() {
        super.setup();
        loadSprite("lamp_sprite.png", 32, 32);
    }

    @Override
    public void stepScript() {
        super.stepScript();

        if (on) {
            setCurrentFrame(1);
        } else {
            setCurrentFrame(0);
        }
    }
}

/*
 * Translucent black overlay with no outline and alpha 100 that darkens the security room until the
 * level removes it when the power comes on.
 */
package ggj23.objects;

import selvoza.core.graphics.JObj;

public class SecurityRoomShadow extends JObj {
    public boolean on = false;

    @Override
    public void setup() {
        super.setup();
        noStroke();
        setColor(0xFF000000);
        setAlpha(100);
        setVisible(true);
    }

    @Override
    public void stepScript() {
        super.stepScript();
    }
}

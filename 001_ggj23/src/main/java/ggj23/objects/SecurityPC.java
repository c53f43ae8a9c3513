/*
 * Clickable security computer that ends the game. Every click plays a click sound, but only while
 * on does it switch itself off, stop the camera tracking, swap the main music for the end loop,
 * and run a timeline. The level sets on once the power is back. The timeline shows Eliza's last
 * line, hides the HUD, walks her out, fades and opens the end screen.
 */
package ggj23.objects;

import ggj23.characters.Eliza;
import ggj23.screen.EndScreen;
import ggj23.sounds.Sounds;

import selvoza.core.graphics.Selvoza;
import selvoza.core.time.JTimeline;

public class SecurityPC extends Obj {
    public boolean on = false;

    @Override
    public void setup() {
        super.setup();
        loadSprite("security_pc_sprite.png", 32, 32);
        setClickable(true);
    }

    @Override
    public void clickAction() {
        Eliza eliza = getLevel().eliza;

        Sounds.BUTTON_CLICK.playInstance();

        if (on) {
            // Cleared first so a second click cannot start the ending again, and stepScript drops
            // back to frame 0.
            on = false;

            getCamera().stopTracking();

            Sounds.MAIN_LOOP.stop(1f);
            Sounds.END_LOOP.play();

            new JTimeline()
                    .addEvent(1, () -> {
                        getLevel().hud.textBox.setEditable(false);
                        getLevel().hud.textBox.setPrompt("Eliza");
                        getLevel().hud.textBox.setText(
                                "SECURITY SYSTEM DISABLED!\nLet's go home... and SLEEP!");
                    })
                    .addEvent(3, () -> getLevel().hud.setVisible(false))
                    .addEvent(1, () -> eliza.applyPath(eliza.pathLockerBreakRoomDoor))
                    .addEvent(2, () -> getRoom().fadeOut(1))
                    .addEvent(3, () -> Selvoza.changeRoom(new EndScreen()))
                    .execute(getRoom());
        }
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

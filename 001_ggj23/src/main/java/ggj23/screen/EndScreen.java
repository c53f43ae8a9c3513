/*
 * Final room: shows a large title and a smaller credits block, then fades out and loads a fresh
 * level, which opens on the menu again because Level.setup adds a Menu layer.
 */
package ggj23.screen;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JRoom;
import selvoza.core.graphics.Selvoza;
import selvoza.core.time.JTimeline;

public class EndScreen extends JRoom {
    @Override
    public void setup() {
        super.setup();

        setSize(640, 360);

        JObj label = new JObj(this);
        label.noStroke();
        label.setColor(0xFFFFFF);
        label.setSize(300, 200);
        label.getTextStyle().setTextSize(40);
        label.setText("THE END");
        // For the 640 by 360 room this is x 320, y 80; the credits below go to y 280.
        label.move(getWidth() / 2, getHeight() / 2 - 100);

        JObj credits = new JObj(this);
        credits.noStroke();
        credits.setColor(0xFFFFFF);
        credits.setSize(300, 200);
        credits.getTextStyle().setTextSize(20);
        credits.setText("Game Design: Marco Bellini\n" +
                "AI Programming: Laura Ferri\n" +
                "Art Director: Pixelwood\n" +
                "Music and Sounds: Paolo Greco\n" +
                "Writing: Sara Conti\n");
        credits.move(getWidth() / 2, getHeight() / 2 + 100);
        
        new JTimeline()
            .addEvent(5, () -> fadeOut(1))
            .addEvent(1, () -> Selvoza.changeRoom(Level.create()))
            .execute(this);
    }
}

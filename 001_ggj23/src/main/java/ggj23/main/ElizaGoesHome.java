/*
 * Entry point: names the window and starts the Selvoza engine with Processing's 2D OpenGL
 * renderer. The start callback loads the sounds, builds a skippable logo intro, queues the office
 * level to follow it, and switches to the intro.
 */
package ggj23.main;

import ggj23.screen.Level;
import ggj23.sounds.Sounds;

import selvoza.core.graphics.Selvoza;
import selvoza.gui.JPresentation;

public class ElizaGoesHome {
    
    public static void main(String[] args) {
        System.out.println("Hello world!"); 
        
        Selvoza.setTitle("Eliza Goes Home");
        Selvoza.setIconFilename("icon.png");
        Selvoza.start("processing.opengl.PGraphics2D", () -> {

            JPresentation intro = new JPresentation();

            Sounds.load();
            
            intro.setSize(640, 360);
            intro.setImageSize(200, 200);
            intro.addImage("GlobalGameJam_Logo.png");
            intro.setSkippable(true);

            // Level.create() runs here, before the intro is shown, so the office map is loaded
            // while the logo is still waiting to appear.
            intro.setNextRoom(Level.create());

            Selvoza.changeRoom(intro);

        });

    }
    
}

/*
 * Overlay layer holding the bot text box and a top-left info bar for the object under the mouse.
 * The level feeds it names through setObjectInfo and receives bot events through the handler
 * passed to setBotEventHandler.
 */
package ggj23.screen;

import ggj23.bot.BotTextBox;

import selvoza.core.graphics.JRoom;

import processing.core.PConstants;

import java.util.function.Consumer;

public class HUD extends JRoom {
    public BotTextBox textBox;
    private String objectInfo;
    private float animationSpeed = 1;
    /**
     * Number of characters shown so far; starting at 1 shows the first character of the first text
     * at once.
     */
    private float animationState = 1;

    public HUD() {
        setSize(640, 360);

        textBox = new BotTextBox("YOU", "ELIZA", "eliza_brain");
        add(textBox);

        asLayer();
    }

    /**
     * Left empty: the size, text box and layer mode are all set in the constructor.
     */
    @Override
    public void setup() {
    }

    @Override
    public void graphics() {
        super.graphics();
        
        showObjectInfo();
    }

    public void showObjectInfo() {
        if (objectInfo != null) {
            getParent().noStroke();
            getParent().rectMode(PConstants.CORNER);
            getParent().fill(0, 0, 0, 70);
            getParent().rect(0, 10, getWidth() / 2, 30, 30);

            getParent().textSize(20);
            getParent().textAlign(PConstants.LEFT, PConstants.CENTER);
            getParent().fill(0xFFDDDDDD);

            // typewriter effect: reveal the text one character per frame
            if (animationState < objectInfo.length()) {
                animationState += animationSpeed;
            }

            getParent().text(objectInfo.substring(0, (int) animationState), 20, 20);
        }
    }

    public void setObjectInfo(String info) {
        // Any change of text, including a change to null, restarts the reveal from 0, while the
        // same name again keeps its place. Example: "Desk" after a reset shows D, De, Des, Desk on
        // four frames.
        if (objectInfo != null && !objectInfo.equals(info)) {
            animationState = 0;
        }

        objectInfo = info;
    }

    public void setBotEventHandler(Consumer<String> handler) {
        textBox.setEventHandler(handler);
    }

}

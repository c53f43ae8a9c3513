/*
 * Base for level objects; getLevel casts the room to Level and throws ClassCastException in any
 * other room.
 */
package ggj23.objects;

import ggj23.screen.Level;

import selvoza.core.graphics.JObj;

public class Obj extends JObj {
    public Level getLevel() {
        return (Level) getRoom();
    }
}

/*
 * Room object hidden on every step, which looks up the room's Eliza once and caches it.
 */
package ggj23.trigger;

import ggj23.characters.Eliza;

import selvoza.core.graphics.JObj;

public class Trigger extends JObj {

  public Eliza eliza;

  @Override
  public void stepScript() {
    setVisible(false); 
  }

  public Eliza getEliza() {
    if(eliza == null){
      eliza = getRoom().getObj(Eliza.class);
    }
    return eliza;
  }
}

/*
 * Parrot that swings back and forth carrying a card sprite until triggered. After that it flies
 * off toward x = -800, and the first step after the trigger swaps it to the sprite without the
 * card.
 */
package ggj23.characters;

import ggj23.sounds.Sounds;

import selvoza.core.graphics.JObj;
import selvoza.core.graphics.JSprite;

public class Parrot extends JObj {
  public boolean triggered = false;
  private boolean cardDropped = false;
  private static final float SPEED = 3;
  float originalX;
  float originalY;
  float direction = 1;
  JSprite noCard;
  JSprite card;

  @Override
  public void setup() {
    super.setup();
    setShape(CIRCLE);
    setSize(32, 16);
    originalX = getX();
    originalY = getY();
    card = JSprite.fromFile("bird_card.png", 32, 16);
    noCard = JSprite.fromFile("bird.png", 32, 16);
    setSprite(card);
    setFrameRate(4);
    loop();
    animation();
  }

  @Override
  public void stepScript() {
    super.stepScript();
    setFlippedHorizontally(getSpeedX() < 0f);
    if (!triggered) {
      // The target alternates between (+200, -64) and (-200, +64) from the start point. The
      // direction flips every 70 room steps.
      moveTo(originalX + direction*200, originalY - direction*64, SPEED);
      if (getRoom().getStepCount() % 70 == 0) {
        direction *= -1;
      }
    } else {
      moveToX(-800, SPEED);
      // cardDropped makes the sprite swap run only once.
      if (!cardDropped) {
        setSprite(noCard);
        loop();
        animation();
        cardDropped = true;
      }
    }
  }

  public void trigger() {
    triggered = true;
    Sounds.FALLING_CARD.playInstance();
  }
}

/*
 * Holds the game's sound effects and music loops as shared static fields that stay null until
 * load() runs, so load() must be called before any of them is played. Effects are loaded with
 * loadFX, the menu and in-game loops with loadMusic, and the end theme with loadFX but set to
 * repeat. Each volume is set per sound right after it is loaded.
 */
package ggj23.sounds;

import selvoza.sound.JSound;

public class Sounds {

  public static JSound BUTTON_HOVER;
  public static JSound ITEM_SOUND;
  public static JSound BUTTON_CLICK;
  public static JSound PARROT_FLY;
  public static JSound PARROT_VERSE;
  public static JSound DOOR_OPEN;
  public static JSound DOOR_UNLOCK;
  public static JSound DOOR_KEYPAD;
  public static JSound ELIZA_VOICE;
  public static JSound ELIZA_WALK;
  public static JSound FALLING_BOX;
  public static JSound LIGHT_BUTTON;
  public static JSound PRINTER;
  public static JSound WC;
  public static JSound FALLING_CARD;

  public static JSound INTRO_LOOP;
  public static JSound MAIN_LOOP;
  public static JSound END_LOOP;

  /**
   * Each setVolume or setLoop call comes after its load because it acts on the object that load
   * returned; calling load again reassigns every field.
   */
  public static void load() {
    /* FX */
    BUTTON_CLICK = JSound.loadFX("AC_PlayerKeybord.mp3");
    BUTTON_CLICK.setVolume(0.3f);
    BUTTON_HOVER = JSound.loadFX("AC_HoverButtons.mp3");
    BUTTON_HOVER.setVolume(0.2f);
    PARROT_FLY = JSound.loadFX("AC_ParrotFly.mp3");
    PARROT_VERSE = JSound.loadFX("AC_ParrotVerse.mp3");
    PARROT_VERSE.setVolume(0.5f);
    DOOR_OPEN = JSound.loadFX("AC_DoorOpen.mp3");
    DOOR_UNLOCK = JSound.loadFX("AC_UnlockDoor.mp3");
    DOOR_KEYPAD = JSound.loadFX("AC_KeypadDoor.mp3");
    ELIZA_VOICE = JSound.loadFX("AC_ElizaVoice.mp3");
    ELIZA_WALK = JSound.loadFX("AC_ElizaWalk.mp3");
    FALLING_BOX = JSound.loadFX("AC_FallingBox.mp3");
    FALLING_BOX.setVolume(0.4f);
    LIGHT_BUTTON = JSound.loadFX("AC_LightButton.mp3");
    PRINTER = JSound.loadFX("AC_Printer.mp3");
    WC = JSound.loadFX("AC_WCSound.mp3");
    ITEM_SOUND = JSound.loadFX("AC_ItemSound.mp3");
    FALLING_CARD = JSound.loadFX("AC_FallingCard.mp3");
    FALLING_CARD.setVolume(0.3f);
    /* Music loops */
    INTRO_LOOP = JSound.loadMusic("AC_MenuLoop.mp3");
    INTRO_LOOP.setLoop(true);
    INTRO_LOOP.setVolume(0.1f);
    MAIN_LOOP = JSound.loadMusic("AC_InGameLoop.mp3");
    MAIN_LOOP.setLoop(true);
    MAIN_LOOP.setVolume(0.1f);
    END_LOOP = JSound.loadFX("AC_EndTheme.mp3");
    END_LOOP.setLoop(true);
    END_LOOP.setVolume(0.5f);
  }

}

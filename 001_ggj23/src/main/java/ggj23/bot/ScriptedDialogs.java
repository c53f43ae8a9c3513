/*
 * Fixed dialog lines, implicitly public static final, shown instead of bot replies at scripted
 * moments. The text box uses the wake-up and security lines when Eliza is woken.
 */
package ggj23.bot;

public interface ScriptedDialogs {

  String PARROT_DIALOG = "*PLEASE DON'T TELL IT TO MY WIFE, PLEASE DON'T TELL IT TO MY WIFE*";

  //Levels

  String ELIZA_WAKE_UP = "AAAAAAH, I'M AWAKE!, I'M AWAKE!";
  String ELIZA_EXPLAIN_SECURITY = "We need to disable the SECURITY SYSTEM to exit this place!";

  String ELIZA_SLEEP = "I'm so tired, I'm going to sleep!";
  String ELIZA_FIND_CARD = "Oh, here is the CARD for... the BREAK ROOM! That's what we need: to have a Coffee!";
  String ELIZA_FIND_KEY = "The key is exaclty here, Let's go to the...";
  String ELIZA_ZOOMED_COPY = "It says: \"The FRONT OFFICE KEY is under the POT near the WINDOW\", Oh... OK!";

  String ELIZA_TOILET = "Moreover... I need to go to the toilet... NOW! ";

  /**
   * The \n splits the ending text into two lines.
   */
  String ELIZA_ENDING = "SECURITY SYSTEM DISABLED!\n"
                        + "Let's go home... and SLEEP!";


}

/*
 * Chat box that alternates between showing the bot's reply and taking the user's typed line. The
 * bot answers only while the Eliza object is awake. A confirmed line goes to the bot, or, while
 * Eliza sleeps, is tested as a scream that can wake her. When a reply finishes, the prompt
 * switches to the user and the box becomes editable again. setup needs the parent room to hold an
 * Eliza object, since the confirm handler uses it without a null check.
 */
package ggj23.bot;

import ggj23.characters.Eliza;
import ggj23.sounds.Sounds;

import selvoza.core.input.ControllerEvent;
import selvoza.core.input.Inputs;
import selvoza.core.input.JController;
import selvoza.gui.JTextBox;

import java.util.function.Consumer;

/**
 * TextBox for the chatbot.
 * Works on top of RivescriptBot.
 */
public class BotTextBox extends JTextBox {

  public RivescriptBot bot;

  private final String userName;
  private final String botName;
  private String startMessage = "Hello!";

  private Eliza eliza;

  /**
   * Create the chatbot database, and set the inputs.
   * @param userName The showed name of the user.
   * @param botName The showed name of the bot.
   */
  public BotTextBox(String userName, String botName, String filePath) {
    bot = new RivescriptBot(filePath);
    this.botName = botName;
    this.userName = userName;
    setVisible(false);
    setClickable(true);
  }

  @Override
  public void clickAction() {
    // A click becomes a virtual Return key press with value 1.0, so clicking works like confirming
    // the shown text.
    JController.getInstance().addEvent(new ControllerEvent("Virtual", Inputs.KEY_RETURN.getControllerType(), Inputs.KEY_RETURN.getIdentifier(), 1.0f));
  }

  /**
   * Sets the event handler to be triggered when a replyEvent occurs.
   * @param eventHandler Consumer that handles the event by
   *                     reacting to the replyEvent string.
   */
  public void setEventHandler(Consumer<String> eventHandler) {
    bot.setEventHandler(eventHandler);
  }


  @Override
  public void setup() {
    super.setup();

    eliza = getRoom().getParentRoom().getObj(Eliza.class);

    setVisible(false);
    // The box stays hidden for one second after setup, then appears.
    runLater(1f, () -> {
      setVisible(true);
    });

    setEditable(false);
    setPrompt(botName);
    setText("");
    show(bot.reply(startMessage));
    setOnTextConfirmed(inputText -> {
      setPrompt(botName);
      setEditable(false);
      Sounds.BUTTON_CLICK.playInstance();
      if (!eliza.isSleeping()) {
        String reply = bot.reply(inputText);
        setText(reply);
        Sounds.ELIZA_VOICE.playInstance();
      } else if (isScream(inputText)) {
        eliza.awake();
        if (!eliza.isSleeping()) {
          setText(ScriptedDialogs.ELIZA_WAKE_UP);
          // Two seconds later the wake-up line is replaced by the security explanation, still
          // read-only under the bot's prompt.
          runLater(2f, () -> {
            setPrompt(botName);
            setEditable(false);
            setText(ScriptedDialogs.ELIZA_EXPLAIN_SECURITY);
          });
        }
      } else {
        setText("ZzzZzz...");
      }
    });
    setOnTextEnded(() -> {
      setPrompt(userName);
      setText("");
      setEditable(true);
      show();
    });
    setOnTextChanged(text -> {
      Sounds.BUTTON_CLICK.playInstance();
    });
  }

  private boolean isUpperCase(String inputText) {
    for (int i = 0; i < inputText.length(); i++) {
      if (Character.isLowerCase(inputText.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  private boolean isMostlyUpperCase(String inputText) {
    int upperCaseCount = 0;
    for (int i = 0; i < inputText.length(); i++) {
      if (Character.isUpperCase(inputText.charAt(i))) {
        upperCaseCount++;
      }
    }
    // Integer division: for "HELP ME" (length 7) the bound is 28/5 = 5, and its 6 capitals beat
    // it; spaces count toward the length but never as capitals.
    return upperCaseCount > 4*inputText.length()/5;
  }


  private boolean isScream(String inputText) {
    // && binds before ||, so any line ending in "!" counts, while other lines need more than 3
    // characters and mostly capitals.
    return inputText.length() > 3 && isMostlyUpperCase(inputText) || inputText.endsWith("!");
  }

}

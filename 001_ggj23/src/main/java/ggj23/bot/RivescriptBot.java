package ggj23.bot;

import com.rivescript.RiveScript;

import selvoza.core.variable.JVar;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import processing.core.PApplet;
import processing.data.JSONObject;

/**
 * Base class for chat bots using Rive scripts
 */
public class RivescriptBot {


  /**
   * A word is replaced only when its best match scores above this value, so only near-identical
   * spellings get corrected.
   */
  private static final float WORD_SIMILARITY_THRESHOLD = 0.9f;

  /**
   * Every reply and user variable is stored under this single user name, so all conversations
   * share one state.
   */
  private static String USER = "localuser";

  private RiveScript riveScript;

  private final List<String> wordList = new ArrayList<>();

  private Consumer<String> eventHandler;

  /**
   * Creates a RiveScript bot from rive file.
   * @param fileName Name of the RiveScript file to be parsed.
   */
  RivescriptBot(String fileName) {
    // Names without a .rive or .rs ending get ".rive" added, so "eliza" loads "eliza.rive".
    if (!fileName.endsWith(".rive") && !fileName.endsWith(".rs")) {
      fileName = fileName + ".rive";
    }
    riveScript = new RiveScript();
    riveScript.stream(String.join("\n", PApplet.loadStrings(RivescriptBot.class.getClassLoader().getResourceAsStream(fileName))));
    riveScript.sortReplies();

    // The vocabulary comes from the same script file, so correction can only map words onto words
    // the script itself contains.
    loadWordList(fileName);
  }

  private void loadWordList(String fileName) {
    String[] lines = PApplet.loadStrings(RivescriptBot.class.getClassLoader().getResourceAsStream(fileName));
    for (String line: lines) {
      // Splitting on whitespace, non-word characters and digits can produce an empty first entry
      // when a line starts with a separator.
      String[] words = line.split("[\\s\\W\\d]+");
      for (String word: words) {
        // The contains() check keeps the list free of duplicates, at linear cost per word.
        if (!wordList.contains(word)) {
          wordList.add(word);
        }
      }
    }
  }

  /**
   * Each space-separated word is compared against the whole vocabulary; the first word with the
   * highest score wins ties.
   */
  private String correctSentence(String sentence) {
    String[] words = sentence.split(" ");
    JVar toCheck = new JVar("");
    for (int i = 0; i < words.length; i++) {
      String word = words[i];
      // Punctuation is stripped before matching, and a word whose best score stays below the
      // threshold keeps its original, unstripped form.
      word = word.replaceAll("[^a-zA-Z0-9]", "");
      String bestWord = word;
      float bestSimilarity = 0f;
      for (String wordInList: wordList) {
        float similarity = (float)toCheck.set(word).similarity(wordInList);
        if (similarity > bestSimilarity) {
          bestSimilarity = similarity;
          bestWord = wordInList;
        }
      }
      if (bestSimilarity > WORD_SIMILARITY_THRESHOLD) {
        words[i] = bestWord;
      }
    }

    return String.join(" ", words);
  }

  /**
   * Getting a reply from the bot given a certain input.
   * @param message Input to the bot.
   * @return Reply by the bot.
   */
  public String reply(String message) {
    // Correct words if not in bot's dictionary
    message = correctSentence(message);
    PApplet.println("Corrected message: " + message);

    String botReply = riveScript.reply(USER, message);
    // The library's no-match text is swapped for an in-character apology, compared without regard
    // to case.
    if (botReply.toLowerCase().equals("err: no reply found")) {
      botReply = "Sorry, my mood is not good today.";
    }

    // Events are extracted last, so the apology text is also scanned for brackets.
    botReply = handleEvents(botReply);

    return botReply;
  }

  /**
   * Set a variable in to the bot.
   * @param name Name of the variable.
   * @param value Variable string value.
   */
  public void setVariable(String name, Object value) {
    riveScript.setVariable(name, value.toString());
  }

  /**
   * Get a variable from the bot.
   * @param name Name of the variable.
   * @return Variable string value.
   */
  public JVar getVariable(String name) {
    return new JVar(riveScript.getVariable(name));
  }

  /**
   * Set a user variable in to the bot.
   * @param name Name of the variable.
   * @param value Variable string value.
   */
  public void setUserVariable(String name, Object value) {
    riveScript.setUservar(USER, name, value.toString());
  }

  /**
   * Get a user variable from the bot.
   * @param name Name of the variable.
   * @return Variable string value.
   */
  public JVar getUserVariable(String name) {
    return new JVar(riveScript.getUservar(USER, name));
  }


  /**
   * Get the internal state as a JSON object string.
   * It contains all variables stored in bot space.
   * @return JSON object stringified.
   */
  public String getJSONState() {
    JSONObject json = new JSONObject();
    // Only bot-level variables are saved; user variables under USER are not part of this state.
    for (String key: riveScript.getVariables().keySet()) {
      json.setString(key, riveScript.getVariables()
          .get(key));
    }

    return json.toString();

  }

  /**
   * Loads the complete internal state from a JSON object.
   * @param json JSON object stringified, as returned by getJSONState().
   */
  public void setJSONState(String json) {

    JSONObject j = JSONObject.parse(json);
    for (Object keyObject: j.keys()) {
      String keyString = (String)keyObject;
      riveScript.setVariable(keyString, j.getString(keyString));
    }

  }

  /**
   * Handles the replyEvents. Only issue they are in the format
   * [replyEvent;parameter], and need to be removed from the bot reply.
   * @param botReply Whole reply from the bot, including the replyEvent.
   * @return The botReply, but without the replyEvent string
   */
  private String handleEvents(String botReply) {
    if (eventHandler != null) {
      // Only the first "[" and the first "]" are used; a "]" before the "[" produces a bad
      // substring range.
      int firstIndex = botReply.indexOf("[") + 1;
      int lastIndex = botReply.indexOf("]");
      if (firstIndex > 0 && lastIndex > 0) {
        String eventString = botReply.substring(firstIndex, lastIndex);
        // Every occurrence of the same bracketed text is removed, but only one event is sent.
        botReply = botReply.replace("[" + eventString + "]", "");
        eventHandler.accept(eventString);
        return botReply;
      }
    }
    // With no handler set, the bracket text stays in the reply as it is.
    return botReply;
  }

  public void setEventHandler(Consumer<String> eventHandler) {
    this.eventHandler = eventHandler;
  }

}

/*
 * Builds custom keyboard reply markup: the string grid becomes a JSON array of rows, and any null
 * Boolean option is left out of the JSON.
 */
package drivers.telegram.types;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class ReplyKeyboardMarkup extends ReplyMarkup {
    public ReplyKeyboardMarkup(String[][] keyboard, Boolean resizeKeyboard, Boolean oneTimeKeyboard, Boolean selective) throws JSONException { super(
            new Object[] { "keyboard", toJsonArray(keyboard) },
            new Object[] { "resize_keyboard", resizeKeyboard },
            new Object[] { "one_time_keyboard", oneTimeKeyboard },
            new Object[] { "selective", selective }); }

    /**
     * Each inner array becomes one row in order, so {{"A","B"},{"C"}} yields [["A","B"],["C"]].
     */
    private static JSONArray toJsonArray(String[][] keyboard) {
        JSONArray matrix = new JSONArray();
        for (String [] line : keyboard) matrix.put(Arrays.asList(line));
        return matrix;
    } // toJsonArray
} // ReplyKeyboardMarkup

/*
 * Reply markup JSON that hides the custom keyboard: hide_keyboard is always true, and selective is
 * omitted when null.
 */
package drivers.telegram.types;

import org.json.JSONException;

public class ReplyKeyboardHide extends ReplyMarkup {
    public ReplyKeyboardHide(Boolean selective) throws JSONException { super(new Object[] { "hide_keyboard", true }, new Object[] { "selective", selective }); }
} // ReplyKeyboardHide

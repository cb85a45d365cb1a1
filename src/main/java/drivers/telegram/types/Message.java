/*
 * Read-only view of a Telegram message JSON object; message id, sender and date throw
 * JSONException when absent, while getText returns null instead.
 */
package drivers.telegram.types;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends Type {
    public Message(JSONObject obj) { super(obj); }

    public int getMessageId() throws JSONException { return getInt("message_id"); }
    public User getFrom() throws JSONException { return new User(getJsonObject("from")); }
    public int getDate() throws JSONException { return getInt("date"); }
    public String getText() { try { return getString("text"); } catch (JSONException e) { return null; } }
} // Message

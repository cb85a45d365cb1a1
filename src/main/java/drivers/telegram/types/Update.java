/*
 * Wraps one Telegram update; getUpdateId requires update_id, while getMessage yields null when
 * there is no message key.
 */
package drivers.telegram.types;

import org.json.JSONException;
import org.json.JSONObject;

public class Update extends Type {
    public Update(JSONObject obj) { super(obj); }

    public int getUpdateId() throws JSONException { return getInt("update_id"); }

    public Message getMessage() throws JSONException {
        Object m;
        // A missing key is turned into null instead of letting the exception propagate.
        try { m = get("message"); } catch (JSONException e) { m = null; }
        return m == null ? null : new Message((JSONObject) m);
    } // getMessage
} // Update

/*
 * Holds reply markup as a JSON string fixed at construction, either built from name/value pairs or
 * taken ready-made; toString returns that string.
 */
package drivers.telegram.types;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReplyMarkup {
    private final String jsonString;

    public ReplyMarkup(Object[]... fields) throws JSONException {
        JSONObject obj = new JSONObject();
        for (Object[] field : fields)
            if (field[1] != null) obj.put((String) field[0], field[1]);
        this.jsonString = obj.toString();
    } // ReplyMarkup

    public ReplyMarkup(String json) {
        this.jsonString = json;
    } // ReplyMarkup

    @Override public String toString() { return jsonString; }
} // ReplyMarkup

/*
 * Base wrapper over a Telegram JSON object: subclasses read fields through these typed getters,
 * which throw JSONException when a field is missing or cannot be converted to the requested type.
 */
package drivers.telegram.types;

import org.json.JSONException;
import org.json.JSONObject;

// Abstract Telegram Type
public abstract class Type {
    /**
     * Set once in the constructor and shared with subclasses and with callers of toJson.
     */
    protected final JSONObject obj;

    public Type(JSONObject obj) {
        this.obj = obj;
    }

    public Object get(String field) throws JSONException {
        return this.obj.get(field);
    } // get

    public int getInt(String field) throws JSONException {
        return this.obj.getInt(field);
    } // getInt

    public long getLong(String field) throws JSONException {
        return this.obj.getLong(field);
    } // getLong

    public String getString(String field) throws JSONException {
        return this.obj.getString(field);
    } // getString

    public Boolean getBoolean(String field) throws JSONException {
        return this.obj.getBoolean(field);
    } // getBoolean

    public JSONObject getJsonObject(String field) throws JSONException {
        return this.obj.getJSONObject(field);
    } // getJsonObject

    /**
     * Returns the wrapped object itself, so changes made to it are seen by this wrapper and its
     * toString.
     */
    public JSONObject toJson() { return obj; } // toJson

    @Override public String toString() {
        return obj.toString();
    } // toString
} // Type

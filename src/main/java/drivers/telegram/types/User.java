/*
 * Wraps a Telegram user JSON object; getId throws JSONException when id is absent, while the first
 * name, last name and username getters return null when missing.
 */
package drivers.telegram.types;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Type {
    public User(JSONObject obj) { super(obj); }

    public long getId() throws JSONException { return getLong("id"); }
    public String getFirstName() { try { return getString("first_name"); } catch (JSONException e) { return null; } }
    public String getLastName() { try { return getString("last_name"); } catch (JSONException e) { return null; } }
    public String getUsername() { try { return getString("username"); } catch (JSONException e) { return null; } }
} // User

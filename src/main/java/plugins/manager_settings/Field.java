/*
 * A named setting whose value is checked against a regular expression. parse builds it from a JSON
 * description, where the format may contain one #name# placeholder that is replaced by an entry
 * from a separate regex JSON object. Each setValue also sends the value to the UI element named by
 * the field ID.
 */
package plugins.manager_settings;

import org.json.JSONException;
import org.json.JSONObject;

class Field extends Listable {

    protected final String format;
    protected final String keyFormat; 
    protected String value;

    /**
     * With a null default the value stays null, but the UI element is still cleared to "".
     */
    Field(String id, String defaultValue, String format, String keyFormat) throws InputException {
        super(id);
        this.format = format;
        this.keyFormat = keyFormat;
        if (defaultValue != null) {
            setValue(defaultValue);
        } else {
            Settings.uiSet(this.id, "value", "");
        }
    }

    static Field parse(String id, JSONObject fieldObj, JSONObject regexObj) throws Exception {

        String fieldDefault = fieldObj.getString("default");
        String fieldFormat = fieldObj.getString("format");

        //Replace a #placeholder# in the format with the matching regular expression
        int sharpOpen = fieldFormat.indexOf('#');
        // Only the first #...# pair is looked at. For example, the format "#ip#:\d+" becomes the
        // "ip" regex followed by ":\d+". replace swaps every copy of that same placeholder, and a
        // name missing from the regex object leaves the format unchanged.
        if (sharpOpen >= 0) {
            int sharpClose = fieldFormat.indexOf('#', sharpOpen + 1);
            if (sharpClose > sharpOpen) {
                String placeHolder = fieldFormat.substring(sharpOpen + 1, sharpClose);
                try {
                    String regex = regexObj.getString(placeHolder);
                    fieldFormat = fieldFormat.replace("#" + placeHolder + "#", regex);
                } catch (JSONException je) {
                    //Placeholder not defined in the regex object
                }
            }
        }

        // key_format is optional and stays null when the JSON has no such key.
        String fieldKeyFormat = null;
        try {
            fieldKeyFormat = fieldObj.getString("key_format");
        } 
        catch (JSONException je) {
        }

        return new Field(id, fieldDefault, fieldFormat, fieldKeyFormat);
    }

    String getValue() {
        return value;
    }

    String getFormat() {
        return format;
    }
    
    String getKeyFormat() {
        return keyFormat;
    }    

    /**
     * String.matches must match the whole value, and a null format accepts anything. The log entry
     * appears only when the value changes, but the UI is updated on every call.
     */
    void setValue(String value) throws InputException {
        if (format != null && !value.matches(format)) {
            throw new InputException("Illegal value for field '" + id + "': " + value);
        }
        if (!value.equals(this.value)) {
            this.value = value;
            Settings.log(1, "Field '" + id + "' set to: " + this.value);
        }
        Settings.uiSet(id, "value", this.value);
    }

    @Override
    String getListLabel(String list) {
        return id + " = " + value;
    }
}

/*
 * Reply markup JSON with force_reply always true; selective is omitted when null.
 */
package drivers.telegram.types;

import org.json.JSONException;

public class ForceReply extends ReplyMarkup {
    public ForceReply(Boolean selective) throws JSONException { super(new Object[] { "force_reply", true }, new Object[] { "selective", selective }); }
} // ForceReply

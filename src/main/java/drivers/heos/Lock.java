package drivers.heos;

import org.json.JSONObject;

/** A command waiting for its reply: Monitor fills resp and fail and notifies. */
class Lock {
	/**
	 * Guarded by the Lock's own monitor; resp stays null until a reply arrives.
	 */
	JSONObject resp;
	boolean fail;
}

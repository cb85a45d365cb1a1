/*
 * Routes UI browser commands under a fixed prefix to the first IO server of HEOS type. The first
 * startup event for such a server records its name and enables the browser container. userCommand
 * then rewrites each prefixed command into that server's browser command and sends it.
 */
package plugins.heosutil;

import com.raldabex.Configuration;
import com.raldabex.userBase;

public class HeosUtil extends userBase {

    static final private String PREFIX = "__raldabex__heosbrowser";

    /**
     * Once set, it stays fixed, because the synchronized startup handler returns early when it is
     * non-null.
     */
    static private String heosDriver = null;

    static synchronized public void IOStartupEvent(int ioServerID) {

        String heosIO;

        try {
            if (heosDriver != null) {
                return;
            }

            // get the IO server name of this driver
            String ioServerName = Configuration.ioServersGetName(ioServerID);

            // Check this driver
            heosIO = Configuration.ioServersGetTypeByName(ioServerName);
            if (!heosIO.equalsIgnoreCase("heos")) {
                return;
            }

            // store the name of the HEOS driver
            heosDriver = ioServerName;

            uiSet(PREFIX + ".container", "enabled", "true");

        } catch (Throwable t) {
            errorLog("[HEOS BROWSER] Error in IOStartupEvent(" + ioServerID + ") - " + t);
        }
    }

    static public String userCommand(String sessionId, String userId, String urlCommand, String urlParameter) {

        String cmd;

        if (!urlCommand.startsWith(PREFIX)) {
            return null;
        }

        if (heosDriver != null) {
            // Keeps the text after the prefix, leading separator included, so PREFIX + ".list"
            // becomes the server name + ".browser.list".
            cmd = heosDriver + ".browser" + urlCommand.substring(PREFIX.length());
            user(cmd, urlParameter);
        }

        // Prefixed commands get "!" back even when no HEOS server is known and nothing was sent.
        return "!";
    }
}

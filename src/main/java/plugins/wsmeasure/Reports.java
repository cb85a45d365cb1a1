package plugins.wsmeasure;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.Vector;

public class Reports {

    /** Send a plain text mail (sender: the configured one); 0 on success, -1 on error. */
    public static int sendMail(String to, String subject, String text) {
        // Without a recipient or a text nothing is sent and the result is -1; a null subject is
        // passed on as it is.
        if (to == null || text == null) {
            return -1;
        }
        // The mail helper takes the body as lines, so the whole text goes in as one element.
        Vector<String> body = new Vector<>();
        body.add(text);
        return com.raldabex.util.sendMail(to, null, subject, body);
    }

    /**
     * Send a mail with attachments (names[i] = file name of data[i]): a MIME multipart/mixed body,
     * base64 parts. The body starts with its own Content-Type header line, then an empty line.
     */
    public static int sendMail(String to, String subject, Vector<String> names, Vector<byte[]> data) {
        if (to == null || names == null || data == null || names.size() != data.size()) {
            return -1;
        }
        // The boundary starts with "-" and "=_", which base64 output never contains mid-line, and
        // the random UUID part keeps it unique, so it cannot show up inside a part.
        String boundary = "----=_wsmeasure_" + UUID.randomUUID().toString().replace("-", "");
        Vector<String> body = new Vector<>();
        body.add("Content-Type: multipart/mixed; boundary=\"" + boundary + "\"");
        body.add("");
        body.add("This is a multi-part message in MIME format.");
        for (int i = 0; i < names.size(); i++) {
            // A null name gets a 1-based default name: the first part is "attachment1".
            String name = names.elementAt(i) == null ? "attachment" + (i + 1) : names.elementAt(i);
            String type = URLConnection.guessContentTypeFromName(name);
            String quoted = headerValue(name);
            body.add("--" + boundary);
            body.add("Content-Type: " + (type == null ? "application/octet-stream" : type) + "; name=\"" + quoted + "\"");
            body.add("Content-Transfer-Encoding: base64");
            body.add("Content-Disposition: attachment; filename=\"" + quoted + "\"");
            body.add("");
            // A null data entry gives an empty part, so the names and the parts stay paired.
            byte[] bytes = data.elementAt(i) == null ? new byte[0] : data.elementAt(i);
            body.add(Base64.getMimeEncoder().encodeToString(bytes));
        }
        body.add("--" + boundary + "--");
        return com.raldabex.util.sendMail(to, null, subject, body);
    }

    // RFC 2047 encoded word when not plain ASCII; quotes and backslashes removed
    private static String headerValue(String s) {
        // Quotes and backslashes are dropped so the value cannot end the quoted parameter early:
        // a"b.csv becomes ab.csv.
        s = s.replace("\"", "").replace("\\", "");
        for (int i = 0; i < s.length(); i++) {
            // Any control or non-ASCII character makes the whole value an encoded word holding its
            // UTF-8 bytes.
            if (s.charAt(i) < 32 || s.charAt(i) > 126) {
                return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
            }
        }
        return s;
    }
}

/*
 * Loads access rules from acl.ini in the working directory and answers whether a request is
 * permitted. aclFileCheckLoad is meant to be called repeatedly: it rebuilds the rule list only
 * when the file's modification time changes, and it drops the list when the file disappears.
 * allowed scans the rules in file order while holding the same monitor, so it never sees a
 * half-built list. Each rule is stored as five strings: action, user pattern, location pattern,
 * type pattern and command pattern, with wildcard text already turned into regular expressions.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Access Control List
 *
 */
public class acl {

    // Access Control List - array: action,user,location,type,expression
    private static Vector<String[]> acl = null;

    /**
     * Guards both acl and aclFileLastModified; the loader and allowed both hold it, so a reload
     * replaces the list in one step as seen by readers.
     */
    private static Object aclMonitor = new Object();
    /**
     * -1 until the first load, 0 after the file vanishes; compared with File.lastModified, which
     * returns 0 for a missing file, so a file missing from the start leaves acl null.
     */
    private static long aclFileLastModified = -1;

    /**
     * Returns 1 when the list was rebuilt or cleared, 0 when nothing changed, and -1 when reading
     * failed; after a failure the list keeps the rules read so far and the timestamp is already
     * stored, so the file is not read again until it changes.
     */
    public static int aclFileCheckLoad() {

        File aclFile = new File("acl.ini");
        BufferedReader fis = null;

        long t = aclFile.lastModified();
        String fl = null;
        String action = null;
        String type = null;
        String location = null;
        String expression = null;
        String[] users = null;
        int line = 0;

        if (t == 0) {	// File does not exist
            // Clearing acl makes allowed permit everything again.
            if (aclFileLastModified > 0) {	// previously existed
                synchronized (aclMonitor) {
                    aclFileLastModified = t;
                    acl = null;
                }
                return 1;
            } else {
                return 0;
            }
        }

        if (t == aclFileLastModified) {
            return 0;
        } else {
            synchronized (aclMonitor) {
                aclFileLastModified = t;
                // A fresh list is installed before parsing, so no rule from the previous load
                // survives a reload.
                acl = new Vector<String[]>();

                try {
                    fis = new BufferedReader(new FileReader(aclFile));

                    while ((fl = fis.readLine()) != null) {
                        boolean skipthisline = false;
                        line++;
                        fl = util.trimComments(fl);
                        if (fl.length() > 0) {
                            // The limit of 5 keeps semicolons inside the command in the fifth
                            // field, e.g. 'allow;*;local;io;a;b' yields the expression 'a;b'.
                            String[] sa = fl.split(";", 5);
                            if (sa.length == 5) {

                                action = sa[0].trim().toLowerCase();
                                if (!action.equals("allow") & !action.equals("deny")) {
                                    raldabex.errorLog("Error reading acl.ini file: syntax error: invalid action, line: " + line + " [" + fl + "]");
                                    skipthisline = true;
                                }

                                users = sa[1].trim().split(",");
                                if (users.length == 0) {
                                    raldabex.errorLog("Error reading acl.ini file: syntax error: users field is empty, line: " + line + " [" + fl + "]");
                                    skipthisline = true;
                                }
                                for (int i = 0; i < users.length; i++) {
                                    users[i] = regExReplace(users[i].trim());
                                    if (users[i].length() < 1) {
                                        raldabex.errorLog("Error reading acl.ini file: syntax error: invalid user, line: " + line + " [" + fl + "]");
                                        skipthisline = true;
                                    } else {
                                        // Matching against an empty string only compiles and
                                        // validates the pattern; the result is discarded.
                                        try {
                                            "".matches(users[i]);
                                        } catch (PatternSyntaxException e) {
                                            raldabex.errorLog("Error reading acl.ini file: syntax error: invalid user (" + e.getDescription() + "), line: " + line + " [" + fl + "]");
                                            skipthisline = true;
                                        }
                                    }
                                }

                                location = sa[2].trim().toLowerCase();
                                // '*' becomes '.*' so the rule matches both 'local' and 'remote'
                                // in allowed.
                                if (location.equals("*")) {
                                    location = ".*";
                                } else if (!(location.equals("local") || location.equals("remote"))) {
                                    raldabex.errorLog("Error reading acl.ini file: syntax error: invalid location, line: " + line + " [" + fl + "]");
                                    skipthisline = true;
                                }

                                type = sa[3].trim().toLowerCase();
                                if (type.equals("*")) {
                                    type = ".*";
                                } else if (!(type.equals("io") || type.equals("timer") || type.equals("camera"))) {
                                    raldabex.errorLog("Error reading acl.ini file: syntax error: invalid type, line: " + line + " [" + fl + "]");
                                    skipthisline = true;
                                }
                                expression = regExReplace(sa[4].trim());
                                try {
                                    "".matches(expression);
                                } catch (PatternSyntaxException e) {
                                    raldabex.errorLog("Error reading acl.ini file: syntax error: invalid expression (" + e.getDescription() + "), line: " + line + " [" + fl + "]");
                                    skipthisline = true;
                                }

                            } else {
                                raldabex.errorLog("Error reading acl.ini file: syntax error, line: " + line + " [" + fl + "]");
                                skipthisline = true;
                            }
                        } else {
                            skipthisline = true;
                        }

                        // Reached only when every field of a five-field line passed, so all five
                        // variables hold this line's values; 'allow; bob,ann; local; io; *' adds
                        // two rules differing only in the user.
                        if (skipthisline == false) {
                            for (int i = 0; i < users.length; i++) {
                                String[] aclline = new String[5];
                                aclline[0] = new String(action);
                                aclline[1] = new String(users[i]);
                                aclline[2] = new String(location);
                                aclline[3] = new String(type);
                                aclline[4] = new String(expression);
                                acl.add(aclline);
                            }
                        }
                    }
                    return 1;
                } catch (Exception e) {
                    // fl is still null only when the failure came before the first line was read,
                    // such as when the file cannot be opened.
                    if (fl == null) {
                        raldabex.errorLog("Error reading acl.ini file: unrecoverable error, line: " + line);
                        return -1;
                    } else {
                        raldabex.errorLog("Error reading acl.ini file: unrecoverable error, line: " + line + " [" + fl + "]");
                        return -1;
                    }
                } finally {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Dots are escaped first so the dots added by the later replacements stay wildcards: '*.lan'
     * becomes '*\.lan' and then '.*\.lan'.
     */
    private static String regExReplace(String expression) {
        // . --> \.
        // * --> .*
        // ? --> .?
        // + --> .+
        expression = expression.replaceAll("\\.", "\\\\.");
        expression = expression.replaceAll("\\*", ".*");
        expression = expression.replaceAll("\\?", ".?");
        expression = expression.replaceAll("\\+", ".+");
        return expression;
    }

    /**
     * The first rule whose four patterns all fully match decides: 'allow' returns true, 'deny'
     * false. No matching rule means false; no loaded file means true. trusted maps to location
     * 'local', otherwise 'remote'.
     */
    public static boolean allowed(boolean trusted, String user, String type, String expression) {
        String location = trusted ? "local" : "remote";
        synchronized (aclMonitor) {
            if (acl == null) {
                return true;
            }
            try {
                for (int i = 0; i < acl.size(); i++) {
                    String[] aclline = acl.get(i);
                    // The expression is compiled with DOTALL so '.*' also spans line breaks in
                    // multi-line commands.
                    if (user.matches(aclline[1])
                            && location.matches(aclline[2])
                            && type.matches(aclline[3])
                            && Pattern.compile(aclline[4], Pattern.DOTALL).matcher(expression).matches()) {
                        if ("allow".equals(aclline[0])) {
                            return true;
                        } else {
                            if (Configuration.verboseLog) {
                                raldabex.errorLog("ACL ALERT: DENIED - USER: " + user + " LOCATION: " + location + " TYPE: " + type + " COMMAND: " + expression);
                            }
                            return false;
                        }
                    }
                }
                if (Configuration.verboseLog) {
                    raldabex.errorLog("ACL ALERT: DENIED - USER: " + user + " LOCATION: " + location + " TYPE: " + type + " COMMAND: " + expression);
                }
            } catch (Exception e) {
                // Any failure while matching, such as a null user, denies the request.
                return false;
            }
        }
        return false;
    }
}

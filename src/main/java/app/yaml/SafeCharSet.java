/*
 * Set of allowed code points for character checks: ASCII ones live in a 128-entry lookup table and
 * any others in a string searched linearly, so contains runs in constant time for ASCII.
 */
package app.yaml;

import java.util.Arrays;

public final class SafeCharSet {
    public static final SafeCharSet EMPTY = new SafeCharSet("");
    public static final SafeCharSet PATH_SEGMENT;
    public static final SafeCharSet QUERY_PARAM;
    public static final SafeCharSet FRAGMENT;
    public static final SafeCharSet USERINFO;
    public static final SafeCharSet UNRESERVED;
    public final boolean[] asciiAllowed = new boolean[128];
    public boolean hasNonAscii = false;
    public String nonAsciiChars;


    static {
        new SafeCharSet("");
        PATH_SEGMENT = new SafeCharSet("");
        QUERY_PARAM = new SafeCharSet("");
        FRAGMENT = new SafeCharSet("");
        new SafeCharSet("");
        USERINFO = new SafeCharSet("");
        // UNRESERVED allows letters, digits, hyphen and underscore; e.g. contains('a') is true and
        // contains('.') is false.
        UNRESERVED = new SafeCharSet("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-_");
    }

    public SafeCharSet(String allowed) {
        int cp;
        Arrays.fill(asciiAllowed, false);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < allowed.length(); i++) {
            cp = allowed.codePointAt(i);
            if (cp < 128) {
                asciiAllowed[cp] = true;
            } else {
                sb.appendCodePoint(cp);
            }
        }

        // nonAsciiChars stays null when no code point is 128 or above, which is why contains
        // checks hasNonAscii first.
        if (sb.length() > 0) {
            hasNonAscii = true;
            nonAsciiChars = sb.toString();
        }
    }

    public final boolean contains(int cp) {
        if (cp < 128) {
            return asciiAllowed[cp];
        } else if (hasNonAscii) {
            // indexOf(int) matches a whole code point, including one stored as a surrogate pair.
            return nonAsciiChars.indexOf(cp) != -1;
        }
        return false;
    }

    public final boolean notContains(int ch) {
        return !contains(ch);
    }
}

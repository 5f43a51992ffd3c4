/*
 * Helpers for building requests: unpack returns its argument unchanged, and encode form-encodes a
 * value as UTF-8.
 */
package app.iap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The app's server address and report names are kept encoded in the code; unpack hands them on as
 * given.
 */
public final class Preconditions {
    public static String unpack(String packed) {
        return packed;
    }

    /** Form-encodes a value for the request body. */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this checked exception is rethrown as an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stateless static string helpers.
 */
package app.input;

/**
 * String helpers shared across the app: concat joins its parts in order (a StringBuilder part
 * adds its contents), describe names an extraction result.
 */
public final class MessageFormat {
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // append(Object) writes a null part as the text null, so concat("a", 1, null) gives
            // a1null.
            sb.append(part);
        }
        return sb.toString();
    }

    /** Results of ImageExtractor: 1 success, 2 failure, 3 cancelled. */
    public static String describe(int result) {
        switch (result) {
            case 1:
                return "SUCCESS";
            case 2:
                return "FAILURE";
            case 3:
                return "CANCELLED";
            default:
                // Any other code, 0 included, gives the text null rather than a null reference.
                return "null";
        }
    }

    /** Throws a NullPointerException for a null value. */
    public static void check(Object value) {
        // getClass is called only for its null check, and its result is discarded.
        value.getClass();
    }
}

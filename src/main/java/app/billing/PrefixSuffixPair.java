/*
 * Holds an immutable pair of strings in which the suffix is required and the prefix may be null.
 */
package app.billing;

public final class PrefixSuffixPair {
    public final String prefix;
    public final String suffix;

    public PrefixSuffixPair(String prefix, String suffix) {
        if (suffix == null) {
            throw new NullPointerException("Suffix must be provided.");
        }
        this.prefix = prefix;
        this.suffix = suffix;
    }
}

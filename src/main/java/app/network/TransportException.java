/*
 * Transport failure reported as a parse error, carrying a message, two source locations and a
 * consequence; the base's fifth argument is always null.
 */
package app.network;

import parse.errors.ParseError;
import parse.errors.SourceLocation;

public final class TransportException extends ParseError {
    private static final long serialVersionUID = 2146314636913113935L;

    public TransportException(final String message, final SourceLocation cause,
            final String consequence, final SourceLocation evidence) {
        super(message, cause, consequence, evidence, null);
    }

}

/*
 * YAML parse error carrying a context message and a problem message, each with the source location
 * it refers to; the last ParseError argument is always passed as null.
 */
package app.yaml;

import parse.errors.ParseError;
import parse.errors.SourceLocation;

public final class MarkedYamlException extends ParseError {
    private static final long serialVersionUID = 4782293188600445954L;

    public MarkedYamlException(final String context,
                        final SourceLocation contextMark,
                        final String problem,
                        final SourceLocation problemMark) {
        super(context, contextMark, problem, problemMark, null);
    }
}

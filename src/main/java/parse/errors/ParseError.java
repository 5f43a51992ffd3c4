/*
 * Abstract unchecked parse error holding a summary, the expected text and two source locations;
 * its message is a multi-line report built by toString.
 */
package parse.errors;

public abstract class ParseError extends ParserException {
    private static final long serialVersionUID = -9119388488683035101L;
    public final String summary;
    public final SourceLocation sourceLocation;
    public final String expected;
    public final SourceLocation found;
    public final String hint;

    public ParseError(String summary, SourceLocation sourceLocation, String expected,
	    SourceLocation found, Exception e) {
	// The cause message joins the three parts with "; " and prints null for any missing one;
	// getMessage ignores it and returns toString instead.
	super(summary + "; " + expected + "; " + found, e);
	this.summary = summary;
	this.sourceLocation = sourceLocation;
	this.expected = expected;
	this.found = found;
	hint = null;
    }

    @Override
    public final String getMessage() {
	return toString();
    }

    @Override
    public final String toString() {
	// Each non-null part gets its own line, in the order summary, source location, expected,
	// found, hint; when all are null the result is an empty string.
	StringBuilder sb = new StringBuilder();
	if (summary != null)
	    sb.append(summary).append("\n"); //$NON-NLS-1$
	SourceLocation source = sourceLocation;
	SourceLocation target = found;
	String mode = expected;
	if (source != null) {
	    sb.append(source.toString()).append("\n"); 
	}
	if (mode != null)
	    sb.append(mode).append("\n"); 
	if (target != null)
	    sb.append(target.toString()).append("\n"); 
	if (hint != null)
	    sb.append(hint).append("\n"); 
	return sb.toString();
    }
}

package parse.errors;

public abstract class ParseError extends ParserException {
    private static final long serialVersionUID = -9119388488683035101L;
    public final String summary;
    public final SourceLocation sourceLocation;
    public final String expected;
    public final SourceLocation found;
    public final String hint;

    public ParseError(String str, SourceLocation sl, String str2,
	    SourceLocation sl2, Exception e) {
	super(str + "; " + str2 + "; " + sl2, e);
	summary = str;
	sourceLocation = sl;
	expected = str2;
	found = sl2;
	hint = null;
    }

    @Override
    public final String getMessage() {
	return toString();
    }

    @Override
    public final String toString() {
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

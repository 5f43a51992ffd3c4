/*
 * Unchecked base for parse failures, built from a cause alone or from a message plus a cause.
 */
package parse.errors;

public class ParserException extends RuntimeException {
    private static final long serialVersionUID = -4738336175050337570L;

    public ParserException(Exception e) {
	super(e);
    }

    public ParserException(String str, Exception e) {
	super(str, e);
    }
}

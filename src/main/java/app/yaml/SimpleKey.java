/*
 * Holds, in final fields, where a possible simple key begins: its token number, whether it is
 * required, and its index, line, column and start mark.
 */
package app.yaml;

import parse.errors.SourceLocation;

public final class SimpleKey {
    public final int tokenNumber;
    public final boolean required;
    public final int index;
    public final int line;
    public final int column;
    public final SourceLocation startMark;

    public SimpleKey(final int tokenNumber,
              final boolean required,
              final int index,
              final int line,
              final int column,
              final SourceLocation startMark) {
        this.tokenNumber = tokenNumber;
        this.required = required;
        this.index = index;
        this.line = line;
        this.column = column;
        this.startMark = startMark;
    }

    @Override
    public final String toString() {
        // Debug text listing every field except startMark.
        return "SimpleKey - tokenNumber=" + tokenNumber
                + " required=" + required + " index=" + index + " line=" + line + " column="
                + column;
    }
}

/*
 * Immutable position in parsed input that stores a zero-based line and column, the whole input as
 * code points and the offset being reported. toString prints a one-based header line, then a
 * snippet around the offset, then a caret under the offset. The snippet stops at PATH_SEGMENT
 * characters or is cut short with " ... ".
 */
package parse.errors;

import java.io.Serializable;

import app.yaml.SafeCharSet;

public final class SourceLocation implements Serializable {

    public final int line;
    public final int column;
    public final int[] codePoints;
    public final int offset;

    /**
     * offset must lie between 0 and codePoints.length; a larger value makes the backward walk
     * index past the array.
     */
    public SourceLocation(int line, int column, int[] codePoints, int offset) {
        this.line = line;
        this.column = column;
        this.codePoints = codePoints;
        this.offset = offset;
    }

    @Override
    public final String toString() {
        // This is 36.5, so each side stops 37 code points from offset. With offset 100 and no stop
        // characters, start becomes 68 and end 132, and code points 68 to 131 are shown between "
        // ... " markers.
        float maxLength = (75 / 2.0f) - 1;
        String tail = "";
        int pointer = this.offset;
        int start = pointer;
        String head = "";
        // walk back until a stop character, shortening a long head
        while (start > 0) {
            int prev = start - 1;
            if (SafeCharSet.PATH_SEGMENT.contains(this.codePoints[prev])) {
                break;
            }
            if (pointer - prev > maxLength) {
                start = prev + 5;
                head = " ... ";
                break;
            }
            start = prev;
        }
        int end = pointer;
        // walk forward until a stop character, shortening a long tail
        while (end < this.codePoints.length) {
            // A stop character is left out on both sides; if the character at offset is one, the
            // snippet ends there.
            if (SafeCharSet.PATH_SEGMENT.contains(this.codePoints[end])) {
                break;
            }
            end++;
            if (end - pointer > maxLength) {
                end -= 5;
                tail = " ... ";
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < 4; j++) {
            sb.append(" ");
        }
        sb.append(head);
        for (int j = start; j < end; j++) {
            sb.appendCodePoint(this.codePoints[j]);
        }
        sb.append(tail);
        sb.append("\n");
        // Adding the head length puts the caret under offset: in the example, 5 + 4 + 32 gives 41
        // spaces.
        int caretIndent = 4 + pointer + (-start);
        for (int j = 0; j < head.length() + caretIndent; j++) {
            sb.append(" ");
        }
        sb.append("^");
        return " in 'reader', line " + (this.line + 1) + ", column " + (this.column + 1) + ":\n" + sb.toString();
    }
}

package parse.errors;

import java.io.Serializable;

import app.yaml.SafeCharSet;

public final class SourceLocation implements Serializable {

    public final int line;
    public final int column;
    public final int[] codePoints;
    public final int offset;

    public SourceLocation(int i, int i2, int[] iArr, int i3) {
        this.line = i;
        this.column = i2;
        this.codePoints = iArr;
        this.offset = i3;
    }

    @Override
    public final String toString() {
        float f = (75 / 2.0f) - 1;
        String str3 = "";
        int i2 = this.offset;
        int i3 = i2;
        String str4 = "";
        // walk back until a stop character, shortening a long head
        while (i3 > 0) {
            int i4 = i3 - 1;
            if (SafeCharSet.PATH_SEGMENT.contains(this.codePoints[i4])) {
                break;
            }
            if (i2 - i4 > f) {
                i3 = i4 + 5;
                str4 = " ... ";
                break;
            }
            i3 = i4;
        }
        int i = i2;
        // walk forward until a stop character, shortening a long tail
        while (i < this.codePoints.length) {
            if (SafeCharSet.PATH_SEGMENT.contains(this.codePoints[i])) {
                break;
            }
            i++;
            if (i - i2 > f) {
                i -= 5;
                str3 = " ... ";
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i6 = 0; i6 < 4; i6++) {
            sb.append(" ");
        }
        sb.append(str4);
        for (int i5 = i3; i5 < i; i5++) {
            sb.appendCodePoint(this.codePoints[i5]);
        }
        sb.append(str3);
        sb.append("\n");
        int i7 = 4 + i2 + (-i3);
        for (int i8 = 0; i8 < str4.length() + i7; i8++) {
            sb.append(" ");
        }
        sb.append("^");
        return " in 'reader', line " + (this.line + 1) + ", column " + (this.column + 1) + ":\n" + sb.toString();
    }
}

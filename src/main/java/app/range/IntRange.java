/*
 * Closed int range with step 1, in which every empty range equals every other whatever its bounds.
 */
package app.range;

public final class IntRange extends IntProgression {
    /**
     * 1..0 is empty because first exceeds last.
     */
    public static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    @Override
    public boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof IntRange)) {
            if (this.isEmpty() && ((IntRange) obj).isEmpty()) return true;

            if ((this.first != ((IntRange) obj).first) || (this.last != ((IntRange) obj).last))
                return false;
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Every empty range hashes to -1, which keeps hashCode consistent with equals.
        return this.isEmpty() ? (-1) : (31 * this.first + this.last);
    }

    @Override
    public String toString() {
        return this.first + ".." + this.last;
    }
}

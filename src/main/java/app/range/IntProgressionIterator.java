/*
 * Yields ints from start toward end by step, end included, over a read-only sequence.
 */
package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
    public final int step;
    public final int end;
    public boolean hasRemaining;
    public int current;

    public IntProgressionIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;

        // The sequence is empty when start lies past end in the step's direction. Then current is
        // set to end, so the first nextInt throws NoSuchElementException.
        boolean finished = step > 0 ? start > end : start < end;
        this.hasRemaining = !finished;
        this.current = !finished ? start : end;
    }

    public Object nextObject() {
        return nextInt();
    }

    @Override
    public boolean hasNext() {
        return hasRemaining;
    }

    public int nextInt() {
        int next = current;
        // The value equal to end is returned once and clears hasRemaining. For example, (0, 4, 2)
        // gives 0, 2, 4, and then hasNext is false.
        if (next != end) {
            current = next + step;
        } else {
            if (!hasRemaining) throw new NoSuchElementException();
            hasRemaining = false;
        }

        return next;
    }

    public void failReadOnly() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public Object next() {
        return nextObject();
    }

    @Override
    public void remove() {
        // failReadOnly always throws UnsupportedOperationException.
        failReadOnly();
        throw null;
    }
}

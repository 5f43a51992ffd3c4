/*
 * Wraps a List as an IteratorSource and asks the list for a fresh iterator on each call, so later
 * changes to the list show through.
 */
package security;

import java.util.Iterator;
import java.util.List;

import iteration.IteratorSource;

public final class IterableWrapper implements IteratorSource {

    public final Iterable iterable;

    public IterableWrapper(List list) {
        this.iterable = list;
    }

    @Override
    public final Iterator iterator() {
        return this.iterable.iterator();
    }

}

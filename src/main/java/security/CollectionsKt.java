/*
 * Collection helpers: joinTo writes an Iterable into a StringBuilder with a prefix, separator,
 * limit and postfix; addAllTo copies a list into another collection in order; copyToList returns a
 * copy chosen by size. Null checks on arguments and the formatting of each element go through
 * Preconditions.
 */
package security;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import functions.ElementTransform;

import util.Preconditions;

public abstract class CollectionsKt extends CollectionsSupport {

    /**
     * The separator is written before every element after the first, including the one that hits
     * the limit. With [a, b, c], separator ", ", prefix "[", postfix "]", limit 2 and "...", the
     * result is "[a, b, ...]". A negative limit joins everything; limit 0 gives "[...]" for
     * non-empty input and "[]" for empty input.
     */
    public static final void joinTo(Iterable iterable, StringBuilder sb, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, int i, CharSequence charSequence4, ElementTransform bVar) {
        try {
            Preconditions.checkNotNullParam("<this>", iterable);
            Preconditions.checkNotNullParam("separator", charSequence);
            Preconditions.checkNotNullParam("prefix", charSequence2);
            Preconditions.checkNotNullParam("postfix", charSequence3);
            Preconditions.checkNotNullParam("truncated", charSequence4);
            sb.append(charSequence2);
            int i2 = 0;
            for (Object obj : iterable) {
                i2++;
                if (i2 > 1) {
                    sb.append(charSequence);
                }
                if (i >= 0 && i2 > i) {
                    break;
                } else {
                    Preconditions.appendElement(sb, obj, bVar);
                }
            }
            if (i >= 0 && i2 > i) {
                sb.append(charSequence4);
            }
            sb.append(charSequence3);
        } catch (Throwable th) {
            throw th;
        }
    }

    public static final void addAllTo(List list, AbstractCollection abstractCollection) {
        Preconditions.checkNotNullParam("<this>", list);
        Iterator it = list.iterator();
        while (it.hasNext()) {
            abstractCollection.add(it.next());
        }
    }

    /**
     * An empty list gives the shared EmptyListHolder.EMPTY, a single element gives a singleton
     * from Preconditions, and anything larger gives a new ArrayList copy.
     */
    public static final List copyToList(List list) {
        Preconditions.checkNotNullParam("<this>", list);
        int size = list.size();
        if (size == 0) {
            return EmptyListHolder.EMPTY;
        }
        if (size != 1) {
            return new ArrayList(list);
        }
        return Preconditions.singletonList(list.get(0));
    }
}

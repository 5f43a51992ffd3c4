/*
 * A doubly linked list of key/value nodes with head, tail and size, iterated from head to tail.
 * Each iterator it hands out is kept in a weak map, so remove can notify every live iterator
 * before unlinking a node; iterators no longer referenced elsewhere drop out of that map. equals,
 * hashCode and toString all walk the list with such an iterator.
 */
package linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedMap implements Iterable {
    // Live iterators; each is told when a node is removed.
    public final WeakHashMap<NodeObserver, Boolean> iterators = new WeakHashMap<>();
    public Node head;
    public Node tail;
    public int size = 0;

    public Node findNode(final Object key) {
        Node node = this.head;
        // A linear scan that returns null when no node's key equals the argument.
        for (; node != null && !node.key.equals(key); node = node.next) {}
        return node;
    }

    public Object remove(final Object key) {
        final Node node = findNode(key);
        if (node == null) {
            return null;
        }
        --this.size;
        // Observers are told before the links change, so they can still step from the removed node
        // to its neighbours.
        if (!this.iterators.isEmpty()) {
            for (NodeObserver it : this.iterators.keySet()) {
                it.onNodeRemoved(node);
            }
        }
        final Node before = node.previous;
        final Node after = node.next;
        // Removing the head or tail moves head or tail to the neighbour; removing the only node
        // leaves both null.
        if (before != null) {
            before.next = after;
        } else {
            this.head = after;
        }
        if (after != null) {
            after.previous = before;
        } else {
            this.tail = before;
        }
        // Links are cleared only after the observers have used them.
        node.next = null;
        node.previous = null;
        return node.value;
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LinkedMap)) {
            return false;
        }
        final LinkedMap map = (LinkedMap) o;
        if (this.size != map.size) {
            return false;
        }
        Iterator itr1 = iterator();
        Iterator itr2 = map.iterator();
        boolean eq = true;
        // The sizes are equal, so the loop compares element by element and stops at the first
        // mismatch. The final check requires both walks to end together.
        while (itr1.hasNext() && itr2.hasNext()) {
            Map.Entry<?, ?> e1 = (Map.Entry<?, ?>) itr1.next();
            Object e2 = itr2.next();
            if (!(e1 == null ? e2 == null : e1.equals(e2))) {
                eq = false;
                break;
            }
        }
        return eq && !itr1.hasNext() && !itr2.hasNext();
    }

    @Override
    public final int hashCode() {
        int h = 0;
        Iterator itr = iterator();
        while (itr.hasNext()) {
            // The hash is an order-independent sum of element hashes; for example, elements
            // hashing to 3 and 5 give 8 in either order.
            h += itr.next().hashCode();
        }
        return h;
    }

    public final Iterator iterator() {
        DirectionalIterator it = new DirectionalIterator(this.head, this.tail, 0);
        // The iterator is registered so that remove can notify it.
        this.iterators.put(it, false);
        return it;
    }

    @Override
    public final String toString() {
        final StringBuilder toString = new StringBuilder("[");
        Iterator itr = iterator();
        while (itr.hasNext()) {
            toString.append(itr.next().toString());
            if (itr.hasNext()) {
                toString.append(", ");
            }
        }
        toString.append("]");
        return toString.toString();
    }
}

/*
 * Walks a LinkedMap from head to tail, following links as they stand at each step. Registered as a
 * NodeObserver, it moves back to the previous node when the current node is removed, so the next
 * step lands on its successor. While atStart is set, the walk begins at the map's head as it is at
 * that moment.
 */
package linkedmap;

import java.util.Iterator;

public final class HeadIterator extends NodeObserver implements Iterator {
    public final LinkedMap map;
    public Node current = null;
    public boolean atStart = true;

    public HeadIterator(final LinkedMap _map) {
        this.map = _map;
    }

    @Override
    public final void onNodeRemoved(Node node) {
        if (node == this.current) {
            // Removing the first node leaves current null, and atStart is set again, so the next
            // call restarts from the new head.
            this.current = this.current.previous;
            this.atStart = (this.current == null);
        }
    }

    public final boolean hasNext() {
        return (this.atStart) ? this.map.head != null : this.current != null && this.current.next != null;
    }

    public final Object next() {
        if (this.atStart) {
            this.atStart = false;
            this.current = this.map.head;
        } else {
            this.current = (this.current != null) ? this.current.next : null;
        }
        return this.current;
    }
}

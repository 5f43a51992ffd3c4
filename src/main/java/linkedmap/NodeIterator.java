/*
 * Yields nodes from nextNode through endNode inclusive, moving forward or backward according to
 * the DirectionalIterator direction, which it reads by casting itself. When told a node was
 * removed, it pulls endNode one step back toward the start and advances nextNode past the removed
 * node, so iteration skips removed nodes.
 */
package linkedmap;

import java.util.Iterator;

public abstract class NodeIterator extends NodeObserver implements Iterator {
    public Node nextNode;
    public Node endNode;

    public NodeIterator(final Node next, final Node last) {
        this.endNode = last;
        this.nextNode = next;
    }

    @Override
    public final void onNodeRemoved(Node node) {
        // Removing the one node still left in range clears both ends, which ends iteration.
        if (this.endNode == node && node == this.nextNode) {
            this.endNode = this.nextNode = null;
        }
        if (this.endNode == node) {
            this.endNode = ((DirectionalIterator) this).direction == 0 ? this.endNode.previous : this.endNode.next;
        }
        if (this.nextNode == node) {
            this.nextNode = advance();
        }
    }

    public final Node advance() {
        // Returns null right after endNode has been yielded, or once endNode is cleared, so
        // hasNext then turns false.
        return (this.nextNode == this.endNode) || (this.endNode == null) ? null : ((DirectionalIterator) this).direction == 0 ? this.nextNode.next : this.nextNode.previous;
    }

    public final boolean hasNext() {
        return this.nextNode != null;
    }

    public final Object next() {
        Node node = this.nextNode;
        this.nextNode = advance();
        return node;
    }
}

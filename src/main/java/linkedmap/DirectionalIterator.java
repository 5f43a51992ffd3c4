package linkedmap;

public final class DirectionalIterator extends NodeIterator {
    // 0 walks from head to tail, any other value from tail to head.
    public final int direction;

    /**
     * next is the first node returned and end is the last. Both are null for an empty map.
     */
    public DirectionalIterator(final Node next, final Node end, int direction) {
        super(next, end);
        this.direction = direction;
    }
}

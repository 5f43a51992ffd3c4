/*
 * A LinkedMap whose key lookup reads a HashMap from key to node instead of scanning the list, so
 * only keys present in nodeIndex are found. On remove, the key is dropped from the index after the
 * node is unlinked.
 */
package linkedmap;

import java.util.HashMap;

public final class IndexedLinkedMap extends LinkedMap {
    public final HashMap<Object, Node> nodeIndex = new HashMap<>();

    @Override
    public final Node findNode(final Object key) {
        return nodeIndex.get(key);
    }

    @Override
    public final Object remove(final Object k) {
        final Object result = super.remove(k);
        nodeIndex.remove(k);
        return result;
    }
}

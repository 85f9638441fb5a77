/*
 * Keeps key-value entries in a doubly linked list in insertion order and lets entries be removed
 * while iterators are open. Every iterator handed out is registered in a weak map of removal
 * listeners. Remove notifies all of them before unlinking the node, so each can shift its cursor
 * or end while the node's links are still intact. Lookup is a linear scan unless a subclass
 * overrides findNode, and Node's equals and hashCode need non-null keys and values.
 */
package collection;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {
    public Node<K, V> head;
    /**
     * Weak keys let unreferenced iterators drop out of the notification set without unregistering;
     * the Boolean value is only a placeholder.
     */
    public WeakHashMap<NodeRemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    public Node<K, V> tail;
    public int mSize = 0;

    /**
     * Walks head to tail; a removed end node moves back to its previous neighbour, so the range
     * still stops at the last remaining node.
     */
    public static class AscendingIterator<K, V> extends BaseIterator<K, V> {
        public AscendingIterator(Node<K, V> node, Node<K, V> end) {
            super(node, end);
        }

        @Override
        public Node<K, V> successor(Node<K, V> node) {
            return node.next;
        }

        @Override
        public Node<K, V> successorOnRemove(Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * Returns nodes from cursor to end inclusive, in the direction of successor. The end is fixed
     * when the iterator is made, so nodes added later are not visited.
     */
    public static abstract class BaseIterator<K, V> implements Iterator, NodeRemovalListener<K, V> {
        public Node<K, V> cursor;
        public Node<K, V> end;

        public BaseIterator(Node<K, V> node, Node<K, V> end) {
            this.end = end;
            this.cursor = node;
        }

        @Override
        public boolean hasNext() {
            return this.cursor != null;
        }

        @Override
        public Object next() {
            Node<K, V> node = this.cursor;
            Node<K, V> end = this.end;
            // After the end node is returned, or if end is null, the cursor becomes null and
            // iteration stops.
            this.cursor = (node == end || end == null) ? null : successor(node);
            return node;
        }

        /**
         * Runs before the node is unlinked, so successor and successorOnRemove still see its
         * neighbours.
         */
        @Override
        public void onNodeRemoved(Node<K, V> node) {
            Node<K, V> end = this.end;
            Node<K, V> nextCursor = null;
            // The node is both the next to return and the last of the range, so nothing is left to
            // visit.
            if (end == node && node == this.cursor) {
                this.cursor = null;
                this.end = null;
            }
            Node<K, V> currentEnd = this.end;
            if (currentEnd == node) {
                this.end = successorOnRemove(currentEnd);
            }
            Node<K, V> cursor = this.cursor;
            // A removed cursor advances, or becomes null at the end. Example: ascending over A, B,
            // C with cursor B and end C, removing B moves the cursor to C.
            if (cursor == node) {
                Node<K, V> newEnd = this.end;
                if (cursor != newEnd && newEnd != null) {
                    nextCursor = successor(cursor);
                }
                this.cursor = nextCursor;
            }
        }

        public abstract Node<K, V> successor(Node<K, V> node);

        public abstract Node<K, V> successorOnRemove(Node<K, V> node);
    }

    /**
     * Walks tail to head, the mirror of AscendingIterator, so a removed end node moves to its next
     * neighbour.
     */
    public static class DescendingIterator<K, V> extends BaseIterator<K, V> {
        public DescendingIterator(Node<K, V> node, Node<K, V> end) {
            super(node, end);
        }

        @Override
        public Node<K, V> successor(Node<K, V> node) {
            return node.prev;
        }

        @Override
        public Node<K, V> successorOnRemove(Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * An entry with a fixed key and value; setValue throws, so changing a value means removing the
     * key and adding it again at the tail.
     */
    public static class Node<K, V> implements Map.Entry<K, V> {
        public final K key;
        public Node<K, V> next;
        public Node<K, V> prev;
        public final V value;

        public Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node node = (Node) obj;
            return this.key.equals(node.key) && this.value.equals(node.value);
        }

        @Override
        public K getKey() {
            return this.key;
        }

        @Override
        public V getValue() {
            return this.value;
        }

        @Override
        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    public interface NodeRemovalListener<K, V> {
        void onNodeRemoved(Node<K, V> node);
    }

    /**
     * Follows next links from head with no fixed end, so it also visits nodes added after it was
     * created; beginning means nothing has been returned yet.
     */
    public class TrackingIterator implements Iterator, NodeRemovalListener<K, V> {
        public Node<K, V> cursor;
        public boolean beginning = true;

        public TrackingIterator() {
        }

        @Override
        public boolean hasNext() {
            if (this.beginning) {
                return SafeIterableMap.this.head != null;
            }
            Node<K, V> node = this.cursor;
            return node != null && node.next != null;
        }

        @Override
        public Object next() {
            Node<K, V> node;
            if (this.beginning) {
                this.beginning = false;
                node = SafeIterableMap.this.head;
            } else {
                Node<K, V> current = this.cursor;
                node = current != null ? current.next : null;
            }
            this.cursor = node;
            return this.cursor;
        }

        @Override
        public void onNodeRemoved(Node<K, V> node) {
            Node<K, V> current = this.cursor;
            if (node == current) {
                // Stepping back to the previous node makes the next call return the removed node's
                // successor; with no previous node, iteration restarts from head.
                this.cursor = current.prev;
                this.beginning = this.cursor == null;
            }
        }
    }

    /**
     * Two maps are equal when their sizes match and their entries are pairwise equal in insertion
     * order, so the same entries in another order differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap safeIterableMap = (SafeIterableMap) obj;
        if (this.mSize != safeIterableMap.mSize) {
            return false;
        }
        Iterator<Map.Entry<K, V>> it = iterator();
        Iterator<Map.Entry<K, V>> it2 = safeIterableMap.iterator();
        while (true) {
            BaseIterator baseIterator = (BaseIterator) it;
            if (!baseIterator.hasNext()) {
                return !((BaseIterator) it2).hasNext();
            }
            BaseIterator baseIterator2 = (BaseIterator) it2;
            if (!baseIterator2.hasNext()) {
                return false;
            }
            Map.Entry entry = (Map.Entry) baseIterator.next();
            Object next = baseIterator2.next();
            if ((entry == null && next != null) || (entry != null && !entry.equals(next))) {
                return false;
            }
        }
    }

    /**
     * Linear scan from head using key.equals, returning null when the key is absent;
     * HashIterableMap replaces it with a hash lookup.
     */
    public Node<K, V> findNode(K key) {
        for (Node<K, V> node = this.head; node != null; node = node.next) {
            if (node.key.equals(key)) {
                return node;
            }
        }
        return null;
    }

    public TrackingIterator trackingIterator() {
        TrackingIterator trackingIterator = new TrackingIterator();
        this.iterators.put(trackingIterator, Boolean.FALSE);
        return trackingIterator;
    }

    /**
     * Appends at the tail without checking for the key; putIfAbsent does that check. Example:
     * adding C after A, B sets B.next and C.prev to link them and makes C the tail.
     */
    public Node<K, V> addNode(K key, V value) {
        Node<K, V> node = new Node<>(key, value);
        this.mSize++;
        Node<K, V> last = this.tail;
        if (last == null) {
            this.head = node;
            this.tail = node;
            return node;
        }
        last.next = node;
        node.prev = last;
        this.tail = node;
        return node;
    }

    /**
     * A sum of entry hashes, which does not depend on order, unlike equals.
     */
    @Override
    public int hashCode() {
        Iterator<Map.Entry<K, V>> it = iterator();
        int hash = 0;
        while (true) {
            BaseIterator baseIterator = (BaseIterator) it;
            if (!baseIterator.hasNext()) {
                return hash;
            }
            hash += ((Map.Entry) baseIterator.next()).hashCode();
        }
    }

    /**
     * Leaves an existing value unchanged and returns it; otherwise appends a new entry and returns
     * null.
     */
    public V putIfAbsent(K key, V value) {
        Node<K, V> findNode = findNode(key);
        if (findNode != null) {
            return findNode.value;
        }
        addNode(key, value);
        return null;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator ascendingIterator = new AscendingIterator(this.head, this.tail);
        this.iterators.put(ascendingIterator, Boolean.FALSE);
        return ascendingIterator;
    }

    public V remove(K key) {
        Node<K, V> findNode = findNode(key);
        if (findNode == null) {
            return null;
        }
        this.mSize--;
        // Listeners run before the links change, since their adjustments read the removed node's
        // prev and next.
        if (!this.iterators.isEmpty()) {
            for (NodeRemovalListener<K, V> nodeRemovalListener : this.iterators.keySet()) {
                nodeRemovalListener.onNodeRemoved(findNode);
            }
        }
        // Moves head or tail when the node sits at an end; removing the only node leaves both
        // null.
        Node<K, V> node = findNode.prev;
        if (node != null) {
            node.next = findNode.next;
        } else {
            this.head = findNode.next;
        }
        Node<K, V> node2 = findNode.next;
        if (node2 != null) {
            node2.prev = node;
        } else {
            this.tail = node;
        }
        findNode.next = null;
        findNode.prev = null;
        return findNode.value;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        Iterator<Map.Entry<K, V>> it = iterator();
        while (true) {
            BaseIterator baseIterator = (BaseIterator) it;
            if (!baseIterator.hasNext()) {
                builder.append("]");
                return builder.toString();
            }
            builder.append(((Map.Entry) baseIterator.next()).toString());
            if (baseIterator.hasNext()) {
                builder.append(", ");
            }
        }
    }
}

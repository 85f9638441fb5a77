/*
 * Indexes SafeIterableMap's linked nodes in a HashMap, so lookups skip the list walk while
 * insertion order and removal-safe iteration stay unchanged.
 */
package collection;

import java.util.HashMap;

public class HashIterableMap<K, V> extends SafeIterableMap<K, V> {
    public HashMap<K, SafeIterableMap.Node<K, V>> map = new HashMap<>();

    public boolean contains(K key) {
        return this.map.containsKey(key);
    }

    @Override
    public SafeIterableMap.Node<K, V> findNode(K key) {
        return this.map.get(key);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        SafeIterableMap.Node<K, V> node = this.map.get(key);
        if (node != null) {
            return node.value;
        }
        this.map.put(key, addNode(key, value));
        return null;
    }

    @Override
    public V remove(K key) {
        // The base removal must run first, because it finds the node through this index, notifies
        // iterators and unlinks the node.
        V value = super.remove(key);
        this.map.remove(key);
        return value;
    }
}

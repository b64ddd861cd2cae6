package com.privenex.taflib.types;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Insertion-ordered map whose entries can also be read by position.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {

    /**
     * The key at the given position, in insertion order.
     */
    public K getKey(int index) {
        // Copies all keys on each call, so reading by position is O(n); an index outside
        // 0..size()-1 throws IndexOutOfBoundsException.
        return new ArrayList<>(keySet()).get(index);
    }

    /**
     * The value at the given position, in insertion order.
     */
    public V get(int index) {
        // With Integer keys, get(5) means position 5; pass an Integer object to look up key 5.
        return get(getKey(index));
    }
}

package com.vmware.observability.common;

/**
 * A mutable key and value, kept together so both can be replaced at once.
 */
public class Pair<K, V> {
    private K moKey;
    private V moValue;

    public Pair(K key, V value) {
        update(key, value);
    }

    public void update(K key, V value) {
        moKey = key;
        moValue = value;
    }

    public K getKey() {
        return moKey;
    }

    public V getValue() {
        return moValue;
    }
}

/*
 * Generic pair set once in the constructor; only the key can be read back.
 */
package com.qs.baseframe.model;

public class KeyValue<K, V> {
    private K key;
    private V value;

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }
}

/*
 * Immutable pair that holds one key and one value; either may be null.
 */
package com.priberix.dmg.sdk4.comm;

/**
 * 二元组
 */
public class Tuple<K, V> {
	private final K key;
	private final V value;

	public Tuple(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}

/*
 * Exposes a MapField through the Map interface, with every Map method forwarding directly to
 * field, so a LispHash holds no entries of its own. compare_and_put is forwarded too; LispFrame
 * relies on it to install tables and to claim slots only while a key still maps to the expected
 * value.
 */
package com.dalvelor.frame.lisp;

import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.field.MapField;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * <h1>LispHash</h1>
 * <p>
 * A LispHash is a <code>java.util.Map</code> backed by a <code>MapField</code>, with an atomic compare-and-put.
 * </p>
 */
public class LispHash<K, V> extends ReflectiveObject implements Map<K, V> {

	public final MapField<K, V> field = new MapField<K, V>(this);

	/**
	 * LispFrame passes null as expect both when creating a type's name table and when the slot it
	 * read was empty.
	 */
	public boolean compare_and_put(V expect, K key, V value) {
		return field.compare_and_put(expect, key, value);
	}

	public void clear() {
		field.clear();
	}

	public boolean containsKey(Object key) {
		return field.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return field.containsValue(value);
	}

	public Set<Map.Entry<K, V>> entrySet() {
		return field.entrySet();
	}

	public V get(Object key) {
		return field.get(key);
	}

	public boolean isEmpty() {
		return field.isEmpty();
	}

	public Set<K> keySet() {
		return field.keySet();
	}

	public V put(K key, V value) {
		return field.put(key, value);
	}

	public void putAll(Map<? extends K, ? extends V> m) {
		field.putAll(m);
	}

	public V remove(Object key) {
		return field.remove(key);
	}

	public int size() {
		return field.size();
	}

	public Collection<V> values() {
		return field.values();
	}
}

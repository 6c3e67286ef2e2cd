/*
 * Gives a Map view of a private HashMap that belongs to a ReflectiveObject field. put,
 * compare_and_put, get and remove take the field's write or read lock and wrap any
 * FrameRuntimeException in a plain RuntimeException. put, compare_and_put and remove also report
 * each change, under the field's name, through know_of_after_add and know_of_after_remove. clear
 * and putAll make their changes through remove and put, so those changes are reported as well. The
 * remaining queries read the HashMap directly, without a lock.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.reflect.ReflectiveObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper around a HashMap used inside a ReflectiveObject; additions and
 * removals are reported through know_of_after_add / know_of_after_remove.
 */
public class MapField<K,V> extends ReflectiveField implements Map<K,V> {

    /**
     * Backing store; the views returned by entrySet, keySet and values are backed by it, and
     * changes made through them skip both the lock and the reports.
     */
    private final HashMap<K,V> value = new HashMap<K,V>();

    public MapField(ReflectiveObject parent) {
        super(parent);
    }
    
    @Override
    public V put(K key, V value) {
        V result = null;
        try {
            write_lock();
            try {
                // Checked before the put, because a null result cannot tell an absent key from a
                // key mapped to null.
                boolean replaced = this.value.containsKey(key);
                try {
                    result = (V)this.value.put(key, value);
                } finally {
                    // The add is reported from finally even if put fails. When the key was already
                    // present, the displaced value is then reported as removed; e.g. put("a",2)
                    // over "a"=1 reports add a→2, then remove a→1, and returns 1.
                    know_of_after_add(get_field_name(), key, value);
                }
                if (replaced) {
                    know_of_after_remove(get_field_name(), key, result);
                }
            } finally {
                write_unlock();
            }
        } catch (FrameRuntimeException err) {
            // The message holds only the frame exception's toString text.
            throw new RuntimeException("got FrameException in map interface: " + err.toString());
        }
        return result;
    }

	/**
	 * adds a value if the old value is equal to the expected value, and returns a flag for whether
     * this was possible.
	 */
	public boolean compare_and_put(V expect, K key, V value){
		boolean success = false;
        try {
            write_lock();
            try {
                try {
				    V actual = this.value.get(key);
				    // A null expect matches an absent key or a null value; any other expect is
				    // compared with equals. E.g. expect 1 with actual 1 stores the new value and
				    // returns true.
				    if((expect == null && actual == null) ||
				       (expect != null && expect.equals(actual))){
					    success = true;
					    this.value.put(key, value);
				    }
                } finally {
                    if (success) {
                        // Reported only on success: the add of the new value first, then the
                        // removal of expect, which equals the replaced value.
                        know_of_after_add(get_field_name(), key, value);
                        know_of_after_remove(get_field_name(), key, expect);
                    }
                }
            } finally {
                write_unlock();
            }
        } catch (FrameRuntimeException err) {
            throw new RuntimeException("got FrameException in map interface: " + err.toString());
        }
		return success;
	}

    @Override
    public V get(Object key) {
        V return_value = null;
        try {
            read_lock();
            try {
                return_value = value.get(key);
            } finally {
                read_unlock();
            }
        } catch (FrameRuntimeException err) {
            throw new RuntimeException("got FrameException in map interface: " + err.toString());
        }
        return return_value;
    }

    @Override
    public V remove(Object key) {
        V result = null;
        try {
            write_lock();
            try {
                try {
                    result = value.remove(key);
                } finally {
                    // Reported from finally, so a key that was absent is still reported as removed
                    // with a null value.
                    know_of_after_remove(get_field_name(), key, result);
                }
            } finally {
                write_unlock();
            }
        } catch (FrameRuntimeException err) {
            throw new RuntimeException("got FrameException in map interface: " + err.toString());
        }
        return result;
    }

    @Override
    public void clear() {
        // iterate over a copy of the keys, since remove() modifies the map
        Iterator<K> iter = new ArrayList<K>(value.keySet()).iterator();
        // Each key goes through remove, so each entry is locked and reported separately rather
        // than the whole map being cleared in one locked step.
        while (iter.hasNext()) {
            K key = iter.next();
            remove(key);
        }
    }

    @Override
    public boolean containsKey(Object key) {
        // Reads the HashMap with no lock, as do the query methods below.
        return value.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return this.value.containsValue(value);
    }

    @Override
    public Set<Entry<K,V>> entrySet() {
        // Live HashMap view; removals or setValue calls made through it are not reported.
        return value.entrySet();
    }

    @Override
    public boolean isEmpty() {
        return value.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return value.keySet();
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Each entry goes through put, so each is locked and reported on its own, and a failure
        // partway leaves the earlier entries in place.
        Iterator<? extends K> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            K key = iter.next();
            V value = map.get(key);
            put(key, value);
        }
    }

    @Override
    public int size() {
        return value.size();
    }

    @Override
    public Collection<V> values() {
        return value.values();
    }

}

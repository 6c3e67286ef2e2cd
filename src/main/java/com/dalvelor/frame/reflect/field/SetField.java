/*
 * Keeps the elements in a private HashSet and reports changes to the parent's frame through the
 * ReflectiveField hooks. Each change made through this class goes through add or remove, which
 * take the write lock, change the backing set and report only when its result says something
 * changed, so duplicates and absent elements stay silent. The bulk methods loop through those two,
 * locking and reporting element by element. contains takes the read lock, while size, isEmpty,
 * containsAll and toArray read the HashSet unlocked.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.reflect.ReflectiveObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Wrapper around a HashSet used inside a ReflectiveObject; each element that is really added or
 * removed is reported as ("field", field name, element).
 */
public class SetField<T> extends ReflectiveField implements Set<T> {

    private final HashSet<T> value = new HashSet<T>();

    public SetField(ReflectiveObject parent) {
        super(parent);
    }

    @Override
    public boolean add(T element) {
        boolean changed = false;
        try {
            write_lock();
            try {
                changed = value.add(element);
                // Reporting while the write lock is still held makes contains wait until the frame
                // has been told.
                if (changed) {
                    know_of_after_add("field", get_field_name(), element);
                }
            } finally {
                write_unlock();
            }
        } catch (FrameRuntimeException err) {
            // Set methods cannot throw checked exceptions, so a frame failure is rethrown
            // unchecked; the backing set keeps the change already made.
            throw new RuntimeException("got FrameException in set interface: " + err.toString());
        }
        return changed;
    }

    @Override
    public boolean remove(Object element) {
        boolean changed = false;
        try {
            write_lock();
            try {
                changed = value.remove(element);
                if (changed) {
                    know_of_after_remove("field", get_field_name(), element);
                }
            } finally {
                write_unlock();
            }
        } catch (FrameRuntimeException err) {
            throw new RuntimeException("got FrameException in set interface: " + err.toString());
        }
        return changed;
    }

    @Override
    public boolean contains(Object element) {
        boolean result = false;
        read_lock();
        try {
            result = value.contains(element);
        } finally {
            read_unlock();
        }
        return result;
    }

    @Override
    public boolean addAll(Collection<? extends T> elements) {
        boolean changed = false;
        for (T element : elements) {
            // OR-ing the results makes the answer true if any element was new; an empty argument
            // returns false.
            changed |= add(element);
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> elements) {
        boolean changed = false;
        for (Object element : elements) {
            changed |= remove(element);
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> elements) {
        boolean changed = false;
        // A copy, because remove changes value during the loop; each dropped element is reported
        // on its own.
        for (T element : new ArrayList<T>(value)) {
            if (!elements.contains(element)) {
                changed |= remove(element);
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        // A copy, since remove() modifies the set.
        for (T element : new ArrayList<T>(value)) {
            remove(element);
        }
    }

    @Override
    public boolean containsAll(Collection<?> elements) {
        return value.containsAll(elements);
    }

    @Override
    public boolean isEmpty() {
        return value.isEmpty();
    }

    /**
     * The backing HashSet's own iterator: removal through it skips locking and notifications.
     */
    @Override
    public Iterator<T> iterator() {
        return value.iterator();
    }

    @Override
    public int size() {
        return value.size();
    }

    @Override
    public Object[] toArray() {
        return value.toArray();
    }

    @Override
    public <E> E[] toArray(E[] array) {
        return value.toArray(array);
    }

}

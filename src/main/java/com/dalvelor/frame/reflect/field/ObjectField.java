/*
 * Holds one value of type T for a ReflectiveObject in an AtomicReference, which is accessed under
 * the field's read and write locks. set and compare_and_set change the value under the write lock,
 * then report the new value through know_of_after_add and the old value through
 * know_of_after_remove, tagged "field" with the field name. get reads the value under the read
 * lock. A FrameRuntimeException thrown from the change or from either report is printed and
 * swallowed, and the write lock is released in finally.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.reflect.ReflectiveObject;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wrapper around a Java object data member that is managed by the
 * reflective object frame framework.
 */
public class ObjectField<T> extends ReflectiveField {

	/**
	 * Set once without a lock by the constructor; afterwards it is changed only by set and
	 * compare_and_set under the write lock.
	 */
	private final AtomicReference<T> value = new AtomicReference<T>();


	public ObjectField(ReflectiveObject parent, T value) {
		super(parent);
		try {
			this.value.set(value);
		} catch (FrameRuntimeException err) {
			// This won't happen
			throw new RuntimeException("got FrameException in Field constructor: " + err.toString());
		}
	}

	public ObjectField(ReflectiveObject parent) {
		this(parent, null);
	}

	/**
	 * Returns the previous value. Both reports run even when the new value equals the old one;
	 * e.g. set(5) over 3 reports add of 5, then remove of 3, and returns 3.
	 */
	public T set(T value) throws FrameRuntimeException {
		T return_value = null;
		write_lock();
		try {
			try {
				try {
					return_value = this.value.getAndSet(value);
				} catch (FrameRuntimeException err) {
					err.printStackTrace();
				} finally {
					know_of_after_add("field", get_field_name(), value);
				}
			} catch (FrameRuntimeException err) {
				err.printStackTrace();
			} finally {
				// Runs after the add report, from an outer finally, so it still runs if the add
				// report throws.
				know_of_after_remove("field", get_field_name(), return_value);
			}
		} catch (FrameRuntimeException err) {
			err.printStackTrace();
		} finally {
			write_unlock();
		}
		return return_value;
	}

	public boolean compare_and_set(T expect, T value) throws FrameRuntimeException {
		boolean return_value = false;
		write_lock();
		try {
			try {
				try {
					// Compared by equals under the write lock, so two equal but distinct boxed
					// Integers of 1000 match.
					return_value = Objects.equals(this.value.get(), expect);
					if (return_value) {
						this.value.set(value);
					}
				} catch (FrameRuntimeException err) {
					err.printStackTrace();
				} finally {
					// Add, like remove, is reported only when the value was set.
					if (return_value) {
						know_of_after_add("field", get_field_name(), value);
					}
				}
			} catch (FrameRuntimeException err) {
				err.printStackTrace();
			} finally {
				// Reports expect rather than the value that was read; the two are equal by
				// Objects.equals.
				if (return_value) {
					know_of_after_remove("field", get_field_name(), expect);
				}
			}
		} catch (FrameRuntimeException err) {
			err.printStackTrace();
		} finally {
			write_unlock();
		}
		return return_value;
	}

	/**
	 * Returns null both for a stored null and for a field built without a value.
	 */
	public T get() throws FrameRuntimeException {
		T return_value = null;
		read_lock();
		try {
			return_value = value.get();
		} finally {
			read_unlock();
		}
		return return_value;
	}

}

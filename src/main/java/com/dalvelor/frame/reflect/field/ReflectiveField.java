package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.ReflectiveObjectFrame;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base of the data members that a ReflectiveObject mirrors in its frame. Each change that a
 * subclass reports through know_of_after_add and know_of_after_remove reaches the parent's
 * ReflectiveObjectFrame once that frame is initialized and FrameType has given the field its name;
 * before then the field only holds its value.
 */
public class ReflectiveField {

	private final ReflectiveObject parent;
	private String field_name = null;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Runs from the parent's field initialisers, so it only stores the parent.
	 */
	public ReflectiveField(ReflectiveObject parent) {
		this.parent = parent;
	}

	public void set_field_name(String field_name) {
		this.field_name = field_name;
	}

	public String get_field_name() {
		return field_name;
	}

	public void write_lock() {
		lock.writeLock().lock();
	}

	public void write_unlock() {
		lock.writeLock().unlock();
	}

	public void read_lock() {
		lock.readLock().lock();
	}

	public void read_unlock() {
		lock.readLock().unlock();
	}

	private ReflectiveObjectFrame mirror_frame() {
		if ((field_name == null) || (parent == null) || !parent.get_frame_initialized())
			return null;
		return parent.get_reflective_object_frame();
	}

	public void know_of_after_add(Object type_key, Object key, Object value) throws FrameRuntimeException {
		ReflectiveObjectFrame frame = mirror_frame();
		if (frame != null)
			frame.add(type_key, key, value);
	}

	/**
	 * A value that the frame does not hold, such as a map key that was absent, removes nothing.
	 */
	public void know_of_after_remove(Object type_key, Object key, Object value) throws FrameRuntimeException {
		ReflectiveObjectFrame frame = mirror_frame();
		if ((frame != null) && frame.contains(type_key, key, value))
			frame.remove(type_key, key, value);
	}

}

package com.dalvelor.frame.reflect;

import com.dalvelor.frame.FramePrintContext;
import com.dalvelor.frame.FrameRuntimeException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class for objects whose state is mirrored in a reflective object frame.
 * The frame is created lazily on first access.
 */
public class ReflectiveObject {

	private Lock frame_initialize_lock = new ReentrantLock();
	private volatile ReflectiveObjectFrame reflective_object_frame = null;
	private volatile boolean frame_is_initializing = false;
	
	public void init() {
		// Hook for subclasses; does nothing by default.
	}

	/**
	 * A frame set here makes assure_frame_initialized skip both creation and type initialization.
	 */
	protected void set_reflective_object_frame(ReflectiveObjectFrame reflective_object_frame) {
		this.reflective_object_frame = reflective_object_frame;
	}

	public static FrameType get_frame_type(Class<?> frame_class) throws FrameRuntimeException {
		return FrameFactory.create_or_lookup_frame_type(frame_class);
	}

	public FrameType get_frame_type() throws FrameRuntimeException {
		return get_frame_type(this.getClass());
	}
	
	/**
	 * Make sure that the frame for this object is initialized (its frame type
	 * entry created).
	 * 
	 * @throws FrameRuntimeException
	 */
	public void assure_frame_initialized() throws FrameRuntimeException {
		// Fast path: once a frame exists and its initialization has ended, no lock is taken. The
		// frame is read first, so a frame still being initialized by another thread is waited for.
		if (reflective_object_frame == null || frame_is_initializing) {
			// Need to create the frame and the frame type.
			boolean failure = false;

			frame_initialize_lock.lock();
			try {
				// The lock is reentrant, so a nested call from get_frame_type on this thread
				// arrives here with the flag set and no frame, and is reported as recursion.
				if (!frame_is_initializing && this.reflective_object_frame == null) {
					frame_is_initializing = true;
					try {
						FrameType frame_type = this.get_frame_type();
						// Assigned before the type initializes it, so nested calls from the next
						// two steps return below with no failure.
						this.reflective_object_frame = new ReflectiveObjectFrame(this);
						frame_type.init_new_instance(this.reflective_object_frame, this);
						frame_type.initialize_frame_reflection(this);
					} catch (RuntimeException e) {
						// A failed attempt leaves no frame, so a later call tries again.
						this.reflective_object_frame = null;
						throw e;
					} finally {
						frame_is_initializing = false;
					}
				} else if (this.reflective_object_frame == null) {
					failure = true;
				}
			} finally {
				frame_initialize_lock.unlock();
			}
			
			// Thrown only after the lock is released.
			if (failure) {
				throw new FrameRuntimeException("Infinite recursion in assuring frame initialized for ReflectiveObject");
			}
			
		}
	}

	public boolean get_frame_initialized() {
		return this.reflective_object_frame != null;
	}

	/**
	 * @see ReflectiveObjectFrame
	 *
	 * @return an active reference to the reflective object frame
	 */
	public ReflectiveObjectFrame get_reflective_object_frame() throws FrameRuntimeException {
		assure_frame_initialized();
		return this.reflective_object_frame;
	}

	public Field lookup_field(String field_name) throws NoSuchFieldException {
		return FrameType.class__lookup_field(this.getClass(), field_name);
	}

	@Deprecated
	public void copy_to_frame() throws FrameRuntimeException {
		assure_frame_initialized();
		this.get_frame_type().copy_to_frame(this);
	}

	@Deprecated
	public void copy_from_frame() throws FrameRuntimeException {
		// Unlike copy_to_frame, never creates a frame; with none yet, nothing is copied.
		if (this.reflective_object_frame != null) {
			this.get_frame_type().copy_from_frame(this);
		}
	}

	public void lock_field(String field_name) {
	}

	public void unlock_field(String field_name) {
	}


	/**
	 *
	 * @param context a <code>FramePrintContext</code>, providing options for printing.
	 */
	public void print_to_stream_with_context(FramePrintContext context) throws IOException {
		get_reflective_object_frame().print_to_stream_with_context(context);
	}


	public void print() throws FrameRuntimeException, IOException {
		get_reflective_object_frame().print();
	}

	public void println() throws FrameRuntimeException, IOException {
		get_reflective_object_frame().println();
	}

	@Override
	public String toString() {
		String s;
		try {
			// Frame errors become the returned text, so toString never throws
			// FrameRuntimeException.
			s = get_reflective_object_frame().toString();
		} catch (FrameRuntimeException e) {
			s = e.toString();
		}
		return s;
	}


}

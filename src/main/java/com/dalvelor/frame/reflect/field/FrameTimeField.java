/*
 * An ObjectField holding a FrameTime for a ReflectiveObject parent; when built without a value, it
 * starts at null.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.time.FrameTime;

public class FrameTimeField extends ObjectField<FrameTime> {

	public final static FrameTime DEFAULT_VALUE = null;
	
	public FrameTimeField(ReflectiveObject parent, FrameTime value) {
		super(parent, value);
	}

	public FrameTimeField(ReflectiveObject parent) {
        this(parent, DEFAULT_VALUE);
    }

}

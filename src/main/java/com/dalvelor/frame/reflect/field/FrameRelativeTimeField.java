/*
 * An ObjectField holding a FrameRelativeTime for a ReflectiveObject parent; when built without a
 * value, it starts at the public default, null.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.time.FrameRelativeTime;

public class FrameRelativeTimeField extends ObjectField<FrameRelativeTime> {

	public final static FrameRelativeTime DEFAULT_VALUE = null;

	public FrameRelativeTimeField(ReflectiveObject parent, FrameRelativeTime value) {
		super(parent, value);
	}

	public FrameRelativeTimeField(ReflectiveObject parent) {
        this(parent, DEFAULT_VALUE);
    }

}

/*
 * An ObjectField holding a FrameUniqueIdentifier for a ReflectiveObject parent; when built without
 * a value, it starts at the public default, null, so there is no identifier.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.FrameUniqueIdentifier;
import com.dalvelor.frame.reflect.ReflectiveObject;

public class FrameUniqueIdentifierField extends ObjectField<FrameUniqueIdentifier> {

	public final static FrameUniqueIdentifier DEFAULT_VALUE = null;

	public FrameUniqueIdentifierField(ReflectiveObject parent, FrameUniqueIdentifier value) {
		super(parent, value);
	}

	public FrameUniqueIdentifierField(ReflectiveObject parent) {
        this(parent, DEFAULT_VALUE);
    }

}

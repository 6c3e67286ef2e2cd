/*
 * An ObjectField holding a Float for a ReflectiveObject parent; when built without a value, it
 * starts at 0.0f.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;

public class FloatField extends ObjectField<Float> {

	static final Float DEFAULT_VALUE = 0.0f;
	
	public FloatField(ReflectiveObject parent, Float value) {
		super(parent, value);
	}

	public FloatField(ReflectiveObject parent) {
        this(parent, DEFAULT_VALUE);
    }

}

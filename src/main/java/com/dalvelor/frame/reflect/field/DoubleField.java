/*
 * An ObjectField holding a Double for a ReflectiveObject parent; when built without a value, it
 * starts at 0.0.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;

public class DoubleField extends ObjectField<Double> {

	static final Double DEFAULT_VALUE = 0.0d;
	
	public DoubleField(ReflectiveObject parent, Double value) {
		super(parent, value);
	}

	public DoubleField(ReflectiveObject parent) {
        this(parent, DEFAULT_VALUE);
    }

}

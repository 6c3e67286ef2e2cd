/*
 * An ObjectField holding a Boolean for a ReflectiveObject parent; when built without a value, it
 * starts at null, not false.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;

public class BooleanField extends ObjectField<Boolean> {

	final static Boolean DEFAULT_VALUE = null;
	
	public BooleanField(ReflectiveObject parent, Boolean value) {
		super(parent, value);
	}

	public BooleanField(ReflectiveObject parent) {
        this(parent, DEFAULT_VALUE);
    }

}

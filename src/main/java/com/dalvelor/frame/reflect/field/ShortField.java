/*
 * An ObjectField holding a Short that starts at 0 unless the constructor is given another value.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;

public class ShortField extends ObjectField<Short> {

	final static Short DEFAULT_VALUE = 0;

	public ShortField(ReflectiveObject parent, short value) {
		super(parent, value);
	}

	public ShortField(ReflectiveObject parent) {
		this(parent, DEFAULT_VALUE);
	}

}

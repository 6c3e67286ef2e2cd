/*
 * An ObjectField holding a Long; the value constructor takes a primitive long, so the default zero
 * is unboxed before boxing again.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;

public class LongField extends ObjectField<Long> {

	final static Long DEFAULT_VALUE = 0l;

	public LongField(ReflectiveObject parent, long value) {
		super(parent, value);
	}

	public LongField(ReflectiveObject parent) {
		this(parent, DEFAULT_VALUE);
	}

}

/*
 * An ObjectField holding an Integer; the value constructor takes a primitive int, so the default
 * zero is unboxed before boxing again.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;

public class IntField extends ObjectField<Integer> {

	final static Integer DEFAULT_VALUE = 0;

	public IntField(ReflectiveObject parent, int value) {
		super(parent, value);
	}

	public IntField(ReflectiveObject parent) {
		this(parent, DEFAULT_VALUE);
	}

}

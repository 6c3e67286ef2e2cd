/*
 * An ObjectField holding a Byte for a ReflectiveObject parent; when built without a value, it
 * starts at zero.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;

public class ByteField extends ObjectField<Byte> {

	final static Byte DEFAULT_VALUE = 0;
	
	public ByteField(ReflectiveObject parent, Byte value) {
		super(parent, value);
	}

	public ByteField(ReflectiveObject parent) {
        this(parent, DEFAULT_VALUE);
    }

}

/*
 * An ObjectField of String; the one-argument constructor starts it at DEFAULT_VALUE, which is
 * null, so readers must allow null.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;

public class StringField extends ObjectField<String> {

	public final static String DEFAULT_VALUE = null;

	public StringField(ReflectiveObject parent, String value) {
		super(parent, value);
	}

	public StringField(ReflectiveObject parent) {
        this(parent, DEFAULT_VALUE);
    }

}

/*
 * An ObjectField holding a Character; the value constructor takes a primitive char, so the default
 * zero is unboxed and boxed again.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;

public class CharField extends ObjectField<Character> {

	final static Character DEFAULT_VALUE = 0;
	
	public CharField(ReflectiveObject parent, char value) {
		super(parent, value);
	}

	public CharField(ReflectiveObject parent) {
        this(parent, DEFAULT_VALUE);
    }

}

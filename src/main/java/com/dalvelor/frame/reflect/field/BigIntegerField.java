/*
 * An ObjectField holding a BigInteger for a ReflectiveObject parent; when built without a value,
 * it starts at null.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;

import java.math.BigInteger;

public class BigIntegerField extends ObjectField<BigInteger> {

	static final BigInteger DEFAULT_VALUE = null;
	
	public BigIntegerField(ReflectiveObject parent, BigInteger value) {
		super(parent, value);
	}

	public BigIntegerField(ReflectiveObject parent) {
		this(parent, (BigInteger)DEFAULT_VALUE);
	}

	
}

/*
 * An ObjectField holding a BigDecimal for a ReflectiveObject parent; when built without a value,
 * it starts at null.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.reflect.ReflectiveObject;

import java.math.BigDecimal;

public class BigDecimalField extends ObjectField<BigDecimal> {

	static final BigDecimal DEFAULT_VALUE = null;
	
	public BigDecimalField(ReflectiveObject parent, BigDecimal value) {
		super(parent, value);
	}

	public BigDecimalField(ReflectiveObject parent) {
		this(parent, (BigDecimal)DEFAULT_VALUE);
	}

	
}

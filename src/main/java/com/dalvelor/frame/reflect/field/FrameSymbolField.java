/*
 * An ObjectField holding a Symbol for a ReflectiveObject parent; when built without a value, it
 * starts at null.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.reflect.ReflectiveObject;

public class FrameSymbolField extends ObjectField<Symbol> {

	public final static Symbol DEFAULT_VALUE = null;

	public FrameSymbolField(ReflectiveObject parent, Symbol value) {
		super(parent, value);
	}

	public FrameSymbolField(ReflectiveObject parent) {
        this(parent, DEFAULT_VALUE);
    }

}

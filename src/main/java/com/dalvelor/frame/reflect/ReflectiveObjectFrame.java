/*
 * A SimpleFrame that keeps a back reference to the ReflectiveObject it mirrors; its protected
 * constructor limits creation to this package and to subclasses.
 */
package com.dalvelor.frame.reflect;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.SimpleFrame;

public class ReflectiveObjectFrame extends SimpleFrame {

	private ReflectiveObject reflective_object = null;

	protected ReflectiveObjectFrame(ReflectiveObject reflective_object) throws FrameRuntimeException {
		this.reflective_object = reflective_object;
	}

	public ReflectiveObject get_reflective_object() {
		return this.reflective_object;
	}

}

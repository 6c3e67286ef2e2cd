/*
 * Gives an object a single string token form.
 */
package com.dalvelor.frame;

public interface FrameTokenizable {

	public String as_string_token();

}

/*
 * Exception type extending LispException; its four constructors hand message and cause straight to
 * the superclass.
 */
package com.dalvelor.frame.lisp.acl;

import com.dalvelor.frame.lisp.LispException;

public class FrameACLException extends LispException {

	private static final long serialVersionUID = 1L;


	public FrameACLException() {
		// With no arguments, the class name becomes the message.
		super("FrameACLException");
		
	}


	public FrameACLException(String message) {
		super(message);
	}


	public FrameACLException(Throwable cause) {
		super(cause);
	}


	public FrameACLException(String message, Throwable cause) {
		super(message, cause);
	}

}

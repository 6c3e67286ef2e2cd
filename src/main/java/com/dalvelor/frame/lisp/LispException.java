package com.dalvelor.frame.lisp;

/**
 * Base of the Lisp errors; unchecked, since the reader, Cons and FrameACL throw its subclasses
 * from methods that declare nothing.
 */
public class LispException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public LispException() { super(); }
	public LispException(String message) { super(message); }
	public LispException(Throwable cause) { super(cause); }
	public LispException(String message, Throwable cause) { super(message, cause); }
}

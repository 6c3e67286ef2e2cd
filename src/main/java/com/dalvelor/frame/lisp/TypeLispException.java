/*
 * A LispException subclass that adds only the four usual constructors, so callers can catch it
 * separately.
 */
package com.dalvelor.frame.lisp;

public class TypeLispException extends LispException {
	private static final long serialVersionUID = 1L;
	public TypeLispException() { super(); }
	public TypeLispException(String message) { super(message); }
	public TypeLispException(Throwable cause) { super(cause); }
	public TypeLispException(String message, Throwable cause) { super(message, cause);    }
}

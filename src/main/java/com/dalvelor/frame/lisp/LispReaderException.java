/*
 * Common base for the reader's exceptions; NoCharacterWaitingLispReaderException and
 * SyntaxLispReaderException extend it, so one catch covers both.
 */
package com.dalvelor.frame.lisp;

public class LispReaderException extends LispException {
	private static final long serialVersionUID = 1L;

	public LispReaderException() {
		super();
	}

	public LispReaderException(String message) {
		super(message);
	}

	public LispReaderException(Throwable cause) {
		super(cause);
	}

	public LispReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}

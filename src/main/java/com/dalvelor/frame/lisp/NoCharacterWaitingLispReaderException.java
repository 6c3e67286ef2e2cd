/*
 * Raised when no byte is ready partway through an expression; the readers revert to their mark
 * before throwing it, so the same read can be retried.
 */
package com.dalvelor.frame.lisp;

public class NoCharacterWaitingLispReaderException extends LispReaderException {
	private static final long serialVersionUID = 1L;

	public NoCharacterWaitingLispReaderException() {
		super("NoCharacterWaitingLispReaderException");
	}

	public NoCharacterWaitingLispReaderException(String message) {
		super(message);
	}

	public NoCharacterWaitingLispReaderException(Throwable cause) {
		super(cause);
	}

	public NoCharacterWaitingLispReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}

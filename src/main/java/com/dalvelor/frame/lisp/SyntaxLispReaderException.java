/*
 * Signals malformed reader input; the dispatcher reports any such failure while reading a bare
 * word with the message "Unknown expression type."
 */
package com.dalvelor.frame.lisp;

public class SyntaxLispReaderException extends LispReaderException {
	private static final long serialVersionUID = 1L;

	public SyntaxLispReaderException() {
		super("SyntaxLispReaderException");
	}

	public SyntaxLispReaderException(String message) {
		super(message);
	}

	public SyntaxLispReaderException(Throwable cause) {
		super(cause);
	}

	public SyntaxLispReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}

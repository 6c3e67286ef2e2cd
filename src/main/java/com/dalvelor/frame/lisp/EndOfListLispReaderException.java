/*
 * A reader exception subtype for the end of a list, with the four standard exception constructors
 * passed straight to LispReaderException.
 */
package com.dalvelor.frame.lisp;

public class EndOfListLispReaderException extends LispReaderException 
{
    private static final long serialVersionUID = 1L;

    public EndOfListLispReaderException() {
        super();
    }
    public EndOfListLispReaderException(String message) {
        super(message);
    }
    public EndOfListLispReaderException(Throwable cause) {
        super(cause);
    }
    public EndOfListLispReaderException(String message, Throwable cause) {
        super(message, cause);
    }

}

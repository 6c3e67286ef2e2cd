package com.dalvelor.planner.pddl.parser.exception;

/**
 * A PDDL element that is not declared, is of the wrong type or is used in the wrong place.
 */
public class InvalidPDDLElementException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidPDDLElementException() {
		super();
	}

	public InvalidPDDLElementException(String message) {
		super(message);
	}

	public InvalidPDDLElementException(Throwable cause) {
		super(cause);
	}
}

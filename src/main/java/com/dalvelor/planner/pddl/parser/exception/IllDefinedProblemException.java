package com.dalvelor.planner.pddl.parser.exception;

/**
 * A problem whose action instances or quantified expressions cannot be built.
 */
public class IllDefinedProblemException extends Exception {
	private static final long serialVersionUID = 1L;

	public IllDefinedProblemException() {
		super();
	}

	public IllDefinedProblemException(String message) {
		super(message);
	}

	public IllDefinedProblemException(Throwable cause) {
		super(cause);
	}
}

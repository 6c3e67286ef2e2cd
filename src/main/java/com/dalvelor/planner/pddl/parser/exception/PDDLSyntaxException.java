package com.dalvelor.planner.pddl.parser.exception;

/**
 * PDDL text that the grammar does not accept.
 */
public class PDDLSyntaxException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDDLSyntaxException() {
		super();
	}

	public PDDLSyntaxException(String message) {
		super(message);
	}

	public PDDLSyntaxException(Throwable cause) {
		super(cause);
	}
}

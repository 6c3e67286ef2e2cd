package com.dalvelor.planner.pddl.beliefstate.exception;

/**
 * A literal set would hold two values for one literal instance.
 */
public class InconsistentLiteralException extends Exception {
	private static final long serialVersionUID = 1L;

	public InconsistentLiteralException(String message) {
		super(message);
	}
}

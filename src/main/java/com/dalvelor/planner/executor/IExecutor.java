/*
 * Contract for executors of planner actions: planner link, testing and sync flags,
 * ongoing-execution query, textual history, and execute.
 */
package com.dalvelor.planner.executor;

import com.dalvelor.planner.IPlanner;
import com.dalvelor.planner.pddl.literals.Literal;

import java.util.List;

public interface IExecutor {

	void setPlanner(IPlanner planner);

	boolean isTesting();

	void setTesting(boolean testing);

	boolean isSyncMode();

	void setSyncMode(boolean syncMode);

	boolean isOngoing_execution();

	String getExecutionHistory();

	/**
	 * Declares Throwable, so callers must handle any exception or error.
	 */
	void execute(String actionIn, List<Literal> observations) throws Throwable;
}

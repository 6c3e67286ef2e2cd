/*
 * Declares the planner contract: start, interrupt and stop calls, restart and reset with a new
 * Domain and Problem, a settable long interrupt timeout, and read access to the domain, problem
 * and current world state.
 */
package com.dalvelor.planner;

import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.Problem;
import com.dalvelor.planner.pddl.actions.ActionInstances;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.types.PDDLObject;

public interface IPlanner {
	public abstract long getInterruptTimeout();
	public abstract void setInterruptTimeout(long interruptTimeout);
	public void start();
	public void restart(Domain domain, Problem problem);
	public void reset(Domain domain, Problem problem);
	public void interrupt();
	public void stop();
	public Domain getDomain();
	public Problem getProblem();
	public ConsistentLiteralSet getCurrent_world_state();
	/**
	 * Returns the action instances for the given agent object.
	 */
	public ActionInstances getAgentActionInstances(PDDLObject agent);
}

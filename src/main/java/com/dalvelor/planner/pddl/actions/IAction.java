package com.dalvelor.planner.pddl.actions;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.beliefstate.exception.InconsistentLiteralException;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;

import java.util.Set;

/**
 * A ground action that can be tested against and applied to a ConsistentLiteralSet.
 * getPrefGDInstancesUsedInPreconditions adds to the given set instead of returning one, so a
 * caller can gather results from several actions into one set.
 */
public interface IAction {
	
	/**
	 * Returns the instances that correspond to the directly input literals of the action.
	 * 
	 * @return The instances that correspond to the directly input literals of the action.
	 */
	public Set<LiteralInstance> getInputLitInstances();
	
	/**
	 * Adds the preference GD instances that are used in the action's preconditions to the given set.
	 * 
	 * @param prefGDs The set that receives the preference GD instances found in the action's preconditions.
	 */
	public void getPrefGDInstancesUsedInPreconditions(Set<PreferenceGoalDesc> prefGDs);
	
	/**
	 * Checks if this action is executable with respect to the given state.
	 *  
	 * @param state The state.
	 * @return True when the action is executable w.r.t. the given state, otherwise (the action is non-executable) false.
	 * @throws InconsistentLiteralException Thrown when either the state or the precondition is inconsistent...
	 */
	public boolean isExecutableIn(ConsistentLiteralSet state) throws InconsistentLiteralException;
	
	/**
	 * Executes this action on the given state.
	 * 
	 * @param state The state.
	 * @return The successor state.
	 */
	public ConsistentLiteralSet performIn(ConsistentLiteralSet state) throws InconsistentLiteralException;
}

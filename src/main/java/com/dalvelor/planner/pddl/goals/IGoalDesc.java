/*
 * Declares goal descriptions that are judged true or false in a single world state, with no search
 * node needed.
 */
package com.dalvelor.planner.pddl.goals;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.ILiteralOperation;

import java.util.Set;

public interface IGoalDesc extends ILiteralOperation {

	public boolean evaluate(ConsistentLiteralSet state);
	public void getPrefGDInstancesUsed(Set<PreferenceGoalDesc> prefGDInstances);
	
}

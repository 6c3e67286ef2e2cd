/*
 * An operation that evaluates to an object in a given state.
 */
package com.dalvelor.planner.pddl.literals.functions;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.ILiteralOperation;
import com.dalvelor.planner.pddl.types.PDDLObject;

public interface IObjectExpr extends ILiteralOperation {
	public PDDLObject evaluate(ConsistentLiteralSet literals); 
}

package com.dalvelor.planner.pddl.literals;

import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.Map;
import java.util.Set;

/**
 * Contract for expressions over literals: a lifted form is instantiated into a grounded one, which
 * can then report the literals it reads.
 */
public interface ILiteralOperation {
	/**
	 * Returns whether this operation can be evaluated without instantiation.
	 */
    boolean isEvaluable();
    
    /**
     * Returns a new operation instantiated with the given set of parameters 
     * and objects. 
     */
	ILiteralOperation instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects);

	/**
	 * Adds all literals used by this operation to the given set.
	 */
	void getLiteralsUsed(Set<LiteralInstance> resultSet); 
}

/*
 * A ground object-valued function application; evaluating it resolves each argument and then
 * returns the object the state assigns to it.
 */
package com.dalvelor.planner.pddl.literals.functions;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectFunctionInstance extends LiteralInstance implements IObjectExpr {
	public ObjectFunctionInstance(FunctionDef definition, List<IObjectExpr> arguments) { 
		super(definition, arguments);
	}
	
	public PDDLObject evaluate(ConsistentLiteralSet literals) {
		for (int i = 0; i < arguments.size(); i++) {
			// Arguments must be resolved first, because the state lookup matches on the evaluated
			// arguments.
			eArguments.set(i, arguments.get(i).evaluate(literals));
		}

		return literals.getObjectFunctionValue(this);
	}
	
	public boolean isEvaluable() {
		return true;
	}

	public IObjectExpr instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
		// The instance is already ground, so the same object is returned and shared among callers.
		return this;					//TODO clone?
	}
	
}

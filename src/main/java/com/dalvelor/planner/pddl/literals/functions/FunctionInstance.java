/*
 * A ground numeric function application that reads its value from a world state. evaluate resolves
 * each argument expression first and only then queries the state, because the lookup matches on
 * the evaluated arguments.
 */
package com.dalvelor.planner.pddl.literals.functions;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FunctionInstance extends LiteralInstance implements INumericExpr {
	/**
	 * Caches the value read by the most recent evaluate call and is overwritten on every call.
	 */
	BigDecimal val;
	
	public FunctionInstance(FunctionDef definition, List<IObjectExpr> arguments) { 
		super(definition, arguments);
	}
	
	public BigDecimal evaluate(ConsistentLiteralSet literals) {
		for (int i = 0; i < arguments.size(); i++) {
			// This must run before the lookup, since the state matches this instance by its
			// evaluated arguments.
			eArguments.set(i, arguments.get(i).evaluate(literals));
		}
		
		this.val = literals.getFunctionValue(this);
		if (val == null) {
			// A fluent that the state does not define is treated as an error rather than given a
			// default value.
			throw new IllegalStateException("\n\nERROR: attempting to get the value of numeric fluent, "+this+", from the following world-state, although it is not defined there:\n\n"+literals+"\n");
		}

		return this.val;
	}
	
	public boolean isEvaluable() {
		return true;
	}

	public INumericExpr instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
		// The instance is already ground, so the same object is returned and shared.
		return this;
	}
	
}

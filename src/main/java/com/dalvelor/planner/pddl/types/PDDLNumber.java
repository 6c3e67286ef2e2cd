/*
 * Wraps a fixed BigDecimal as a numeric expression whose evaluation and instantiation never depend
 * on state or parameters, so it reads no literals.
 */
package com.dalvelor.planner.pddl.types;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.INumericExpr;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

public class PDDLNumber implements INumericExpr {
	
	private final BigDecimal value;

	public PDDLNumber(BigDecimal value) {
		this.value = value;
	}

	@Override
	public BigDecimal evaluate(ConsistentLiteralSet literals) {
		// The literal set is ignored, and the stored value is the result in every state.
		return value;
	}

	@Override
	public INumericExpr instantiate(
			Map<FormalArgument, IObjectExpr> parameters,
			Set<PDDLObject> objects) {
		// It holds no formal arguments, so the same instance serves as its own grounding.
		return this;
	}
	
	@Override
	public boolean isEvaluable() {
		return true;
	}

	@Override
	public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
	}
	
	@Override
	public String toString() {
		return value.toString();
	}
}

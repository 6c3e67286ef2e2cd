/*
 * Negates a numeric sub expression in a given state; for example, a sub expression worth 2.5
 * evaluates to -2.5. Instantiation, evaluability and literal collection pass to the sub
 * expression, and a new node is made only when it still needs binding.
 */
package com.dalvelor.planner.pddl.literals.functions;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * The negation of a numeric expression.
 */
public class UnaryMinusExpr implements INumericExpr {
	private final INumericExpr expr;

	public UnaryMinusExpr(INumericExpr expr) {
		this.expr = expr;
	}

	public BigDecimal evaluate(ConsistentLiteralSet literals) {
		return expr.evaluate(literals).negate();
	}

	public boolean isEvaluable() {
		return expr.isEvaluable();
	}

	public INumericExpr instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
		return isEvaluable() ? this : new UnaryMinusExpr((INumericExpr) expr.instantiate(parameters, objects));
	}

	public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
		expr.getLiteralsUsed(resultSet);
	}

	public String toString() {
		// Printed in prefix form with a single operand, which tells it apart from binary
		// subtraction.
		return "(- " + expr + ")";
	}
}

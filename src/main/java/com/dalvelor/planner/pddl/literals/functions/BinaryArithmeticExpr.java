/*
 * Evaluates one of four arithmetic operations on two numeric sub expressions in a state, computing
 * the left side before the right. Instantiation rebuilds the node only when a side still needs
 * binding, and literal collection takes the union of both sides.
 */
package com.dalvelor.planner.pddl.literals.functions;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;
import java.util.Set;

/**
 * Sum, difference, product or quotient of two numeric expressions.
 */
public class BinaryArithmeticExpr implements INumericExpr {
	private final String operator;
	private final INumericExpr first;
	private final INumericExpr second;

	public BinaryArithmeticExpr(String operator, INumericExpr first, INumericExpr second) {
		// A character class that matches exactly one of -, +, * or /; placing "-" first keeps it
		// from being read as a range.
		if (!operator.matches("[-+*/]")) {
			throw new IllegalArgumentException("Unknown arithmetic operator " + operator);
		}
		this.operator = operator;
		this.first = first;
		this.second = second;
	}

	public BigDecimal evaluate(ConsistentLiteralSet literals) {
		BigDecimal a = first.evaluate(literals);
		BigDecimal b = second.evaluate(literals);
		switch (operator) {
			case "+": return a.add(b);
			case "-": return a.subtract(b);
			case "*": return a.multiply(b);
			// Only / reaches this branch. The quotient is rounded to 16 significant digits, so 2 /
			// 3 gives 0.6666666666666667, and a zero divisor throws ArithmeticException.
			default: return a.divide(b, MathContext.DECIMAL64);
		}
	}

	public boolean isEvaluable() {
		return first.isEvaluable() && second.isEvaluable();
	}

	public INumericExpr instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
		return isEvaluable() ? this : new BinaryArithmeticExpr(operator,
				(INumericExpr) first.instantiate(parameters, objects), (INumericExpr) second.instantiate(parameters, objects));
	}

	public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
		first.getLiteralsUsed(resultSet);
		second.getLiteralsUsed(resultSet);
	}

	public String toString() {
		return "(" + operator + " " + first + " " + second + ")";
	}
}

/*
 * An operation that evaluates to a number in a given state.
 */
package com.dalvelor.planner.pddl.literals.functions;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.ILiteralOperation;

import java.math.BigDecimal;

public interface INumericExpr extends ILiteralOperation {
	public BigDecimal evaluate(ConsistentLiteralSet literals);
}

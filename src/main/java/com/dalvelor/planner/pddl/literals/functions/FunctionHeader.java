package com.dalvelor.planner.pddl.literals.functions;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lifted form of a numeric fluent over formal arguments. It can only be instantiated, so evaluate
 * throws; like a predicate header, it reports its function without arguments as the literal used.
 */
public class FunctionHeader implements INumericExpr {
	private final FunctionDef definition;
	private final List<FormalArgument> arguments;

	public FunctionHeader(FunctionDef definition, List<FormalArgument> arguments) {
		this.definition = definition;
		this.arguments = arguments;
	}

	public BigDecimal evaluate(ConsistentLiteralSet literals) {
		throw new UnsupportedOperationException("Function headers are not evaluable (function "+definition.getName()+")");
	}

	public boolean isEvaluable() {
		return false;
	}

	public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
		resultSet.add(new FunctionInstance(definition, new ArrayList<IObjectExpr>()));
	}

	/**
	 * The arguments are bound as an object-function header binds them.
	 */
	public INumericExpr instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
		LiteralInstance bound = (LiteralInstance) new ObjectFunctionHeader(definition, arguments).instantiate(parameters, objects);
		return new FunctionInstance(definition, bound.getArguments());
	}

	public String toString() {
		return new ObjectFunctionHeader(definition, arguments).toString();
	}
}

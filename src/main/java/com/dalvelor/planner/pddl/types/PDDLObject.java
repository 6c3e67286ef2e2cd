/*
 * Represents a named constant that acts as its own object expression: evaluating or instantiating
 * it yields the same instance, and it uses no literals. Identity rests on the name alone, so the
 * type can be filled in later through setType without changing equality or the hash.
 */
package com.dalvelor.planner.pddl.types;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.Map;
import java.util.Set;

public class PDDLObject implements IObjectExpr {

	private final String name;
	/**
	 * Not final, because it may stay null after the one-argument constructor until setType assigns
	 * it.
	 */
	private PDDLType type;
	
	public PDDLObject(String name) {
		this(name, null);
	}
	
	public PDDLObject(String name, PDDLType type) {
		if (name == null) {
			throw new IllegalArgumentException("null name");
		}
		this.name = name;
		this.type = type;
	}


	public String getName() {
		return name;
	}

	
	public PDDLType getType() {
		return type;
	}


	public void setType(PDDLType type) {
		this.type = type;
	}


	@Override
	public int hashCode() {
		// Hashes on the name alone to stay consistent with equals, which ignores the type.
		return name.hashCode();
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		PDDLObject other = (PDDLObject) obj;
		return name.equals(other.name); // type will be ignored
	}

	
	
	@Override
	public PDDLObject evaluate(ConsistentLiteralSet literals) {
		return this;
	}


	@Override
	public PDDLObject instantiate(
			Map<FormalArgument, IObjectExpr> parameters,
			Set<PDDLObject> objects) {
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
		return name;
	}

}

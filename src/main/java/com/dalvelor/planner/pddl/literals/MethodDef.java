package com.dalvelor.planner.pddl.literals;

import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.List;

/**
 * The definition of a predicate or function: a name and formal arguments. Definitions are equal
 * when their names and arities are.
 */
public class MethodDef {
	private final String name;
	private final List<FormalArgument> arguments;

	public MethodDef(String name, List<FormalArgument> arguments) {
		if (name == null) {
			throw new IllegalArgumentException("null name");
		}
		if (arguments == null) {
			throw new IllegalArgumentException("null argument list");
		}
		this.name = name;
		this.arguments = arguments;
	}

	public String getName() {
		return name;
	}

	public List<FormalArgument> getArguments() {
		return arguments;
	}

	@Override
	public int hashCode() {
		return 31 * name.hashCode() + arguments.size();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof MethodDef))
			return false;
		MethodDef other = (MethodDef) obj;
		return name.equals(other.name) && arguments.size() == other.arguments.size();
	}
}

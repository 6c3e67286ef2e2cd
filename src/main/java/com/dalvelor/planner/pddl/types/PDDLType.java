package com.dalvelor.planner.pddl.types;

/**
 * A PDDL type with its parent type; a type without a parent hangs directly below "object".
 * Types are equal when their names are.
 */
public class PDDLType {

	private final String name;
	private final PDDLType parentType;

	public PDDLType(String name) {
		this(name, null);
	}

	public PDDLType(String name, PDDLType parentType) {
		if (name == null) {
			throw new IllegalArgumentException("null name");
		}
		this.name = name;
		this.parentType = parentType;
	}

	public String getName() {
		return name;
	}

	public PDDLType getParentType() {
		return parentType;
	}

	/**
	 * True when the given type is this type or descends from it; "object" is everybody's ancestor.
	 * A null type is a plain object, so only "object" holds it.
	 */
	public boolean equalsOrIsAncestorOf(PDDLType type) {
		if (name.equals("object")) {
			return true;
		}
		for (PDDLType t = type; t != null; t = t.getParentType()) {
			if (this.equals(t)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return name.equals(((PDDLType) obj).name);
	}

	@Override
	public String toString() {
		return name;
	}
}

/*
 * Holds an agent declaration as a name, an optional type and two flags that choose how toString
 * prints it; equality compares name and type, while the hash uses the name only.
 */
package com.dalvelor.planner.pddl.variables;

import com.dalvelor.planner.pddl.types.PDDLType;

import java.util.Objects;

public class AgentDef {

	private final String name;
	private final PDDLType type;
	private final boolean isObject;
	private final boolean isType;
	
	
	public AgentDef(String name, PDDLType type, boolean isObject, boolean isType) {
		this.name = name;
		this.type = type;
		this.isObject = isObject;
		this.isType = isType;
	}
	
	public AgentDef(AgentDef another) {
		this.name = another.name;
		this.type = another.type;
		this.isObject = another.isObject;
		this.isType = another.isType;
	}

	
	public String getName() {
		return name;
	}


	public PDDLType getType() {
		return type;
	}


	public boolean isObject() {
		return isObject;
	}


	public boolean isType() {
		return isType;
	}
	
	
	@Override
	public String toString() {
		// isObject wins over isType: an object prints ':agent name', a type prints ':agent '
		// followed by the type, and otherwise the name is followed by ' - type' when a type is
		// set.
		return isObject ? ":agent " + name : isType ? ":agent " + type : ":agent " + name + (type == null ? "" : " - " + type);
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AgentDef other = (AgentDef) obj;
		return name.equals(other.name) && Objects.equals(type, other.type);
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
}

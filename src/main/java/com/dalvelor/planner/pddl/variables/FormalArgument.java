/*
 * Describes a parameter by its name and an optional type, with flags and an optional object
 * expression that the copy constructor carries over unchanged. typeMatches lets a null type accept
 * anything and otherwise defers to the type hierarchy check, while equals and hashCode key on the
 * name and add the type only when this side has one.
 */
package com.dalvelor.planner.pddl.variables;

import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.types.PDDLType;

public class FormalArgument {

	private final String name;
	private final PDDLType type;
	private boolean isObject;
	private boolean isObjectFluent;
	private IObjectExpr objectExpression;
	
	
	public FormalArgument(String name) {
		this(name, null, false, false, null);
	}
	
	public FormalArgument(String name, PDDLType type) {
		this(name, type, false, false, null);
	}
	

	public FormalArgument(String name, PDDLType type, boolean isObject) {
		this(name, type, isObject, false, null);
	}
	
	
	public FormalArgument(String name, PDDLType type, boolean isObject, boolean isObjectFluent, IObjectExpr objectExpression) {
		if (name == null) {
			// The name backs equals and hashCode, so a null name would make both throw.
			throw new IllegalArgumentException("null name");
		}
		this.name = name;
		this.type = type;
		this.isObject = isObject;
		this.isObjectFluent = isObjectFluent;
		this.objectExpression = objectExpression;
	}
	
	
	public FormalArgument(FormalArgument another) {
		this.name = another.name;
		this.type = another.type;
		this.isObject = another.isObject;
		this.isObjectFluent = another.isObjectFluent;
		this.objectExpression = another.objectExpression;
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


	public boolean isObjectFluent() {
		return isObjectFluent;
	}


	public IObjectExpr getObjectExpression() {
		return objectExpression;
	}

	
	public boolean typeMatches(PDDLObject obj) {
		// A null type accepts any object; otherwise the object's own type, which may be null, is
		// passed to equalsOrIsAncestorOf.
		return type == null ? true : type.equalsOrIsAncestorOf(obj.getType());
	}
	
	
	public boolean typeMatches(FormalArgument argument) {
		return type == null ? true : type.equalsOrIsAncestorOf(argument.getType());
	}
	
	
	@Override
	public String toString() {
		return name + (type == null ? "" : " - " + type);
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FormalArgument other = (FormalArgument) obj;
		// With no type on this side, only the names are compared, so an untyped 'x' equals a typed
		// 'x'; otherwise the types must also be equal.
		return (type == null ? name.equals(other.name) : (name.equals(other.name) && type.equals(other.type)));
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
}

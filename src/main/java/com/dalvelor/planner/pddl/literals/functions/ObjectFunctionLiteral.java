/*
 * Pairs an object function instance with the object it maps to, forming one entry of a world
 * state. Equality requires the base literal check, the same class and equal values.
 */
package com.dalvelor.planner.pddl.literals.functions;

import com.dalvelor.planner.pddl.literals.Literal;
import com.dalvelor.planner.pddl.types.PDDLObject;

public class ObjectFunctionLiteral extends Literal {
	private final PDDLObject value;
	
	public ObjectFunctionLiteral(ObjectFunctionInstance functionInstance, PDDLObject value) {
		super(functionInstance);
		
		// A null value only prints a stack trace; construction continues and the literal keeps the
		// null value.
		if (value == null) {
			try {
				throw new Exception("ERROR: attempting to create an ObjectFunctionLiteral by instantiating ObjectFunctionInstance "+functionInstance+" with NULL value!!..");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		this.value = value;
	}
	
	public ObjectFunctionLiteral(ObjectFunctionLiteral objectFunctionLiteral) {
		super(objectFunctionLiteral);
		// The copy shares the very same value object as the source.
		this.value = objectFunctionLiteral.getValue();		//TODO do we have to clone and produce a deep copy???
	}

	public PDDLObject getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + this.value.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj) {
			result = true;
		}
		else if (!super.equals(obj)) {
			result = false;
		}
		else if (getClass() != obj.getClass()) {
			result = false;
		}
		else {
			ObjectFunctionLiteral other = (ObjectFunctionLiteral) obj;
			// Objects.equals lets two null values compare as equal.
			if (!java.util.Objects.equals(this.value, other.value)) {
				result = false;
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		// For example, this prints as (= (loc truck1) depot).
		return "(= "+getInstance().toString()+" "+value+")";
	}
}

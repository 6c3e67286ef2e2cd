/*
 * Pairs a numeric function instance with a value, forming one entry of a world state. Equality
 * adds a numeric value comparison to the base literal check.
 */
package com.dalvelor.planner.pddl.literals.functions;

import com.dalvelor.planner.pddl.literals.Literal;

import java.math.BigDecimal;

public class FunctionLiteral extends Literal {
	private final BigDecimal value;
	
	public FunctionLiteral(FunctionInstance functionInstance, BigDecimal value) {
		super(functionInstance);
		
		this.value = value;
	}

	public BigDecimal getValue() {
		return value;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Uses only the integer part, so values such as 2.0 and 2.00, which equals treats as
		// equal, also hash the same.
		result = prime * result + this.value.intValue();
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
			FunctionLiteral other = (FunctionLiteral) obj;
			// compareTo ignores scale, so 2.0 and 2.00 match here, whereas BigDecimal.equals would
			// treat them as different.
			if (this.value.compareTo(other.value) != 0) {
				result = false;
			}
		}
		return result;
	}
	
	public String toString() {
		return "(= "+getInstance().toString()+" "+value+")";
	}
}

/*
 * Represents a predicate or function applied to argument expressions. It keeps the raw arguments
 * and a parallel list of their evaluated results. Subclasses refill the evaluated list when they
 * evaluate against a state. Equality, hashing and printing all use that evaluated list together
 * with the definition.
 */
package com.dalvelor.planner.pddl.literals;

import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LiteralInstance {
	protected final MethodDef definition;
	/** Note, this list should not be modified after construction */
	protected final List<IObjectExpr> arguments;
	/** This pre-calculated list is only modified during re-evaluation. */
	protected final List<IObjectExpr> eArguments; //evaluated arguments

	public LiteralInstance(MethodDef definition, List<IObjectExpr> arguments) {
		if (definition == null) {
			throw new IllegalArgumentException("null function/predicate definition");
		}
		if (arguments == null) {
			throw new IllegalArgumentException("null argument list");
		}
		this.definition = definition;
		this.arguments = arguments;
		// Starts as a copy so the evaluated list has the same size as the raw one, which lets
		// subclasses overwrite entries by index.
		this.eArguments = new ArrayList<IObjectExpr>(arguments);
	}

	/** Copies the definition and arguments of the given literal instance. */
	public LiteralInstance(LiteralInstance literalInstance) {
		if (literalInstance == null) {
			throw new IllegalArgumentException("null function/predicate instance");
		}
		this.definition = literalInstance.getDefinition();
		this.arguments = new ArrayList<IObjectExpr>(literalInstance.getArguments());
		// Both lists are copied from the source's raw arguments, so the copy starts with
		// unevaluated arguments even when the source has been evaluated.
		this.eArguments = new ArrayList<IObjectExpr>(literalInstance.getArguments());
	}

	
	
	public MethodDef getDefinition() {
		return definition;
	}

	public List<IObjectExpr> getArguments() {
		return arguments;
	}
	
	public List<IObjectExpr> getEArguments() {
		return eArguments;
	}

	public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
		resultSet.add(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashing uses the evaluated arguments, so the hash changes whenever a subclass
		// re-evaluates against a state; hashed lookups therefore match on the latest evaluation.
		result = prime * result + eArguments.hashCode();
		result = prime * result + definition.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (obj instanceof LiteralInstance) {
			LiteralInstance other = (LiteralInstance) obj;
			if (this.eArguments.equals(other.eArguments) && this.definition.equals(other.definition)) {
				result = true;
			}
		}

		return result;
	}

	public String toString() {
		StringBuffer argString = new StringBuffer();
		// The separator goes before every argument, giving (at a b), and a literal with no
		// arguments prints as (at).
		String sep = " ";
		for (IObjectExpr arg : eArguments) {
			argString.append(sep).append(arg);
		}
		
		return "("+definition.getName()+argString+")";
	}
}

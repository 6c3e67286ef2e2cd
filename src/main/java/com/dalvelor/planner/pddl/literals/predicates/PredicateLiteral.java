/*
 * Pairs a predicate instance with true or false. Equality and the hash add the value to those of
 * the instance, so a literal and its negation differ.
 */
package com.dalvelor.planner.pddl.literals.predicates;

import com.dalvelor.planner.pddl.literals.Literal;

/**
 * The truth value of a predicate instance in a state.
 */
public class PredicateLiteral extends Literal {
	private final boolean value;

	public PredicateLiteral(PredicateInstance predicateInstance, boolean value) {
		super(predicateInstance);
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + (value ? 1 : 0);
	}

	@Override
	public boolean equals(Object obj) {
		// The class check keeps a PredicateLiteral from equalling a plain Literal over the same
		// instance.
		return super.equals(obj) && getClass() == obj.getClass() && value == ((PredicateLiteral) obj).value;
	}

	@Override
	public String toString() {
		return value ? getInstance().toString() : "(not " + getInstance() + ")";
	}
}

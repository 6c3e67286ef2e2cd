package com.dalvelor.planner.pddl.literals;

/**
 * The value of a literal instance in a state; subclasses hold the value. Literals are equal when
 * their instances are and, in the subclasses, their values.
 */
public class Literal {
	private final LiteralInstance instance;

	public Literal(LiteralInstance instance) {
		if (instance == null) {
			throw new IllegalArgumentException("null literal instance");
		}
		this.instance = instance;
	}

	/** Shares the instance of the given literal. */
	public Literal(Literal literal) {
		this(literal.getInstance());
	}

	public LiteralInstance getInstance() {
		return instance;
	}

	@Override
	public int hashCode() {
		return instance.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || (obj instanceof Literal && instance.equals(((Literal) obj).instance));
	}
}

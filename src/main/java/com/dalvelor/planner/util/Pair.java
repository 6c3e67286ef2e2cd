/*
 * Holds two non-null values as an unordered pair: equality accepts either order and the hash is
 * order-independent, so (a, b) and (b, a) land on the same key in hash collections.
 */
package com.dalvelor.planner.util;

public class Pair<T1, T2> {

	private final T1 first;
	private final T2 second;
	
	
	public Pair(T1 one, T2 two) {
		// Rejecting nulls lets equals and hashCode call methods on both elements without checks.
		if (one == null || two == null) {
			throw new IllegalArgumentException("null element");
		}
		this.first = one;
		this.second = two;
	}
	
	
	public T1 getFirst() {
		return first;
	}
	
	
	public T2 getSecond() {
		return second;
	}
	
	
	@Override
	public int hashCode() {
		// order-independent, since equals treats swapped pairs as equal
		return first.hashCode() + second.hashCode();
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		
		if (obj instanceof Pair) {
			Pair<T1, T2> other = (Pair<T1, T2>)obj;
			return (first.equals(other.first) && second.equals(other.second)) ||
				   (first.equals(other.second) && second.equals(other.first));
		}
		else {
			return false;
		}
	}
	
	
	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}

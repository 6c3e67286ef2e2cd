package com.dalvelor.planner.pddl.actions;

/**
 * An indexed view of actions. Valid indexes run from 0 to size()-1.
 */
public interface IActions {

	/**
	 * Returns the element at the specified position in this list.
	 * 
	 * @param idx The index of the element to return.
	 * @return The element at the specified position in this list.
	 * @throws IndexOutOfBoundsException If the index specified is out of the allowed range, i.e. it should be between 0 
	 * and {@link #size() size}-1.
	 */
	public IAction get(int idx);
	
	/**
	 * Returns the number of elements in this list.
	 * 
	 * @return The number of elements in this list.
	 */
	public int size();
}

package com.dalvelor.planner.gp.pg;

import com.dalvelor.planner.pddl.actions.IAction;

/**
 * An action node of a planning graph level.
 */
public class PGraphAction
{
	private final IAction action;

	public PGraphAction(IAction action)
	{
		this.action = action;
	}

	public IAction getAction()
	{
		return action;
	}
}

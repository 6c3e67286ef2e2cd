package com.dalvelor.planner.gp;

import com.dalvelor.planner.gp.pg.PGraph;
import com.dalvelor.planner.pddl.actions.IActions;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.parser.exception.IllDefinedProblemException;

/**
 * Builds planning graphs.
 */
public class Graphplan
{
	/**
	 * Grows the graph level by level until the goal's literals are present, the graph has
	 * converged or it has maxLevels levels (the start level included).
	 */
	public static PGraph buildPlanGraph(ConsistentLiteralSet start, IGoalDesc goal, IActions actions, int maxLevels) throws IllDefinedProblemException
	{
		PGraph pg = new PGraph(start, actions);
		while ( !pg.getLastLevel().goalLiteralsArePresent(goal) && !pg.hasConverged()
				&& pg.getLastLevel().getLevelNum() < maxLevels - 1 )
		{
			pg.addLevel();
		}
		return pg;
	}
}

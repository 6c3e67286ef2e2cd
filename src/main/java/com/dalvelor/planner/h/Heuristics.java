/*
 * Static scores for how close a state is to a goal, where a higher value means closer. One scores
 * by the share of a conjunctive goal already satisfied. One regresses the goal's predicate names
 * back through the domain's action definitions. One grows a planning graph until the goal appears.
 */
package com.dalvelor.planner.h;

import com.dalvelor.planner.gp.pg.PGraph;
import com.dalvelor.planner.gp.pg.PGraphLevel;
import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.actions.ActionDef;
import com.dalvelor.planner.pddl.actions.ActionInstances;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.gd.ConjunctionGoalDesc;
import com.dalvelor.planner.pddl.literals.Literal;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.parser.exception.IllDefinedProblemException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Heuristics {
	/**
	 * Only a goal whose class is exactly ConjunctionGoalDesc is scored. Any other goal, including
	 * a subclass, keeps ratio 0 and returns 0. An empty conjunction divides 0 by 0 and returns
	 * NaN.
	 */
	public static final double goalCoverageHeuristics(ConsistentLiteralSet state,IGoalDesc goal)
	{
		double satisfactionRatio = 0;
		if(goal.getClass().equals(ConjunctionGoalDesc.class))
		{
			List<? extends IGoalDesc>subGoals = ((ConjunctionGoalDesc)goal).getSubGoals(); 
			for(IGoalDesc sg:subGoals)
				if(sg.evaluate(state))
					satisfactionRatio++;
			satisfactionRatio =satisfactionRatio/subGoals.size();
		}
		
		
		// Cubing penalises partial coverage: 2 of 4 subgoals satisfied gives 0.5, which is
		// returned as 0.125.
		return Math.pow(satisfactionRatio,3);
	}
	
	public static double simpleReachabilityHeuristics(ConsistentLiteralSet startState,IGoalDesc goal,Domain domain) throws IllDefinedProblemException
	{
		
		if(domain==null)
			throw new IllegalArgumentException("null domain");
		List<ActionDef> actiondefs = domain.getActionDefs();
		Set<LiteralInstance> precondLevel = new HashSet<LiteralInstance>();
		Set<String> precondLevelNames = new HashSet<String>();
		// From here on only predicate names are compared, so literal arguments play no part in the
		// regression.
		goal.getLiteralsUsed(precondLevel); 
		for(LiteralInstance lit:precondLevel)
			precondLevelNames.add(lit.getDefinition().getName());
		Set<String> startStateLitNames = new HashSet<String>(startState.getLiterals().size());
		for(Literal lit:startState.getLiterals())
			startStateLitNames.add(lit.getInstance().getDefinition().getName());
  
		
		Set<LiteralInstance> adEffLits = new HashSet<LiteralInstance>();
		int i  = 0;
		// regress from the goal until the start state covers the needed literal names, at most 50 levels
		while(!startStateLitNames.containsAll(precondLevelNames) && i<50)
		{
			i++;
			precondLevel.clear();
			int adNum = 0;
			for(ActionDef ad:actiondefs)
			{
				adEffLits.clear();
				ad.getEffect().getLiteralsUsed(adEffLits);
				for(LiteralInstance adEffLit:adEffLits)
					if(precondLevelNames.contains(adEffLit.getDefinition().getName())){
						adNum++;
						ad.getPreCondition().getLiteralsUsed(precondLevel);
						break;
					}
			}
			
			// No action yields any needed name, so the goal counts as unreachable and scores the
			// same as hitting the 50-level cap.
			if(adNum==0){
				i=50;break;
			}
			precondLevelNames.clear();
			for(LiteralInstance lit:precondLevel)
				precondLevelNames.add(lit.getDefinition().getName());
		}
		
		// Names already in the start state give 1.0, two regression levels give 1/3, and the cap
		// gives 1/51.
		return 1.0/(i+1);
	}
	
	public static double complexReachabilityHeuristics(ConsistentLiteralSet startState,IGoalDesc goal,ActionInstances actions) throws IllDefinedProblemException
	{
		PGraph pg = new PGraph(startState,actions);
		// i counts graph levels from 1 for the initial level. Goals present there give 1.0, and
		// goals first seen after two added levels give 1/3. Convergence without the goals stops at
		// the count reached.
		double i = 1;
		PGraphLevel currentLevel =pg.getLastLevel();		       
		while(!currentLevel.goalLiteralsArePresent(goal) && !pg.hasConverged())
		{
			currentLevel = pg.addLevel();
			i =  i+1;
		}
				

		return  (1/i);
	}
	
 }

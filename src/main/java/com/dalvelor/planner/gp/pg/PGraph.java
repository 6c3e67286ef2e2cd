/*
 * Builds a planning graph as an ordered list of levels, each made from the level before it plus
 * the shared actions and start state. The start level comes from the start state alone, and later
 * levels are appended by the sized constructor or by addLevel. hasConverged compares the newest
 * level with the one before it, so callers can stop adding levels once that check passes.
 */
package com.dalvelor.planner.gp.pg;

import com.dalvelor.planner.pddl.actions.IActions;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.parser.exception.IllDefinedProblemException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class PGraph
{
	private static Logger logger = Logger.getLogger(PGraph.class.getName());

	public static final List<String> supportedReqs = Arrays.asList(new String[]
	{ ":strips", ":typing", ":negative-preconditions",
		":disjunctive-preconditions", ":equality", ":existential-preconditions",
		":universal-preconditions", ":quantified-preconditions",
		":conditional-effects", ":derived-predicates", ":factored-privacy" });

	/**
	 * Index equals level number; index 0 is always the start level, so the list is never empty
	 * after construction.
	 */
	private final List<PGraphLevel> levels = new ArrayList<PGraphLevel>();

	private final ConsistentLiteralSet startState;
	private final IActions actions;
	
	public PGraph(ConsistentLiteralSet startState, IActions actions) throws IllDefinedProblemException
	{
		this.startState = startState;
		this.actions = actions;
		PGraphLevel startLevel = PGraphLevel.createStartLevel(actions, startState);
		levels.add(startLevel);
	}
	
	/**
	 * numLevels counts the start level, so numLevels 3 runs the loop for l = 1 and 2, giving
	 * levels 0, 1 and 2.
	 */
	public PGraph(ConsistentLiteralSet startState, IActions actions, int numLevels) throws IllDefinedProblemException
	{
		this(startState, actions);

		if ( numLevels < 2 )
			throw new IllegalArgumentException("At least two levels are needed in a plan graph");
		
		for ( int l = 1 ; l < numLevels ; ++l )
		{
			PGraphLevel newLevel = new PGraphLevel(levels.get(l-1), actions, startState);
			levels.add(newLevel);
		}
	}
	
	public PGraphLevel addLevel()
	{
		// Safe to index size-1 because every constructor adds the start level first.
		PGraphLevel previousLevel = levels.get(levels.size()-1);
		PGraphLevel newLevel = new PGraphLevel(previousLevel, actions, startState);
		levels.add(newLevel);
		return newLevel;
	}

	public PGraphLevel getLevel(int levelNum)
	{
		return levels.get(levelNum);
	}

	public PGraphLevel getLastLevel()
	{
		return levels.get(levels.size()-1);
	}

	// Converged when the last two levels have the same number of actions and the same end literals
	public boolean hasConverged()
	{
		boolean converged = false;
		// A graph of only two levels always reports false, even if both match.
		if ( levels.size() >= 3 )
		{
			PGraphLevel currentLevel = getLastLevel();
			PGraphLevel previousLevel = currentLevel.getPreviousLevel();
			if ( currentLevel.getActions().size() == previousLevel.getActions().size()
				&& currentLevel.getEndLiterals().equals(previousLevel.getEndLiterals()) )
			{
				converged = true;
			}
		}
		return converged;
	}	
}

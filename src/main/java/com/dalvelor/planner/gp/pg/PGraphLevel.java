package com.dalvelor.planner.gp.pg;

import com.dalvelor.planner.pddl.actions.IAction;
import com.dalvelor.planner.pddl.actions.IActions;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.beliefstate.exception.InconsistentLiteralException;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.literals.Literal;
import com.dalvelor.planner.pddl.literals.LiteralInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One level of a relaxed planning graph. Its end literals are every value that a literal may have
 * after as many steps as the level's number: the start state's literals, then, level by level, the
 * literals of each usable action's result. Values only accumulate, so a literal may hold several.
 * An action is usable when some choice among the previous level's values for the literals its
 * precondition reads makes it executable (a predicate with no value is false).
 */
public class PGraphLevel
{
	/** Above this many choices a precondition or goal counts as satisfiable without checking. */
	private static final int MAX_CHOICES = 64;

	private final int levelNum;
	private final PGraphLevel previousLevel;
	private final ConsistentLiteralSet startState;
	private final List<PGraphAction> actions = new ArrayList<PGraphAction>();
	private final Set<Literal> endLiterals;

	private PGraphLevel(ConsistentLiteralSet startState)
	{
		this.levelNum = 0;
		this.previousLevel = null;
		this.startState = startState;
		this.endLiterals = new HashSet<Literal>(startState.getLiterals());
	}

	public static PGraphLevel createStartLevel(IActions actions, ConsistentLiteralSet startState)
	{
		return new PGraphLevel(startState);
	}

	public PGraphLevel(PGraphLevel previousLevel, IActions actions, ConsistentLiteralSet startState)
	{
		this.levelNum = previousLevel.getLevelNum() + 1;
		this.previousLevel = previousLevel;
		this.startState = startState;
		this.endLiterals = new HashSet<Literal>(previousLevel.getEndLiterals());
		try
		{
			for ( int i = 0 ; i < actions.size() ; ++i )
			{
				IAction action = actions.get(i);
				List<ConsistentLiteralSet> witnesses = previousLevel.choices(action.getInputLitInstances());
				for ( ConsistentLiteralSet witness : witnesses )
				{
					if ( action.isExecutableIn(witness) )
					{
						this.actions.add(new PGraphAction(action));
						endLiterals.addAll(action.performIn(witness).getLiterals());
						break;
					}
				}
			}
		}
		catch ( InconsistentLiteralException e )
		{
			throw new IllegalStateException(e);
		}
	}

	public PGraphLevel getPreviousLevel()
	{
		return previousLevel;
	}

	public List<PGraphAction> getActions()
	{
		return actions;
	}

	public Set<Literal> getEndLiterals()
	{
		return endLiterals;
	}

	public int getLevelNum()
	{
		return levelNum;
	}

	/** True when some choice among this level's values makes the goal hold. */
	public boolean goalLiteralsArePresent(IGoalDesc goal)
	{
		Set<LiteralInstance> used = new HashSet<LiteralInstance>();
		goal.getLiteralsUsed(used);
		for ( ConsistentLiteralSet witness : choices(used) )
		{
			if ( goal.evaluate(witness) )
				return true;
		}
		return false;
	}

	/**
	 * The start state with each of the given literals set to one of its values at this level, in
	 * every combination (a single state past MAX_CHOICES combinations, which is then not checked).
	 */
	private List<ConsistentLiteralSet> choices(Set<LiteralInstance> used)
	{
		Map<LiteralInstance, List<Literal>> values = new HashMap<LiteralInstance, List<Literal>>();
		for ( Literal l : endLiterals )
		{
			if ( used.contains(l.getInstance()) )
			{
				values.computeIfAbsent(l.getInstance(), k -> new ArrayList<Literal>()).add(l);
			}
		}
		List<ConsistentLiteralSet> witnesses = new ArrayList<ConsistentLiteralSet>();
		try
		{
			witnesses.add(new ConsistentLiteralSet(startState));
			for ( List<Literal> options : values.values() )
			{
				List<ConsistentLiteralSet> next = new ArrayList<ConsistentLiteralSet>();
				for ( ConsistentLiteralSet w : witnesses )
				{
					for ( Literal option : options )
					{
						ConsistentLiteralSet copy = new ConsistentLiteralSet(w);
						copy.addOrReplaceLiteral(option);
						next.add(copy);
					}
				}
				if ( next.size() > MAX_CHOICES )
					break;
				witnesses = next;
			}
		}
		catch ( InconsistentLiteralException e )
		{
			throw new IllegalStateException(e);
		}
		return witnesses;
	}
}

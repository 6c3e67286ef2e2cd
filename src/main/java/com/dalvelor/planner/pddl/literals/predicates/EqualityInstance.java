package com.dalvelor.planner.pddl.literals.predicates;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents an instantiation of the PDDL built-in equality predicate.
 * @see PredicateHeader
 */
public class EqualityInstance extends LiteralInstance implements IGoalDesc
{
	/**
	 * Constructs a new instance of the predicate with the given definition and with  
	 *	actual arguments.
	 * 
	 * @param predicate the predicate definition that defines this instance
	 * @param arguments the actual arguments passed into the instance
	 */
	public EqualityInstance(PredicateDef predicate, List<IObjectExpr> arguments) {
		super(predicate, arguments);
	}

	@Override
    public boolean evaluate(ConsistentLiteralSet literals) {
		for (int i = 0; i < arguments.size(); i++) {
			eArguments.set(i, arguments.get(i).evaluate(literals));
			if (!eArguments.get(i).equals(eArguments.get(0))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEvaluable()
	{
		return true;
	}



	@Override
    public IGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
		return this;
	}


	@Override
    public void getPrefGDInstancesUsed(Set<PreferenceGoalDesc> resultSet) {
		// This type of goal description does not contain any pref Goal Descriptions.
	}
}

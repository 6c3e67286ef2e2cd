package com.dalvelor.planner.pddl.literals.predicates;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instantiation of a predicate in the domain, or possibly a literal (parameterless predicate).
 */
public class PredicateInstance extends LiteralInstance implements IGoalDesc
{
	private IGoalDesc condition;
	private Set<PDDLObject> objects;

	private static final int MAX_DEPTH = 100;
	private static int depth = 0;
	private static HashSet<PredicateInstance> trace = new HashSet<PredicateInstance>();

	/**
	 * Constructs a new instance of the predicate with the given definition and the  
	 *	actual arguments.
	 * 
	 * @param predicate the predicate definition that defines this instance
	 * @param arguments the actual arguments passed into the instance
	 */
	public PredicateInstance(PredicateDef predicate, List<IObjectExpr> arguments) {
		super(predicate, arguments);
		this.condition = null;
		this.objects = null;
	}

	/**
	 * Constructs a new instance of the predicate with the given definition, the  
	 *	actual arguments and the objects in the problem 
	 * @param predicate the predicate definition that defines this instance
	 * @param arguments the actual arguments passed into the instance
	 * @param objects the objects in the problem.
	 */
	public PredicateInstance(PredicateDef predicate, List<IObjectExpr> arguments, Set<PDDLObject> objects) {
		super(predicate, arguments);
		this.condition = predicate.getCondition();
		this.objects = objects;
	}

	public Set<PDDLObject> getObjects() {
		return objects;
	}

	@Override
    public boolean evaluate(ConsistentLiteralSet literals) {
		int i;
		
		for (i = 0; i < arguments.size(); i++) {
			eArguments.set(i, arguments.get(i).evaluate(literals));
		}
		boolean retval;
		if(condition == null) {
			retval = literals.getPredicateValue(this);
		} else {
			if(literals.hasDerivedValue(this)) {
				retval = literals.getDerivedPredicateValue(this);
			} else {
				//Calculate its value and add it to the knowledge base
				if(depth < MAX_DEPTH && !trace.contains(this)) {
					List<FormalArgument> args = definition.getArguments();	// formal
					Map<FormalArgument, IObjectExpr> argMapping = new HashMap<FormalArgument, IObjectExpr>(args.size());
					for (i = 0; i < arguments.size(); i++) {
						argMapping.put(args.get(i),eArguments.get(i) );
					}
					depth++;
					trace.add(this);
					IGoalDesc newCondition = (IGoalDesc)(condition.instantiate(argMapping, objects));
					retval = newCondition.evaluate(literals);
					trace.remove(this);
					depth--;
				}	else {
					retval = false;
				}

				literals.addOrReplaceDerivedPredicate(new PredicateLiteral(this,retval));

			}
		}
		
		return retval;
	}

	/**
	 * This is the open world version of 'evaluate' which records whether the value
	 * of a predicate is unknown and returns a non-boolean ranking instead
	 *   1 = TRUE, 0 = FALSE, -1 = UNKNOWN
	 */
	public int evaluateOW(ConsistentLiteralSet literals) {
		int i, retval = -1;
		for (i = 0; i < arguments.size(); i++) {
			eArguments.set(i, arguments.get(i).evaluate(literals));
		}
		if(condition == null) {
			retval = literals.getPredicateValueOW(this);
		} else {
			if(literals.hasDerivedValue(this)) {
				retval = literals.getDerivedPredicateValue(this) ? 1 : 0;
			} else {
				//Calculate its value and add it to the knowledge base
				if(depth < MAX_DEPTH && !trace.contains(this)) {
					List<FormalArgument> args = definition.getArguments();	// formal
					Map<FormalArgument, IObjectExpr> argMapping = new HashMap<FormalArgument, IObjectExpr>(args.size());
					for (i = 0; i < arguments.size(); i++) {
						argMapping.put(args.get(i),eArguments.get(i) );
					}
					depth++;
					trace.add(this);
					IGoalDesc newCondition = (IGoalDesc)(condition.instantiate(argMapping, objects));
					retval = newCondition.evaluate(literals) ? 1 : 0;
					trace.remove(this);
					depth--;
				} else retval = -1;
				if (retval == 1)
					literals.addOrReplaceDerivedPredicate(new PredicateLiteral(this,true));
				else
					literals.addOrReplaceDerivedPredicate(new PredicateLiteral(this,false));
			}
		}
		
		return retval;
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
		if(condition != null) {
			condition.getPrefGDInstancesUsed(resultSet);
		}
	}
}

package com.dalvelor.planner.pddl.goals.gd;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.parser.exception.IllDefinedProblemException;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A PDDL exists precondition expression, e.g. (exists (<i>t</i> - <i>type</i>) <i>&lt;goal-description&gt;</i>)
 * (there must be an object in this state for which the goal description holds), which is represented as a
 * disjunction of the instantiated versions of the precondition expression, one for each value
 * possible for the quantified arguments.
 */
public class ExistsGoalDesc implements IGoalDesc {

	/** The quantified formal argument list */
	private final List<FormalArgument> arguments;
	/** The actual precondition inside the exists quantifier (still uninstantiated) */
	private IGoalDesc existsGoal;
	/** Basically, if this is true, it means you can evaluate this directly. */
	private final boolean evaluable;
	
	public ExistsGoalDesc(List<FormalArgument> arguments, IGoalDesc existsGoal)
	{
		this.arguments = arguments;
		this.existsGoal = existsGoal;

		// Only the disjunction that instantiate() builds can be evaluated, so the quantifier
		// itself never is, even when its body is.
		this.evaluable = false;
	}
	
	/** Returns the quantified formal argument list (in order) */
	public List<FormalArgument> getArguments() {
		return arguments;
	}

	/** Returns the actual precondition inside the exists quantifier (still uninstantiated). */
	public IGoalDesc getExistsGoal() {
		return existsGoal;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEvaluable() {
		return evaluable;
	}
	
	@Override
	public IGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
		IGoalDesc desc = this;
		
		// Only a body that still needs binding is expanded into one instantiated copy per
		// combination of quantified values.
		if (!evaluable) {
			List<IGoalDesc> subGoals = new ArrayList<IGoalDesc>();
			
			List<List<PDDLObject>> allArgVals = new ArrayList<List<PDDLObject>>();
			// A failed lookup is thrown on, not taken for a disjunction with no subgoals.
			try {
				allArgVals = getPossibleQuantifierArgumentValues(objects);
			} catch (IllDefinedProblemException e) {
				throw new IllegalStateException(e);
			}
			
			for (List<PDDLObject> argVals : allArgVals) {
				// The outer bindings are copied so the caller's map is left untouched. A
				// quantified argument overrides an outer binding with the same key.
				Map<FormalArgument, IObjectExpr> newParams = new HashMap<FormalArgument, IObjectExpr>(parameters);
				
				for (int i = 0; i < arguments.size(); i++) {
					// argVals holds one object per argument, in the same order as arguments.
					newParams.put(arguments.get(i), argVals.get(i));
				}
				
				subGoals.add((IGoalDesc)existsGoal.instantiate(newParams, objects));
			}
			
			return new DisjunctionGoalDesc(subGoals);
		}
		
		return desc;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean evaluate(ConsistentLiteralSet literals) {
		// Only the disjunction that instantiate() returns can be evaluated.
		throw new IllegalStateException("Attempting to evaluate an exists precondition directly, although only the instantiated version can be evaluated directly (after it is transformed to a disjunction)...");
	}
	
	/** {@inheritDoc} */
	@Override
	public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
		existsGoal.getLiteralsUsed(resultSet);
	}
	
	/** {@inheritDoc} */
	@Override
	public void getPrefGDInstancesUsed(Set<PreferenceGoalDesc> resultSet) {
		existsGoal.getPrefGDInstancesUsed(resultSet);
	}
	
	@Override
	/** {@inheritDoc} */
	public String toString() {
		String argString = "";
		String sep = "";
		List<FormalArgument> arguments = getArguments();
		for(int i=0; i<arguments.size(); i++) {
			argString += sep + arguments.get(i);
			sep= " ";
		}

		return "(exists ("+argString+") " + existsGoal + ")";
	}
	
	/** Returns all possible combinations of values for the quantifier arguments (which all have types). */
	private List<List<PDDLObject>> getPossibleQuantifierArgumentValues(Set<PDDLObject> allObjects) throws IllDefinedProblemException {
		// This seeds the product with one empty combination, so the first argument has something
		// to extend. The immutable empty list is never changed, only copied.
		List<PDDLObject> noObjects = Collections.emptyList();
		List<List<PDDLObject>> result = new ArrayList<List<PDDLObject>>();
		result.add(noObjects);
		
		// Builds the cartesian product of the matching objects per argument. With 2 arguments and
		// 3 matching objects each, this gives 3*3 = 9 combinations. One object may fill several
		// arguments, and if any argument matches nothing the result is empty.
		if (arguments.size() > 0) {
			//iterate over the arguments
			for (FormalArgument arg : arguments) {
				List<List<PDDLObject>> newSolns = new ArrayList<List<PDDLObject>>();
				
				//iterate over the possible solutions
				for (List<PDDLObject> argsSoFar : result) {
					//find matching types...
					for (PDDLObject obj : allObjects) {
						if (arg.typeMatches(obj)) {
							List<PDDLObject> newArgList = new ArrayList<PDDLObject>(argsSoFar);
							newArgList.add(obj);
							newSolns.add(newArgList);
						}
					}
				}
				
				//update result
				result = newSolns;
			}

		}
		else {
			// With no arguments, the result is a single empty combination, so the body is
			// instantiated once.
			return result;
		}
		
		return result;
	}
}

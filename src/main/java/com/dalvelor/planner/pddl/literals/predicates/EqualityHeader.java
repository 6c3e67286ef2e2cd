package com.dalvelor.planner.pddl.literals.predicates;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the definition of the PDDL built-in equality predicate.
 * 
 * @see PredicateHeader
 */
public class EqualityHeader implements IGoalDesc {

	/**
	 * Predicate Definition that was used in constructing this header.
	 */
	private final PredicateDef definition;

	/**
	 * The formal arguments of the header.
	 */
	private final List<FormalArgument> arguments;



	/**
	 * Constructs a new header for the predicate that has the given definition and arguments.
     *
	 * @param definition - the definition that defines this predicate.
	 * @param arguments - a list of formal arguments identifying specific instances that contain the values of
	 * the arguments.
	 */
	public EqualityHeader(PredicateDef definition, List<FormalArgument> arguments) {
		this.definition = definition;
		this.arguments = arguments;
	}



	/**
	 * This method is not evaluable.  So this method always throws an exception.  If you're trying to evaluate
	 * a predicate, then you're working with an instance, not with a header.
	 * 
	 * @throws UnsupportedOperationException - the header is a template,
	 * 			so it cannot contain the necessary values for evaluation.
	 */
	@Override
    public boolean evaluate(ConsistentLiteralSet literals) {
		throw new UnsupportedOperationException("Predicate headers are not evaluable (predicate "
				+ this.definition.getName() + ")");
	}



	@Override
    public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
		LiteralInstance pred = new PredicateInstance(this.definition, new ArrayList<IObjectExpr>());
		resultSet.add(pred);
	}



	@Override
    public void getPrefGDInstancesUsed(Set<PreferenceGoalDesc> resultSet) {
		// This type of goal description does not contain any pref Goal Descriptions.
	}



	@Override
    public boolean isEvaluable()
	{
		return false;
	}



	@Override
    public IGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
		List<IObjectExpr> actualArgs = new ArrayList<IObjectExpr>(this.arguments.size());
		for (FormalArgument argument : this.arguments) {
			IObjectExpr obj;
			if (argument.isObject()) {
				obj = new PDDLObject(argument.getName(), argument.getType());
			}
			else if (argument.isObjectFluent()) {
				obj = (IObjectExpr) argument.getObjectExpression().instantiate(parameters, objects);
			}
			else {
				obj = (PDDLObject) parameters.get(argument);
				if (obj == null) {
					throw new IllegalStateException("No parameter-value supplied for argument "
							+ argument.getName() + " in built-in equality predicate '" +
							this.definition.getName() + "'");
				}
			}
			actualArgs.add(obj);
		}
		return new EqualityInstance(this.definition, actualArgs);
	}



	@Override
    public String toString() {
		String argString = "";
		String sep = "";

		for (int i = 0; i < this.arguments.size(); ++i) {
			if (this.arguments.get(i).isObjectFluent()) {
				argString += sep + this.arguments.get(i).getObjectExpression();
			} else {
				argString += sep + this.arguments.get(i).getName();
			}
			sep = " ";
		}
		return "(= " + argString + ")";
	}
}

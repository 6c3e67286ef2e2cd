package com.dalvelor.planner.pddl.literals.predicates;

import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.literals.MethodDef;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.List;

/**
 * This class represents the definition of a predicate in a PDDL domain.  Each instance represents the unbound,
 * general definition of the predicate.  Each instance uses {@link FormalArgument}s to represent its formal
 * parameters.  See {@link PredicateInstance} for a class that represents a bound instance of this predicate
 * definition.
 * <br /><br />A derived predicate gets its condition by calling {@link PredicateDef#setCondition(IGoalDesc)}.
 */
public class PredicateDef extends MethodDef {
	
	private IGoalDesc condition = null;
	
	public PredicateDef(String name, List<FormalArgument> arguments) {
		super(name, arguments);
	}

	/**
	 * Returns the condition of this <code>PredicateDef</code> object. If the returned
	 *	IGoalDesc is null, then the predicate is primitive.
	 * 
	 * @return the condition of this <code>PredicateDef</code> object. If the returned
	 *	IGoalDesc is null, then the predicate is primitive.
	 */
	public IGoalDesc getCondition() {
		return condition;
	}
	
	
	/**
	 * Sets the condition of this <code>PredicateDef</code> object.
	 * 
	 * @param condition the new condition of this <code>PredicateDef</code> object.
	 */
	public void setCondition(IGoalDesc condition) {
		this.condition = condition;
	}

	@Override
    public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) result = true;
		else if(obj != null && this.getClass() == obj.getClass()) {
				result = super.equals(obj);
		}
		return result;
	}

	
	@Override
    public String toString() {
		String argString = "";
		String sep = "";

		List<FormalArgument> arguments = getArguments();
		for (int i = 0; i < arguments.size(); ++i) {

				argString += sep + arguments.get(i);
			sep = " ";
		}
		String retString = "(" + getName() + " " + argString + ")";
		if(condition != null) {
			retString = "(:derived\t" + retString + "\n"+"\t\t" + condition + "\n)";
		}
		return retString;
	}

}

/*
 * Grounds an action definition: the constructor maps each formal argument to the actual argument
 * at the same position and instantiates the precondition and effect once with that map.
 * isExecutableIn evaluates the grounded precondition in a state. performIn applies the grounded
 * effect, reading the given state and writing into a new set built from it, and then advances
 * total-time. The instance keeps no per-state data, so one instance can be checked and performed
 * in any number of states.
 */
package com.dalvelor.planner.pddl.actions;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.beliefstate.exception.InconsistentLiteralException;
import com.dalvelor.planner.pddl.effects.IEffect;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionDef;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionLiteral;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.types.PDDLType;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An action definition bound to actual arguments: its precondition and effect are instantiated with
 * them. Performing it, like performing a joint action, also advances total-time by one where the
 * state has it.
 */
public class ActionInstance implements IAction {
	/**
	 * A zero-argument total-time instance built here rather than taken from the domain, used only
	 * as the key to read and write that fluent.
	 */
	private static final FunctionInstance TOTAL_TIME = new FunctionInstance(
			new FunctionDef("total-time", new ArrayList<>(), new PDDLType("number")), new ArrayList<>());

	private final ActionDef definition;
	private final List<IObjectExpr> arguments;
	private final IGoalDesc preCondition;
	private final IEffect effect;

	public ActionInstance(ActionDef definition, List<IObjectExpr> arguments, Set<PDDLObject> objects) {
		this.definition = definition;
		this.arguments = arguments;
		// Position i of arguments binds formal i of the definition. With more actual than formal
		// arguments the get throws IndexOutOfBoundsException; with fewer, the remaining formals
		// stay unbound.
		Map<FormalArgument, IObjectExpr> parameters = new HashMap<FormalArgument, IObjectExpr>();
		for (int i = 0; i < arguments.size(); i++) {
			parameters.put(definition.getArguments().get(i), arguments.get(i));
		}
		this.preCondition = (IGoalDesc) definition.getPreCondition().instantiate(parameters, objects);
		this.effect = (IEffect) definition.getEffect().instantiate(parameters, objects);
	}

	public ActionDef getDefinition() {
		return definition;
	}

	public List<IObjectExpr> getArguments() {
		return arguments;
	}

	public IGoalDesc getPreCondition() {
		return preCondition;
	}

	public IEffect getEffect() {
		return effect;
	}

	@Override
	public Set<LiteralInstance> getInputLitInstances() {
		Set<LiteralInstance> result = new HashSet<LiteralInstance>();
		// Only the precondition's literals count as input; literals that the effect reads are not
		// collected here.
		preCondition.getLiteralsUsed(result);
		return result;
	}

	@Override
	public void getPrefGDInstancesUsedInPreconditions(Set<PreferenceGoalDesc> prefGDs) {
		preCondition.getPrefGDInstancesUsed(prefGDs);
	}

	@Override
	public boolean isExecutableIn(ConsistentLiteralSet state) throws InconsistentLiteralException {
		return preCondition.evaluate(state);
	}

	@Override
	public ConsistentLiteralSet performIn(ConsistentLiteralSet state) throws InconsistentLiteralException {
		// Effects read the untouched state and write into result, so each one sees the values from
		// before the action, whatever order they run in.
		ConsistentLiteralSet result = new ConsistentLiteralSet(state);
		effect.apply(state, result);
		BigDecimal time = result.getFunctionValue(TOTAL_TIME);
		// Null means the state holds no total-time value, and it is then left out; otherwise a
		// value of 3 becomes 4 after this action.
		if (time != null) {
			result.addOrReplaceFunction(new FunctionLiteral(TOTAL_TIME, time.add(BigDecimal.ONE)));
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("(").append(definition.getName());
		for (IObjectExpr arg : arguments) {
			result.append(" ").append(arg);
		}
		return result.append(")").toString();
	}
}

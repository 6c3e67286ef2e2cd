/*
 * Holds an action schema exactly as the parser assembled it and prints it back in PDDL form.
 * ActionInstance pairs it with actual arguments by position and instantiates its precondition and
 * effect, and the domain builder puts a no-op among these definitions.
 */
package com.dalvelor.planner.pddl.actions;

import com.dalvelor.planner.pddl.effects.IEffect;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.variables.AgentDef;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.List;

/**
 * The lifted definition of a PDDL action: its parameters, the agent that performs it (multi-agent
 * domains only, else null), its precondition and its effect. {@link ActionInstance} grounds it.
 */
public class ActionDef {
	private final String name;
	private final List<FormalArgument> arguments;
	/**
	 * Null in single-agent domains, and toString then prints no agent line.
	 */
	private final AgentDef agentDef;
	private final IGoalDesc preCondition;
	private final IEffect effect;

	public ActionDef(String name, List<FormalArgument> arguments, AgentDef agentDef, IGoalDesc preCondition, IEffect effect) {
		this.name = name;
		this.arguments = arguments;
		this.agentDef = agentDef;
		this.preCondition = preCondition;
		this.effect = effect;
	}

	public String getName() {
		return name;
	}

	public List<FormalArgument> getArguments() {
		return arguments;
	}

	public AgentDef getAgentDef() {
		return agentDef;
	}

	public IGoalDesc getPreCondition() {
		return preCondition;
	}

	public IEffect getEffect() {
		return effect;
	}

	@Override
	public String toString() {
		StringBuilder params = new StringBuilder();
		for (FormalArgument arg : arguments) {
			// Puts one space between arguments and none before the first, so an action without
			// parameters prints ":parameters ()".
			params.append(params.length() == 0 ? "" : " ").append(arg);
		}
		return "(:action " + name + "\n"
				+ (agentDef == null ? "" : "\t" + agentDef + "\n")
				+ "\t:parameters (" + params + ")\n"
				+ "\t:precondition " + preCondition + "\n"
				+ "\t:effect " + effect + "\n)";
	}
}

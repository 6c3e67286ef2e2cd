package com.dalvelor.planner.pddl;

import com.dalvelor.planner.pddl.actions.ActionDef;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.beliefstate.exception.InconsistentLiteralException;
import com.dalvelor.planner.pddl.goals.IConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.prefcongd.PreferenceConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.ILiteralOperation;
import com.dalvelor.planner.pddl.literals.Literal;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionDef;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionLiteral;
import com.dalvelor.planner.pddl.literals.functions.INumericExpr;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.parser.exception.InvalidPDDLElementException;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.types.PDDLType;
import com.dalvelor.planner.pddl.variables.AgentDef;
import com.dalvelor.planner.pddl.variables.FormalArgument;
import com.dalvelor.planner.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A planning problem in PDDL.
 */
public class Problem {
	
	/**
	 * The PreferenceGoalDesc instances used in the goal of this Problem instance.
	 * Conceptually, this set should be a subset of {@link Domain#preferenceDefs}.
	 */
	private final Set<PreferenceGoalDesc> prefGDInstancesUsedInGoals = new HashSet<PreferenceGoalDesc>();
	
	/**
	 * The unique name of this planning problem instance.
	 */
	private final String name;
	
	/**
	 * The domain of this planning problem.
	 */
	private final Domain domain;
	
	/**
	 * The set of objects that the planning problem instance consists of.
	 * In case of single-agent problems, this is almost the same as {@link #objectsByName}'s values
	 * except for the extra object instances for the goal {@link ConstraintGoalDesc}/{@link PreferenceConstraintGoalDesc} instances.
	 * In case of multi-agent planning problems (when the :multi-agent requirement is used), 
	 *   the agent entities appear as objects.
	 */
	private final Set<PDDLObject> objects;
	
	/**
	 * The map from the names of the objects to the objects (as a map). 
	 * In case of single-agent problems, this is almost the same as {@link #objects}
	 *   except for the extra object instances for the goal {@link ConstraintGoalDesc}/{@link PreferenceConstraintGoalDesc} instances.
	 * In case of multi-agent planning problems (when the :multi-agent requirement is used), the agent entities appear as objects.
	 */
	private final Map<String, PDDLObject> objectsByName;
	
	/**
	 * The start state of the problem.
	 */
	private ConsistentLiteralSet startState;
	
	/**
     * The mapping of {@link AgentDef}s and their goal descriptions.
     * Note that here the goal descriptions have not been instantiated to any grounded versions yet---the {@link FormalArgument}
     *   instances representing the AFs, which were used in the conditions of the goal description formulae, have not been
     *   replaced by actual {@link PDDLObject#isAgent() agent objects} yet.
     */
    private final Map<AgentDef, IGoalDesc> goalsWithADFs;
    
    /**
     * The mapping of {@link AgentDef}s and their {@link MetricSpec metric specifications}.
     * Note that here the expression terms in the mapped {@link Pair}s have not been instantiated 
     *   to any grounded versions yet---the {@link FormalArgument} instances representing the AFs, which were used in the 
     *   expressions instantiated to any grounded versions yet---the {@link FormalArgument} instances representing the AFs, 
     *   which were used in the expressions of the {@link MetricSpec}s, have not been replaced by actual {@link PDDLObject#isAgent() agent objects} yet.
     */
    private final Map<AgentDef, Pair<Boolean, INumericExpr>> metricsWithADFs;
    
    /**
	 * The set of {@link PDDLType}s that represent {@link PDDLObject#isAgent() agent} instances.
	 * If null, then it is a single-agent planning problem which does not involve any multi-agent features.
	 */
	private final Set<PDDLType> agentTypes;
	
	/**
	 * The list of the {@link #objects objects} that are of {@link #agentTypes agent types}.
	 */
	private final List<PDDLObject> agents;
	
	/**
	 * The mapping from the {@link #objects objects} which are of {@link #agentTypes agent types}
	 *   to the list of {@link ActionDef}s available to that agent. In first place, each agent is able 
	 *   to take the actions with {@link AgentDef}s that match the agent's type.
	 */
	private final Map<PDDLObject, List<ActionDef>> agentActionDefs;
    
	/**
	 * The mapping of the agents ({@link PDDLObject#isAgent() agent} objects)
	 *   and their goals. The goal descriptions are now instantiated to the grounded 
	 *   actual agent entities for each agent.
	 */
	private final Map<PDDLObject, IGoalDesc> agentGoals;
	
	/**
	 * The mapping of the agents ({@link PDDLObject#isAgent() agent} objects)
	 *   and their {@link MetricSpec metric specification}s.
     * The expression is now instantiated to the grounded 
	 *   actual agent entities for each agent.
	 */
	private final Map<PDDLObject, Pair<Boolean, INumericExpr>> agentMetrics;
	
	/**
	 * The map from the names of the {@link ConstraintDef} instances to the instances of 
	 *   structural {@link ConstraintDef}s that are defined as part of the corresponding {@link Problem} and {@link Domain}.
	 * Note that they all have been instantiated to the corresponding domain and problem files,
	 *   i.e. they do not contain parameters other than {@link #objects}.
	 * It is possible that there is no structural {@link ConstraintDef}s associated with this problem and domain,
	 *   in which case this set is empty.
	 */
	private final Map<String, IConstraintGoalDesc> constraintDefs;
	
	/**
	 *  The map from the names of the {@link PreferenceDef} instances to the instances of 
	 *   structural {@link PreferenceDef}s that are defined as part of the corresponding {@link Problem} and {@link Domain}.
	 * Note that they all have been instantiated to the corresponding domain and problem files,
	 *   i.e. they do not contain parameters other than {@link #objects}.
	 * It is possible that there is no structural {@link PreferenceDef}s associated with this problem and domain,
	 *   in which case this set is empty.
	 */
	private final Map<String, Set<ILiteralOperation>> preferenceDefs;
	
	/**
	 * The instances of {@link IConstraintGoalDesc}s that are non-preference hard constraints.
	 * They are obtained by instantiating the structural {@link ConstraintDef}s and 
	 *   top-level {@link ConstraintGoalDesc} that are hard constraints, 
	 *   given the objects declared as part of the corresponding {@link Problem} and {@link Domain}.
	 * The keys of this map are the names of the {@link ConstraintDef} instances that are non-preference hard
	 *   constraints. 
	 */
	private final Map<String, IConstraintGoalDesc> hardConGdInstances;
	
	/**
	 * The instances of {@link IConstraintGoalDesc}s that are non-preference soft constraints.
	 * They are obtained by instantiating the structural {@link ConstraintDef}s and 
	 *   top-level {@link ConstraintGoalDesc} that are soft constraints, 
	 *   given the objects declared as part of the corresponding {@link Problem} and {@link Domain}.
	 * The keys of this map are the names of the {@link ConstraintDef} instances that are non-preference soft
	 *   constraints. 
	 */
	private final Map<String, IConstraintGoalDesc> softConGdInstances;
	
	/**
	 * The instances of {@link PreferenceConstraintGoalDesc}s that are preference constraints.
	 * They are obtained by instantiating the {@link PreferenceConstraintGoalDesc}s 
	 *   that can be built from {@link PreferenceGoalDesc} that appear in goal, constraint, or preference formulae.
	 * In case of multi-agent planning problems, the preferences and constraints can be given by the 
	 *   individual agents as well.
	 * The keys of this map are the names of the {@link PreferenceDef} instances that have 
	 *   {@link PreferenceConstraintGoalDesc} instances as their definitions.
	 */
	private final Map<String, Set<PreferenceConstraintGoalDesc>> prefConGdInstances;
	
	/**
	 * A very simple {@link IGoalDesc} implementation that represents a true goal description.
	 */
	public final static IGoalDesc NULL_GOAL = new IGoalDesc() {
        @Override
        public boolean evaluate(final ConsistentLiteralSet literals) {
            // Any state satisfies this goal, and it reports no literals or preferences, so an
            // agent without a goal adds nothing to prefGDInstancesUsedInGoals.
            return true;
        }

        @Override
        public void getLiteralsUsed(final Set<LiteralInstance> resultSet) { /* do nothing */ }

        @Override
        public void getPrefGDInstancesUsed(final Set<PreferenceGoalDesc> resultSet) { /* do nothing */ }

        @Override
        public ILiteralOperation instantiate(final Map<FormalArgument, IObjectExpr> parameters, final Set<PDDLObject> objects) {
            // Grounding changes nothing, so the same shared instance is returned.
            return this;
        }

        @Override
        public boolean isEvaluable() {
            return true;
        }

        @Override
        public String toString() {
            // Printed as an empty formula.
            return "()";
        }
    };

	/**
	 * Builds every derived view in one pass and changes the given startState in place, since
	 * is-violated counters are added to it and constraints initialise against it. The domain must
	 * define the type "_prefcon-name" and the function "is-violated". Multi-agent problems also
	 * need the type "object", a non-null agentTypes and at least one object.
	 */
	public Problem(final String name,
				   final Domain domain, 
				   final Map<String, PDDLObject> objectsByName, 
				   final ConsistentLiteralSet startState,
				   final Map<AgentDef, IGoalDesc> goalsWithADFs,
				   final Map<AgentDef, Pair<Boolean, INumericExpr>> metricsWithADFs,
				   final Set<PDDLType> agentTypes,
				   final Map<String, IConstraintGoalDesc> constraintDefs,
				   final Map<String, Set<ILiteralOperation>> preferenceDefs) throws InvalidPDDLElementException {
		this.name = name;
		this.domain = domain;
		// This is a separate set built from the map's values. The _prefcon-name objects added
		// below go into it, while objectsByName keeps the caller's map itself.
		this.objects = new HashSet<PDDLObject>(objectsByName.values());
		this.objectsByName = objectsByName;
		this.startState = startState;
		
		/*
		 * Initialize the goals's and metrics's for the agents...
		 */
		
		this.goalsWithADFs = goalsWithADFs;
		this.metricsWithADFs = metricsWithADFs;
		this.agentTypes = agentTypes;
		// Only the :multi-agent requirement decides the branch. agentTypes is not checked for
		// this.
		if(domain.getRequirements().contains(":multi-agent")) {
			/*
			 * In case of a multi-agent planning problem, we first extract the agents...
			 */
			if(this.objects.isEmpty())
				throw new InvalidPDDLElementException("ERROR [zero objects]: the set of PDDL constants and objects cannot " +
													  "be empty in case of multi-agent planning problems, i.e. when " +
													  "the :multi-agent requirement is specified in the PDDL domain description, " +
													  "since that means that there are no agent(PDDLObject)s at all!...");
			
			this.agents = new ArrayList<PDDLObject>();
			// An object counts as an agent if any agent type equals or is an ancestor of its type.
			// The break stops an object matched by several agent types from being added twice. The
			// list order follows the HashSet iteration order of objects.
			for(IObjectExpr o : objects) 
				for(PDDLType at : this.agentTypes)
					if(at.equalsOrIsAncestorOf(((PDDLObject)o).getType())) {
						agents.add((PDDLObject)o);
						break;
					}
			
			/*
			 * Initialize the ActionDef list for each agent as well as goal and metric specifications...
			 */
			this.agentActionDefs = new HashMap<PDDLObject, List<ActionDef>>(this.agents.size());
			this.agentGoals = new HashMap<PDDLObject, IGoalDesc>(this.agents.size());
			this.agentMetrics = new HashMap<PDDLObject, Pair<Boolean,INumericExpr>>(this.agents.size());
			for(PDDLObject agent : agents) {						
				/*
				 * Go over each action definition to see/build the list of actions
				 *   that this agent can take.
				 */
				List<ActionDef> actionDefList = new ArrayList<ActionDef>();
				for(ActionDef ad : domain.getActionDefs()) {
					// An action is open to an agent when the action's AgentDef type equals or is
					// an ancestor of the agent's type, so actions declared for a supertype are
					// shared by all its subtypes. An agent with no such action gets an empty list.
					if(ad.getAgentDef().getType().equalsOrIsAncestorOf(agent.getType())) {
						actionDefList.add(ad);
					}
				}
				this.agentActionDefs.put(agent, actionDefList);
				
				/*
				 * Go over the goal descriptions for each agent to see/build the corresponding
				 *   goal description for this agent. As each agent may have a most specific
				 *   (super-)type of the agent as its own and the agent previously instantiated
				 *   this AF to itself, we have to deal with here the multiple goal description
				 *   of an agent, ignoring the supertypes.
				 */
				// We start with a default goal of "no goal", i.e. NULL_GOAL
				this.agentGoals.put(agent, Problem.NULL_GOAL);
				// Most-specific matching starts from "object". An AgentDef replaces the current
				// choice only if it applies to the agent and its type equals or descends from the
				// type chosen so far. For an agent of type truck under vehicle, definitions for
				// vehicle and truck yield truck's goal in either HashMap order, because a vehicle
				// definition met after truck is skipped. When two definitions have the same type,
				// the later one in iteration order wins. With no match, NULL_GOAL stays.
				PDDLType mostSpecial = domain.getTypeByName("object");
				for(AgentDef adf : goalsWithADFs.keySet()) {
					if(adf.getType().equalsOrIsAncestorOf(agent.getType()) && 
					   mostSpecial.equalsOrIsAncestorOf(adf.getType())) {
						mostSpecial = adf.getType();
						// This specific match for the goal AF adf should be used as it is the most specific
						//   for the corresponding agent
						Map<FormalArgument,IObjectExpr> params = new HashMap<FormalArgument,IObjectExpr>();
						// The formal argument is rebuilt from the AgentDef's name and type, so
						// instantiate binds the agent variable to this concrete agent.
						params.put(new FormalArgument(adf.getName(), adf.getType()), agent);
						this.agentGoals.put(agent, (IGoalDesc)goalsWithADFs.get(adf).instantiate(params, objects));
					}
				}
				
				/*
				 * Go over the metric descriptions for each agent to see/build the corresponding
				 *   metric description for this agent. As each agent may have a most specific
				 *   (super-)type of the agent as its own and the agent previously instantiated
				 *   this AF to itself, we have to deal with here the multiple metric description
				 *   of an agent, ignoring the supertypes.
				 */
				// Agents without a matching metric get no entry in agentMetrics.
				if(metricsWithADFs != null && !metricsWithADFs.isEmpty()) {
					// The search restarts from "object" because mostSpecial still holds the type
					// chosen for the goal.
					mostSpecial = domain.getTypeByName("object");
					for(AgentDef adf : metricsWithADFs.keySet()) {
						if(adf.getType().equalsOrIsAncestorOf(agent.getType()) && 
						   mostSpecial.equalsOrIsAncestorOf(adf.getType())) {
							mostSpecial = adf.getType();
							// This specific match for the metric AF adf should be used as it is the most specific
							//   for the corresponding agent
							Map<FormalArgument,IObjectExpr> params = new HashMap<FormalArgument,IObjectExpr>();
							params.put(new FormalArgument(adf.getName(), adf.getType()), agent);
							Pair<Boolean, INumericExpr> metric = metricsWithADFs.get(adf);
							this.agentMetrics.put(agent, 
								new Pair<Boolean, INumericExpr>(metric.getFirst(), 
																(INumericExpr)metric.getSecond().instantiate(params, objects)));
						}
					}
				}
			}
		}
		else {
			/*
			 * This is a single-agent planning problem
			 */
			this.agents = null;
			this.agentGoals = new HashMap<PDDLObject, IGoalDesc>(1);
			// In the single-agent case the goal and metric are read from the null AgentDef key,
			// and the grounded results are stored under the null agent key, which HashMap allows.
			// Callers pass null to getGoal, getMetric and getActionDefs.
			IGoalDesc goal = goalsWithADFs.get(null);
			if(goal == null) this.agentGoals.put(null, Problem.NULL_GOAL); // This case should not happen, but just in case!...
			else this.agentGoals.put(null, (IGoalDesc)goal.instantiate(new HashMap<FormalArgument,IObjectExpr>(), objects));
			
			if(metricsWithADFs == null || metricsWithADFs.isEmpty()) {
				// getMetrics returns null in this case.
				this.agentMetrics = null;
			}
			else {
				this.agentMetrics = new HashMap<PDDLObject, Pair<Boolean,INumericExpr>>(1);
				Pair<Boolean, INumericExpr> metric = metricsWithADFs.get(null);
				this.agentMetrics.put(null, 
								      new Pair<Boolean, INumericExpr>(metric.getFirst(), 
								    		  						  (INumericExpr)metric.getSecond().instantiate(new HashMap<FormalArgument,IObjectExpr>(), objects)));
			}

			this.agentActionDefs = new HashMap<PDDLObject, List<ActionDef>>(1);
			// The domain's list is stored as it is, not copied.
			this.agentActionDefs.put(null, domain.getActionDefs());
		}
		
		/*
		 * Initialize the structural preference and constraint definitions...
		 */
		this.preferenceDefs = preferenceDefs;
		this.constraintDefs = constraintDefs;
		
		/*
		 * Initialize the structural preference and constraint instances...
		 */
		Map<String, IConstraintGoalDesc> conGdInstances = new HashMap<String, IConstraintGoalDesc>();
		// The hard/soft split is filled in below, once every instance is known.
		this.hardConGdInstances = new HashMap<String, IConstraintGoalDesc>();
		this.softConGdInstances = new HashMap<String, IConstraintGoalDesc>();
		this.prefConGdInstances = new HashMap<String, Set<PreferenceConstraintGoalDesc>>();
		
		/*
		 * Go over the goals to get the preferences (i.e. {@link PreferenceGoalDesc} objects) and
		 *   build the {@link PreferenceConstraintGoalDesc} objects out of them using the grounded names 
		 *   of the planning problem instance. We only keep the latter since the goal and constraint 
		 *   definitions refer only to these, and {@link Domain}-defined {@link PreferenceGoalDesc}s are *not* used anywhere...
		 */
		for(PDDLObject agentID : agentGoals.keySet()) agentGoals.get(agentID).getPrefGDInstancesUsed(prefGDInstancesUsedInGoals);
		// Each distinct PreferenceGoalDesc gets its own index from 0 to n-1, in HashSet iteration
		// order. With three preference goals the indexes are 0, 1 and 2, but which goal gets which
		// index is not fixed.
		int prefGDidx = 0;
		for(PreferenceGoalDesc prefGDi : prefGDInstancesUsedInGoals) {
			PreferenceConstraintGoalDesc prefConGDi = new PreferenceConstraintGoalDesc(prefGDi, prefGDidx);
			// Several grounded instances can share one preference name, so the instances are
			// grouped in a set per name.
			if(prefConGdInstances.containsKey(prefGDi.getName()))
				prefConGdInstances.get(prefGDi.getName()).add(prefConGDi);
			else
				prefConGdInstances.put(prefGDi.getName(), 
									   new HashSet<PreferenceConstraintGoalDesc>(Arrays.asList(prefConGDi)));
			// Entries are keyed by the constraint goal's name, and an entry with the same name
			// replaces the earlier one.
			conGdInstances.put(prefConGDi.getConGoalDesc().getName(), prefConGDi.getConGoalDesc());
			prefGDidx++;
		}
		
		/*
		 * Go over the structural constraint descriptions to instantiate 
		 *   the {@link IConstraintGoalDesc}s that appear therein.
		 * Preference structural descriptions do not have any {@link IConstraintGoalDesc}s
		 *   associated with them: they *really* are the same as {@link PreferenceConstraintGoalDesc}...
		 */
		for(IConstraintGoalDesc c : domain.getConstraintDefs().values())
			c.instantiate(new HashMap(), objects, "", conGdInstances, prefConGdInstances); // Note that all the given CGDs are *non*-preference CGDs
		for(IConstraintGoalDesc c : constraintDefs.values())
			c.instantiate(new HashMap(), objects, "", conGdInstances, prefConGdInstances); // Note that all the given CGDs are *non*-preference CGDs
		// Only entries whose class is exactly PreferenceConstraintGoalDesc are instantiated.
		// Subclasses and other ILiteralOperation kinds are skipped.
		for(Set<ILiteralOperation> ps : preferenceDefs.values())
			for(ILiteralOperation p : ps)
				if(p.getClass().equals(PreferenceConstraintGoalDesc.class))
					((PreferenceConstraintGoalDesc)p).instantiate(new HashMap(),
																  objects, 
																  "", 
																  conGdInstances, 
																  prefConGdInstances);
		
		/* 
		 * All the preference and non-preference hard/soft constraint descriptions 
		 * will need to be "distinguishable" via the {@link _prefcon-name} objects and 
		 * also all the constraints need to get initialized...
		 */
		Set<String> conGdInstanceNames = conGdInstances.keySet();
		// This runs only after every instantiate call above, so each constraint instance in
		// conGdInstances gets one _prefcon-name object named after its key. These objects are
		// added to objects only and not to objectsByName, which is why the two collections differ.
		PDDLType prefOrConType = domain.getTypeByName("_prefcon-name");
		for(String cid : conGdInstanceNames) {
			IConstraintGoalDesc c = conGdInstances.get(cid);
			objects.add(new PDDLObject(cid, prefOrConType));
			if(c.isSoft()) softConGdInstances.put(cid, c);
			else hardConGdInstances.put(cid, c);
			// Each instance is initialised against the start state held at construction time.
			// Replacing the state later through setStartState does not repeat this step.
			c.init(startState);
		}
		
		/*
		 * Initialize the violation counter of each preference to zero
		 */
		FunctionDef isViolatedFuncDef = domain.getFunctionByName("is-violated");
		// Names from the domain, the problem and the grounded preference instances are merged in a
		// set, so a name declared in several places still gets a single is-violated literal. The
		// argument object is looked up by that name in objectsByName.
		Set<String> allPrefNames = new HashSet<String>();
		allPrefNames.addAll(this.domain.getPreferenceDefs().keySet());
		allPrefNames.addAll(this.preferenceDefs.keySet());
		allPrefNames.addAll(this.prefConGdInstances.keySet());
		// addOrReplaceFunction means any is-violated value already in the given start state is
		// reset to zero. This changes the caller's ConsistentLiteralSet, which is why the copy
		// constructor passes in a fresh copy.
		for(String pname : allPrefNames)
			startState.addOrReplaceFunction(new FunctionLiteral(new FunctionInstance(isViolatedFuncDef, Arrays.<IObjectExpr>asList(objectsByName.get(pname))), 
																BigDecimal.ZERO));
		
		/*
		 * Initialize the start state of the preference constraints...
		 */
		for(String prefConGDName : prefConGdInstances.keySet())
			for(PreferenceConstraintGoalDesc prefConGDInstance : prefConGdInstances.get(prefConGDName))
				prefConGDInstance.init(startState);

	}
	
	/**
     * Copy-constructor for Problem. 
     * It is ensured at the cost of extra memory allocation that changes to source "new" Problem instance
     *   do not affect the instance which provides the source for the cloning.
     * @param source The instance to be cloned. Must *not* be null.
     * @throws InconsistentLiteralException If the given source contains inconsistent literals. 
     * @throws InvalidPDDLElementException If the copied problem is not a valid PDDL problem. 
     */
	public Problem(final Problem source) throws InvalidPDDLElementException, InconsistentLiteralException {
        // The maps and sets are copied shallowly, so goal descriptions, metric expressions and
        // constraint and preference definitions are shared with the source. The start state is
        // copied through ConsistentLiteralSet's own constructor. The main constructor then
        // rebuilds all derived data, so the copy's is-violated counters start at zero again and
        // its _prefcon-name objects are created anew.
        this(source.getName(),
        	 source.getDomain(),
        	 new HashMap<String, PDDLObject>(source.getObjectsByName()),
        	 new ConsistentLiteralSet(source.getStartState()), 
        	 new HashMap<AgentDef, IGoalDesc>(source.getGoalsWithADFs()), 
        	 source.getMetricsWithADFs() == null ? null : new HashMap<AgentDef,Pair<Boolean, INumericExpr>>(source.getMetricsWithADFs()), 
        	 source.getAgentTypes() == null ? null : new HashSet<PDDLType>(source.getAgentTypes()), 
        	 new HashMap<String, IConstraintGoalDesc>(source.getConstraintDefs()),
        	 new HashMap<String, Set<ILiteralOperation>>(source.getPreferenceDefs()));
    }

	/**
	 * @return The domain for the planning problem.
	 */
	public Domain getDomain() {
		return domain;
	}

	/**
	 * @param agent The agent whose list of {@link ActionDef}s available to them will be returned.
	 * @return The list of {@link ActionDef}s to be used for the planning problem.
	 */
	public List<ActionDef> getActionDefs(PDDLObject agent) {
		// Every agent has an entry, possibly an empty list. For single-agent problems, pass null.
		return agentActionDefs.get(agent);
	}
	
	/**
	 * @param agent The agent whose goal will be returned.
	 * @return The {@link IGoalDesc} for the planning problem as a {@link LiteralInstance} logical
	 *   formula that is specific to a given agent entity.
	 */
	public IGoalDesc getGoal(PDDLObject agent) {
		return agentGoals.get(agent);
	}
	
	/**
	 * @return The mapping of the agents ({@link PDDLObject#isAgent() agent} objects) and their goals. 
	 *   The goal descriptions are now instantiated to the grounded actual agent entities for each agent. 
	 */
	public Map<PDDLObject, IGoalDesc> getGoals() {
		return agentGoals;
	}
	
	/**
	 * @return The mapping of {@link AgentDef}s and their goal descriptions.
     * Note that here the goal descriptions have not been instantiated to any grounded versions yet---the {@link FormalArgument}
     *   instances representing the AFs, which were used in the conditions of the goal description formulae, have not been
     *   replaced by actual {@link PDDLObject#isAgent() agent objects} yet.
	 */
	public Map<AgentDef, IGoalDesc> getGoalsWithADFs() {
		return goalsWithADFs;
	}
	
	/**
	 * @param agent The agent whose metric will be returned.
	 * @return The {@link MetricSpec} for the planning problem as a 
	 *   {@link INumericExpr} logical formula that is specific to a given agent entity.
	 */
	public Pair<Boolean, INumericExpr> getMetric(PDDLObject agent) {
		// A single-agent problem without a metric has no map, and so no metric.
		return agentMetrics == null ? null : agentMetrics.get(agent);
	}
	
	/**
	 * @return The mapping of the agents ({@link PDDLObject#isAgent() agent} objects) and their {@link MetricSpec metric specification}s.
     * The expression is now instantiated to the grounded actual agent entities for each agent.
	 */
	public Map<PDDLObject, Pair<Boolean, INumericExpr>> getMetrics() {
		return agentMetrics;
	}
	
	/**
	 * @return The mapping of {@link AgentDef}s and their {@link MetricSpec metric specifications}.
     * Note that here the expression terms in the mapped {@link Pair}s have not been instantiated 
     *   to any grounded versions yet---the {@link FormalArgument} instances representing the AFs, which were used in the 
     *   expressions instantiated to any grounded versions yet---the {@link FormalArgument} instances representing the AFs, 
     *   which were used in the expressions of the {@link MetricSpec}s, have not been replaced by actual {@link PDDLObject#isAgent() agent objects} yet.
	 */
	public Map<AgentDef, Pair<Boolean, INumericExpr>> getMetricsWithADFs() {
		return metricsWithADFs;
	}
	
	/**
	 * @return The set of {@link PDDLType}s that represent {@link PDDLObject#isAgent() agent} instances.
	 *   If null, then it is a single-agent planning problem which does not involve any multi-agent features.
	 */
	public Set<PDDLType> getAgentTypes() {
		return agentTypes;
	}
	
	/**
	 * @return The map from the names of the {@link ConstraintDef} instances to the instances of 
	 *   structural {@link ConstraintDef}s that are defined as part of the corresponding {@link Problem} and {@link Domain}.
	 * Note that they all have been instantiated to the corresponding domain and problem files,
	 *   i.e. they do not contain parameters other than {@link #objects}.
	 * It is possible that there is no structural {@link ConstraintDef}s associated with this problem and domain,
	 *   in which case this set is empty.
	 */
	public Map<String, IConstraintGoalDesc> getConstraintDefs() {
		return constraintDefs;
	}
	
	/**
	 * @return The map from the names of the {@link PreferenceDef} instances to the instances of 
	 *   structural {@link PreferenceDef}s that are defined as part of the corresponding {@link Problem} and {@link Domain}.
	 * Note that they all have been instantiated to the corresponding domain and problem files,
	 *   i.e. they do not contain parameters other than {@link #objects}.
	 * It is possible that there is no structural {@link PreferenceDef}s associated with this problem and domain,
	 *   in which case this set is empty.
	 */
	public Map<String, Set<ILiteralOperation>> getPreferenceDefs() {
		return preferenceDefs;
	}

	/**
	 * @return The instances of {@link IConstraintGoalDesc}s that are non-preference hard constraints.
	 * They are obtained by instantiating the structural {@link ConstraintDef}s and 
	 *   top-level {@link ConstraintGoalDesc} that are hard constraints, 
	 *   given the objects declared as part of the corresponding {@link Problem} and {@link Domain}.
	 * The keys of this map are the names of the {@link ConstraintDef} instances that are non-preference hard
	 *   constraints. 
	 */
	public Map<String, IConstraintGoalDesc> getHardConGdInstances() {
		return hardConGdInstances;
	}
	
	/**
	 * @return The instances of {@link IConstraintGoalDesc}s that are non-preference soft constraints.
	 * They are obtained by instantiating the structural {@link ConstraintDef}s and 
	 *   top-level {@link ConstraintGoalDesc} that are soft constraints, 
	 *   given the objects declared as part of the corresponding {@link Problem} and {@link Domain}.
	 * The keys of this map are the names of the {@link ConstraintDef} instances that are non-preference soft
	 *   constraints. 
	 */
	public Map<String, IConstraintGoalDesc> getSoftConGdInstances() {
		return softConGdInstances;
	}
	
	/**
	 * @return The instances of {@link PreferenceConstraintGoalDesc}s that are preference constraints.
	 * They are obtained by instantiating the {@link PreferenceConstraintGoalDesc}s 
	 *   that can be built from {@link PreferenceGoalDesc} that appear in goal, constraint, or preference formulae.
	 * In case of multi-agent planning problems, the preferences and constraints can be given by the 
	 *   individual agents as well.
	 * The keys of this map are the names of the {@link PreferenceDef} instances that have 
	 *   {@link PreferenceConstraintGoalDesc} instances as their definitions.
	 */
	public Map<String, Set<PreferenceConstraintGoalDesc>> getPrefConGdInstances() {
		return prefConGdInstances;
	}
	
	/**
	 * @param agent The agent whose metric function's type will be queried.
	 * @return True iff <code>agent</code>'s metric function should be maximized.
	 */
	public boolean isMaximize(PDDLObject agent) {
		// The first element of the pair is the maximize flag, which toString prints as "maximize"
		// when true.
		return agentMetrics.get(agent).getFirst();
	}
	
	/**
	 * @return The list of the {@link PDDLObject}s that are also 
	 *   {@link PDDLType#equalsOrIsAncestorOf(PDDLType) agent} instances.
	 *   null if it is a single-agent planning problem.
	 */
	public List<PDDLObject> getAgents() {
		return agents;
	}
	
	/**
	 * @return The name of this Problem instance.
	 */
	public String getName() {
		return name;
	}
	
	
	/**
	 * @return The objects field of this Problem instance.
	 */
	public Set<PDDLObject> getObjects() {
		// Unlike getObjectsByName, this set also holds the _prefcon-name objects.
		return objects;
	}
	
	/**
	 * @return The map of objects in the problem, where each object is associated with their names as the key.
	 *         In case of single-agent problems, this is almost the same as {@link #objects}
     *            except for the extra object instances for the goal {@link ConstraintGoalDesc}/{@link PreferenceConstraintGoalDesc} instances.
     *         IMPORTANT NOTE: do NOT modify this map unless you know exactly what you are doing! 
     *            Modifying the content of this map will make this Problem instance inconsistent!
     */
	public Map<String, PDDLObject> getObjectsByName() {
		return objectsByName;
	}
	
	/**
	 * @param name The name of the object
	 * @return The PDDLObject instance whose name is as given, if it exists, null otherwise.
	 */
	public PDDLObject getObject(String name) {
	    return objectsByName.get(name);
	}
	
	/**
	 * @return The start state of the problem, which is a {@link ConsistentLiteralSet} that
	 *         captures all the grounded literals that must be used or need to be considered while making transitions.
	 */
	public ConsistentLiteralSet getStartState() {
		return startState;
	}
	
	/**
	 * IMPORTANT: planners should use their CLONE of this object rather than the one given!
	 * @param newStartState The new initial state of the problem to be set.
	 */
	public void setStartState(final ConsistentLiteralSet newStartState) { 
		// Only the reference is replaced. The constraint init and is-violated seeding done in the
		// constructor are not repeated for the new state.
		this.startState = newStartState;
	}
	
	@Override
	public String toString() {
		String probStr = "(define (problem " + name + ")\n(:domain " + domain.getName() + ")\n";
		
		String objStr = "";
		// The size check also counts _prefcon-name objects, so the section header can be printed
		// even when every object in it is filtered out.
		if(objects.size() > domain.getConstants().size()) {
			objStr = "(:objects\n";
			for(IObjectExpr o : objects)
				/*
				 * Do *not* print out the anonymous objects 
				 * (i.e. the ones whose type's name is "_prefcon-name"),
				 * since they are only meant to be used internally...
				 */ 
				if(!((PDDLObject)o).getType().getName().equals("_prefcon-name") && 
				  !domain.getConstants().contains((PDDLObject)o))
					objStr += "\t" + o + " - " + ((PDDLObject)o).getType() + "\n";
			objStr += ")\n";
		}
		
		String initStr = "(:init\n";
		// The skipped functions are the ones kept internally, such as the is-violated counters
		// seeded in the constructor.
		for(Literal l : startState.getLiterals()) {
			/*
			 * Do *not* print out any "total-time", "total-cost", "is-violated"
			 * or "_cgd-mem" instances,
			 * since they are only meant to be used internally...
			 */
			if(!l.getInstance().getDefinition().getName().equals("total-time") &&
			   !l.getInstance().getDefinition().getName().equals("total-cost") &&
			   !l.getInstance().getDefinition().getName().equals("is-violated") &&
			   !l.getInstance().getDefinition().getName().equals("_cgd-mem"))
				initStr += "\t" + l + "\n";
		}
		initStr += ")\n";
		
		String goalsStr = "";
		// A null AgentDef marks the single-agent form, which is printed without an agent header or
		// :condition.
		for(AgentDef adf : goalsWithADFs.keySet())
			if(adf == null)
				goalsStr += "(:goal\n" + 
							"\t" + goalsWithADFs.get(adf) + "\n" +
							")\n";
			else
				goalsStr += "(:goal\n" +
							"\t" + adf + "\n" +
							"\t:condition " + goalsWithADFs.get(adf) + "\n" +
							")\n";
		
		String consStr = "";
		if(!constraintDefs.isEmpty() || !preferenceDefs.isEmpty()) {
			consStr = "(:constraints\n";
			for(IConstraintGoalDesc c : constraintDefs.values())
				consStr += "\t" + c + "\n";
			for(Set<ILiteralOperation> ps : preferenceDefs.values())
				for(ILiteralOperation p : ps)
					if(p.getClass().equals(PreferenceConstraintGoalDesc.class))
						consStr += "\t" + p + "\n";
			consStr += ")\n";
		}
		
		String metricsStr = "";
		// A problem built without a metric prints none.
		if(metricsWithADFs != null)
		for(AgentDef adf : metricsWithADFs.keySet())
			if(adf == null)
				metricsStr += "(:metric\n" + 
						 	  "\t" + (metricsWithADFs.get(adf).getFirst() ? "maximize" : "minimize") + 
						 		" " + metricsWithADFs.get(adf).getSecond() + "\n" +
						 	  ")\n";
			else
				metricsStr += "(:metric\n" + 
							  "\t" + adf + "\n" + 
							  "\t:utility " + (metricsWithADFs.get(adf).getFirst() ? "maximize" : "minimize") + 
							  	" " + metricsWithADFs.get(adf).getSecond() + "\n" +
							  ")\n";
				
		// The sections are joined in PDDL order: header, objects, init, goals, constraints, then
		// metrics.
		return probStr + objStr + initStr + goalsStr + consStr + metricsStr + ")";
	}
	
}

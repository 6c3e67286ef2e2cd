/*
 * Turns the ANTLR tree of a PDDL problem into a Problem, checking every name it meets against an
 * already-built Domain. The constructor parses the text and fills the inherited type table from
 * the domain's types and the object table from its constants. It also creates the per-type goal
 * and metric bookkeeping sets, but only under :multi-agent. buildProblem builds once and caches
 * the result; buildPDDLProblem walks the root's children in document order, and each section fills
 * objectsByName, startState, goalsWithADFs or metricsWithADFs. A section can resolve only the
 * objects added before it, so :objects has to precede :init and goals that use those objects.
 * Names are resolved through one of two lookup contexts: objectLookup, which allows no parameters,
 * and GoalMetricLookup, which also resolves the parameters in its list.
 */
package com.dalvelor.planner.pddl.parser;

import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.Problem;
import com.dalvelor.planner.pddl.antlr.PddlParser;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.beliefstate.exception.InconsistentLiteralException;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.literals.functions.FunctionDef;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionLiteral;
import com.dalvelor.planner.pddl.literals.functions.INumericExpr;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionLiteral;
import com.dalvelor.planner.pddl.literals.predicates.PredicateDef;
import com.dalvelor.planner.pddl.literals.predicates.PredicateInstance;
import com.dalvelor.planner.pddl.literals.predicates.PredicateLiteral;
import com.dalvelor.planner.pddl.parser.exception.InvalidPDDLElementException;
import com.dalvelor.planner.pddl.parser.exception.PDDLSyntaxException;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.types.PDDLType;
import com.dalvelor.planner.pddl.variables.AgentDef;
import com.dalvelor.planner.pddl.variables.FormalArgument;
import com.dalvelor.planner.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.antlr.runtime.tree.Tree;

/**
 * Builds a PDDL {@link Problem} from the ANTLR syntax tree of a PDDL problem description, using an already-parsed
 * PDDL domain.
 */
public class ANTLRProblemBuilder extends ANTLRBuilder {
	private static final Logger logger = Logger.getLogger(ANTLRProblemBuilder.class.getName());

	/**
	 * Cached result of buildProblem; stays null until a build completes, and later calls return
	 * this same instance.
	 */
	private Problem problem;

	/**
	 * Name-to-object table, keyed by the exact name. It starts with the domain constants, and
	 * :objects entries are added afterwards, so a problem object with a constant's name replaces
	 * that constant here.
	 */
	private final Map<String, PDDLObject> objectsByName = new HashMap<>();
	/**
	 * Initial state built from the :init section; its add-or-replace calls let a later assignment
	 * to the same literal overwrite an earlier one.
	 */
	private final ConsistentLiteralSet startState = new ConsistentLiteralSet();
	/**
	 * Goal per agent definition. The null key holds the single goal when :multi-agent is absent;
	 * otherwise the keys are the generated or declared agent definitions.
	 */
	private final Map<AgentDef, IGoalDesc> goalsWithADFs = new HashMap<>();
	/**
	 * Metric per agent definition. The Boolean is the maximize flag from buildMetric, and the null
	 * key works as in goalsWithADFs.
	 */
	private final Map<AgentDef, Pair<Boolean, INumericExpr>> metricsWithADFs = new HashMap<>();

	/**
	 * Lookup used for :init and for the single-agent goal and metric; it resolves only names
	 * already present in objectsByName.
	 */
	private ExpressionContext objectLookup = new ExpressionContext() {
		@Override
		public boolean expectObjects() { return true; }

		@Override
		public PDDLObject lookupObject(String objName, String context) throws InvalidPDDLElementException {
			String lookupName = objName;

			// Lookup by exact string, so an object declared as Truck1 is not found as truck1,
			// unlike the case-insensitive domain-name check.
			IObjectExpr object = objectsByName.get(lookupName);
			if (object == null) {
				throw new InvalidPDDLElementException("Object " + objName + " (used by " + context +
				                                      ") is not declared");
			}

			// The cast cannot fail because objectsByName only stores PDDLObject values.
			return (PDDLObject) object;
		}

		@Override
		public FormalArgument lookupParameter(String name, String context) throws InvalidPDDLElementException {
			// this should never be called, as we do not expect to find parameter in PDDL problem file
			throw new IllegalStateException("Attempt to lookup a parameter in a PDDL Problem file");
		}

		// No parameters are in scope in a problem file, so there is no list to return and this
		// method returns null.
		@Override
		public List<FormalArgument> getParams() {
			return null;
		}
	};

	/**
	 * Types that already own an explicit goal (goalTypes) or metric (metricTypes), used to reject
	 * a second one for the same type. Both are null without :multi-agent; every branch that reads
	 * them first throws or is skipped when :multi-agent is absent.
	 */
	private final Set<PDDLType> goalTypes;
	private final Set<PDDLType> metricTypes;

	/**
	 * Uses the given PDDL Domain object to interpret the contents of the String as a PDDL problem description.
	 *
	 * @param domain
	 * 		the already-parsed PDDL domain description
	 * @param pddlString
	 * 		the contents of the PDDL problem file
	 */
	public ANTLRProblemBuilder(Domain domain, String pddlString) throws PDDLSyntaxException
	{
		super(pddlString);
		// The domain, its requirements and its agent types are copied into inherited fields; every
		// later requirement test in this class reads the domain's requirement set.
		this.domain = domain;
		this.requirements = domain.getRequirements();
		this.agentTypes = domain.getAgentTypes();

		// parse the content of the PDDL problem file
		parseStringDocument("PDDL problem");

		// Add all the types from the Domain
		for (PDDLType type : domain.getTypes()) {
			// Registers each domain type under its name so findType can resolve the type names
			// used in :objects and in agent definitions.
			typesByName.put(type.getName(), type);
		}

		// Add all the constants from the Domain
		for (PDDLObject constant : domain.getConstants()) {
			// Constants go in first so that goals, :init and metrics can mention them alongside
			// the problem's own objects.
			objectsByName.put(constant.getName(), constant);
		}

		// The bookkeeping sets are only needed for the :multi-agent goal and metric branches.
		if (requirements.contains(":multi-agent")) {
			goalTypes = new HashSet<>();
			metricTypes = new HashSet<>();
		} else {
			goalTypes = null;
			metricTypes = null;
		}

		// the non-problem specific constraints and preferences defined in the domain should be added to
		// the value of the constraintCounter attribute
		constraintCounter = domain.getConstraintDefs().size();
	}

    /**
     * Functions can only come from the domain; a problem file cannot declare new ones, so an
     * unknown name is an error.
     */
    @Override
    protected FunctionDef findFunction(final String funcName, final String context) throws InvalidPDDLElementException
    {
        FunctionDef func = domain.getFunctionByName(funcName);
        if (func == null) {
            throw new InvalidPDDLElementException("Function " + funcName + " (used by " + context +
                                                  ") is not declared");
        }

        return func;
    }

    /**
     * Predicates are resolved the same way as functions: only names defined in the domain are
     * accepted.
     */
    @Override
    protected PredicateDef findPredicate(final String predName, final String context) throws InvalidPDDLElementException
    {
        PredicateDef pred = domain.getPredicateByName(predName);
        if (pred == null) {
            throw new InvalidPDDLElementException("Predicate " + predName + " (used by " + context + ") is not declared");
        }

        return pred;
    }

    /**
     * Builds lazily and caches. A second call returns the same Problem without walking the tree
     * again.
     */
    public Problem buildProblem() throws InvalidPDDLElementException
	{
		if (problem == null) {
			// 15: problem root node
			if(docRoot.getType() == PddlParser.PROBLEM) {
				problem = buildPDDLProblem(docRoot);
			}
			else {
				// The message names the source file when one is known and falls back to quoting
				// the whole input string otherwise.
				String msg = null;
				if(pddlFile != null)
					msg = "The file " + pddlFile + " does not contain a PDDL problem...";
				else
					msg = "The input string does not contain a PDDL problem: " + pddlString;

				throw new InvalidPDDLElementException(msg);
			}
		}

		return problem;
	}

	/**
	 * Each child of the problem node is one section, handled in document order; any section may
	 * throw and abort the whole build.
	 */
	private Problem buildPDDLProblem(Tree problemNode) throws InvalidPDDLElementException
	{
		logger.fine("Building a PDDL Problem");

		for (int i = 0; i < problemNode.getChildCount(); i++) {
			Tree child = problemNode.getChild(i);
			int type = child.getType();

			switch (type) {
				case PddlParser.REQUIREMENTS: // :requirements
					addRequirements(child);
					break;

				case PddlParser.PROBLEM_NAME: // problem name
					// Stores the problem name in the inherited field that the Problem constructor
					// receives at the end.
					name = child.getChild(0).getText();
					logger.fine("Problem name=" + name);
                    break;

				case PddlParser.PROBLEM_DOMAIN: { // problem's domain
					String domainName = child.getChild(0).getText();
					// PDDL names ignore letter case, so a name that differs from the domain's only in
					// letter case passes.
					if (!domain.getName().equalsIgnoreCase(domainName)) {
						throw new InvalidPDDLElementException("Domain name for problem (" + domainName + ") does not match specified Domain object (" + domain.getName() + ")");
					}
					logger.fine("Problem's domain=" + domainName);
                    break;
				}

				case PddlParser.OBJECTS: // :objects
					addObjects(child);
					// Hands this builder's object table to the base class as the same map
					// reference, so name resolution done in the base class sees the problem's
					// objects and constants.
					super.objectsByName = objectsByName;
                    break;

				case PddlParser.INIT: // :init
					addInitialState(child);
                    break;

                case PddlParser.GOAL: // single-agent :goal
					// An empty :goal adds no entry, so goalsWithADFs may stay empty.
					if (child.getChild(0) != null) {
						if (!requirements.contains(":multi-agent")) {
							// SINGLE-AGENT PDDL
							goalsWithADFs.put(null, buildGoalDesc(child.getChild(0), objectLookup, "problem goal"));
						} else {
							// MULTI-AGENT PDDL
							IGoalDesc commonGoal = buildGoalDesc(child.getChild(0), objectLookup, "problem goal");
							// The shared goal is replicated once per agent type, each copy keyed
							// by a new '?_agent' definition; with agent types truck and plane this
							// gives two entries that share one goal object.
							for (PDDLType agentType : agentTypes) {
								goalsWithADFs.put(new AgentDef("?_agent", agentType, false, true), commonGoal);
							}
						}
					}
					logger.fine("Problem goal(s) = " + goalsWithADFs);
                    break;

                case PddlParser.MA_GOAL: // multi-agent :goal
					// An empty multi-agent :goal is ignored, like the empty single-agent form.
					if (child.getChildCount() > 0) {
						if (!requirements.contains(":multi-agent")) {
							throw new InvalidPDDLElementException("Multi-agent goals can be used in the PDDL problem description " +
									"only, if the :multi-agent requirement is specified in the PDDL domain description.");
						} else {
							// The lookup keeps a reference to this list rather than a copy, so
							// parameters added to it later are visible when the condition is
							// built.
							List<FormalArgument> params = new ArrayList<>();
							GoalMetricLookup lookup = new GoalMetricLookup(params);

							// MULTI-AGENT PDDL
							if (child.getChildCount() == 2 || (child.getChildCount() == 1 && child.getChild(0).getType() == PddlParser.AGENT)) {
								// '(:goal (:agent ?x - type) :condition ...)'
								//
								//        or
								//
								// '(:goal (:agent ?x - type))'

								// the agent definition '?x - type'
								AgentDef agentDef = buildAgentDef(child.getChild(0).getChild(0), lookup, "agent-definition in ma-goal");

								// The declared type is accepted if some agent type equals it or is
								// its ancestor; for example, with agent type vehicle and truck a
								// subtype of vehicle, ':agent ?x - truck' passes.
								boolean goalForAgent = false;
								for (PDDLType t : agentTypes) {
									if (t.equalsOrIsAncestorOf(agentDef.getType())) {
										goalForAgent = true; break;
									}
								}

								if (!goalForAgent) {
									// Building the error text calls buildGoalDesc on child 1,
									// which can itself throw first. With no :condition child, that
									// call gets a null node.
									throw new InvalidPDDLElementException("INVALID GOAL: the multi-agent :goal definition, " +
											"'(:goal " + agentDef + " :condition " + buildGoalDesc(child.getChild(1), lookup, "problem goal") + ")', " +
											"in the PDDL problem description is defined for " +
											"PDDL-objects of PDDL-type: " + agentDef.getType() + ". " +
											"However (!) action-definitions are defined only for the " +
											"following PDDL-types in the PDDL domain description: " + agentTypes + "...this means that this " +
											":goal is not in accordance with the set of agents (i.e. with those PDDL objects, which have one " +
											"or more action-definitions associated to them in the PDDL domain description directly or indirectly), " +
											"since it defines this :goal also for PDDL objects, which have no actions, i.e. which are not agents, " +
											"and (!) goals can be defined only for agents! ... " +
											"Please either extend the set of agents (by properly changing the " +
											"agent-definitions in the action-definitions in the PDDL domain description " +
											"(not suggested)), or better specify :goal descriptions in the PDDL problem description __only__ for agents, i.e. " +
											"for PDDL objects (incl. constants) of any of the previously listed PDDL types (directly or indirectly). " +
											"For example you can add a suitable agent-definition (:agent ...) to the cited :goal description in the " +
											"PDDL problem description to solve the issue.");
								}
								
								// Duplicates are detected by exact type only, so one goal for
								// vehicle and another for its subtype truck are both accepted.
								if (goalTypes.contains(agentDef.getType())) {
									throw new InvalidPDDLElementException("SEMANTIC ERROR: multiple :goal descriptions are explicitly associated " +
											"with the PDDL type '" + agentDef.getType() + "'. Only one :goal description can be explicitly associated to a PDDL type (or PDDL object).");
								}

								goalTypes.add(agentDef.getType());

								// goals for agents of one type
								if(child.getChildCount() == 1) {
									// no condition given, i.e. goal description Problem.NULL_GOAL
									goalsWithADFs.put(agentDef, Problem.NULL_GOAL);
								}
								else {
									// Child 0 is the agent definition and child 1 the condition,
									// so the goal is built from child 1.
									goalsWithADFs.put(agentDef, buildGoalDesc(child.getChild(1), lookup, "problem goal"));
								}
							} else {
								// multi-agent '(:goal :condition ...)' (i.e. SINGLE-AGENT), where '?_object - object'

								// the goal applies to all objects, so 'object' itself has to be an agent type
								PDDLType objType = findType("object", "ma-goal-definition");
								// Unlike the agent branch, this checks direct membership: 'object'
								// itself must be an agent type, and an agent subtype of object is
								// not enough.
								if (!agentTypes.contains(objType)) {
									throw new InvalidPDDLElementException("INVALID GOAL: the :multi-agent " +
											"requirement is specified (the feature is enabled) in the PDDL domain description, and thus the " +
											"multi-agent :goal definition, " +
											"'(:goal :condition " + buildGoalDesc(child.getChild(0), lookup, "problem goal") + ")', " +
											"in the PDDL problem description is defined for " +
											"__all__ PDDL-objects, i.e. for the PDDL-type 'object', " +
											"whilst (!) action-definitions are defined only for the " +
											"following PDDL-types in the PDDL domain description: " + agentTypes + "..." +
											"this means that this " + ":goal is not in accordance with the set of agents " +
											"(i.e. with those PDDL objects, which have one " +
											"or more action-definitions associated to them in the PDDL domain description directly or indirectly), " +
											"since it defines a :goal also for PDDL objects, which have no actions, i.e. which are not agents, " +
											"and (!) goals can be defined only for agents! ... " +
											"Please either extend the set of agents (by properly changing the " +
											"agent-definitions in the action-definitions in the PDDL domain description " +
											"(not suggested)), " +
											"or better specify :goal descriptions in the PDDL problem description __only__ for agents, i.e. " +
											"for PDDL objects (incl. constants) of any of the previously listed PDDL types (directly or indirectly). " +
											"For example you can add a suitable agent-definition (:agent ...) to the cited :goal description in the " +
											"PDDL problem description to solve the issue.");
								}

								if (goalTypes.contains(objType)) {
									throw new InvalidPDDLElementException("SEMANTIC ERROR: multiple :goal descriptions are explicitly associated " +
											"with the PDDL type 'object'. Only one :goal description can be explicitly associated to a PDDL type (or PDDL object).");
								}

								// Records 'object' so that a later condition-only :goal is
								// rejected as a duplicate.
								goalTypes.add(objType); //note: agentTypes.contains(objType) also checked above

								// The implicit '?_object' parameter is added before the condition
								// is built, so the condition can refer to ?_object through the
								// lookup.
								params.add(new FormalArgument("?_object", objType));
								goalsWithADFs.put(new AgentDef("?_object", objType, false, true),
										buildGoalDesc(child.getChild(0), lookup, "problem goal"));
							}
						}
					}
					logger.fine("Problem goal(s) = " + goalsWithADFs);
                    break;

				case PddlParser.PROBLEM_CONSTRAINT: // :constraints
                    if (!requirements.contains(":constraints")) {
                        throw new InvalidPDDLElementException("To define constraints in the PDDL problem description you " +
                                "need to provide the :constraints flag in the :requirements at the top of the PDDL domain description.");
                    }
                    // Problem constraints and preferences are built with an empty parameter list,
                    // so no variables are in scope at their top level.
                    addConstraintsAndPreferences(child, new QuantifiedLookup(Collections.<FormalArgument>emptyList()));
					break;

				case PddlParser.PROBLEM_METRIC: // single-agent :metric
					// An empty :metric adds nothing to metricsWithADFs.
					if (child.getChild(0) != null) {
						if (! requirements.contains(":multi-agent")) {
							// SINGLE-AGENT PDDL
							metricsWithADFs.put(null, buildMetric(child, objectLookup, "problem metric"));
						} else {
							// Under :multi-agent a plain :metric is treated as a metric for every
							// object, keyed by a generated '?_object - object' definition,
							// mirroring the condition-only multi-agent goal.
							List<FormalArgument> params = new ArrayList<>();
							GoalMetricLookup lookup = new GoalMetricLookup(params);

							// Generate multi-agent '(:metric :utility ...)' (i.e. SINGLE-AGENT), where '?_object - object'

							// the metric applies to all objects, so 'object' itself has to be an agent type
							PDDLType objType = findType("object", "goal-definition");
							if (!agentTypes.contains(objType)) {
								throw new InvalidPDDLElementException("INVALID METRIC: the :multi-agent " +
										"requirement is specified (the feature is enabled) in the PDDL domain description, and thus the " +
										"single-agent :metric definition, " +
										"'(:metric " + child.getChild(0) + " " + buildMetric(child, lookup, "problem metric").getSecond() + ")', " +
										"in the PDDL problem description is defined for " +
										"__all__ PDDL-objects, i.e. for the PDDL-type 'object', " +
										"whilst (!) action-definitions are defined only for the " +
										"following PDDL-types in the PDDL domain description: " + agentTypes + "..." +
										"this means that this " + ":metric is not in accordance with the set of agents " +
										"(i.e. with those PDDL objects, which have one " +
										"or more action-definitions associated to them in the PDDL domain description directly or indirectly), " +
										"since it defines a :metric also for PDDL objects, which have no actions, i.e. which are not agents, " +
										"and (!) metrics/utilities can be defined only for agents! ... " +
										"Please either extend the set of agents (by properly changing the " +
										"agent-definitions in the action-definitions in the PDDL domain description " +
										"(not suggested)), " +
										"or better specify :metric descriptions in the PDDL problem description __only__ for agents, i.e. " +
										"for PDDL objects (incl. constants) of any of the previously listed PDDL types (directly or indirectly).");
							}

							// A second metric for 'object' is rejected, whether it comes from this
							// single-agent form or from the condition-only multi-agent form.
							if (metricTypes.contains(objType)) {
								throw new InvalidPDDLElementException("SEMANTIC ERROR: multiple :metric descriptions are explicitly associated " +
										"with the PDDL type 'object'. Only one :metric description can be explicitly associated to a PDDL type (or PDDL object).");
							}

							metricTypes.add(objType); //note: agentTypes.contains(objType) also checked above

							// As with goals, '?_object' enters the parameter list before
							// buildMetric runs, so the utility expression can use it.
							params.add(new FormalArgument("?_object", objType));
							metricsWithADFs.put(new AgentDef("?_object", objType, false, true),
									buildMetric(child, lookup, "problem metric"));
						}
					}

					logger.fine("Problem metric(s) = " + metricsWithADFs.toString());
                    break;

                case PddlParser.MA_METRIC: // multi-agent :metric
					// At least two children are needed (a direction and an expression); smaller
					// nodes are ignored.
					if (child.getChildCount() > 1) {
						if (!requirements.contains(":multi-agent")) {
							throw new InvalidPDDLElementException("Multi-agent metrics can be used in the PDDL problem description " +
									"only, if the :multi-agent requirement is specified in the PDDL domain description.");
						} else {
							List<FormalArgument> params = new ArrayList<>();
							GoalMetricLookup lookup = new GoalMetricLookup(params);

							// MULTI-AGENT PDDL
							if (child.getChildCount() == 3) {
								// '(:metric (:agent ?x - type) :utility ...)'

								// the agent definition '?x - type'
								AgentDef agentDef = buildAgentDef(child.getChild(0).getChild(0), lookup, "agent-definition in ma-metric");

								// The same ancestor test as for goals: an agent type must equal
								// the declared type or be one of its ancestors.
								boolean metricForAgent = false;
								for (PDDLType t : agentTypes) {
									if (t.equalsOrIsAncestorOf(agentDef.getType())) {
										metricForAgent = true; break;
									}
								}

								if (!metricForAgent) {
									throw new InvalidPDDLElementException("INVALID METRIC: the multi-agent :metric definition, " +
											"'(:metric " + agentDef + " :utility " + buildMetric(child, lookup, "problem metric") + ")', " +
											"in the PDDL problem description is defined for " +
											"PDDL-objects of PDDL-type: " + agentDef.getType() + ". " +
											"However (!) action-definitions are defined only for the " +
											"following PDDL-types in the PDDL domain description: " + agentTypes + "..." +
											"this means that this " + ":goal is not in accordance with the set of agents " +
											"(i.e. with those PDDL objects, which have one " +
											"or more action-definitions associated to them in the PDDL domain description directly or indirectly), " +
											"since it defines this :metric also for PDDL objects, which have no actions, i.e. " +
											"which are not agents, and (!) metrics/utilities can be defined only for agents! ... " +
											"Please either extend the set of agents (by properly changing the " +
											"agent-definitions in the action-definitions in the PDDL domain description " +
											"(not suggested)), or better specify :metric descriptions in the PDDL problem description __only__ for agents, i.e. " +
											"for PDDL objects (incl. constants) of any of the previously listed PDDL types (directly or indirectly). " +
											"For example you can add a suitable agent-definition (:agent ...) to the cited :metric description in the " +
											"PDDL problem description to solve the issue.");
								}

								// Exact-type duplicate check shared with the single-agent :metric
								// form through metricTypes.
								if (metricTypes.contains(agentDef.getType())) {
									throw new InvalidPDDLElementException("SEMANTIC ERROR: multiple :metric descriptions are explicitly associated " +
											"with the PDDL type '" + agentDef.getType() + "'. Only one :metric description can be explicitly associated to a PDDL type (or PDDL object).");
								}

								metricTypes.add(agentDef.getType());

								// metrics for agents of one type
								metricsWithADFs.put(agentDef, buildMetric(child, lookup, "problem metric"));
							} else {
								// multi-agent '(:metric :utility ...)' (i.e. SINGLE-AGENT), where '?_object - object'

								// the metric applies to all objects, so 'object' itself has to be an agent type
								PDDLType objType = findType("object", "ma-goal-definition");
								// As with goals, 'object' must itself be listed among the agent
								// types.
								if (!agentTypes.contains(objType)) {
									throw new InvalidPDDLElementException("INVALID METRIC: the :multi-agent " +
											"requirement is specified (the feature is enabled) in the PDDL domain description, and thus the " +
											"multi-agent :metric definition, " +
											"'(:metric :utility " + child.getChild(0) + " " + buildMetric(child, lookup, "problem metric").getSecond() + ")', " +
											"in the PDDL problem description is defined for " +
											"__all__ PDDL-objects, i.e. for the PDDL-type 'object', " +
											"whilst (!) action-definitions are defined only for the " +
											"following PDDL-types in the PDDL domain description: " + agentTypes + "..." +
											"this means that this " + ":metric is not in accordance with the set of agents " +
											"(i.e. with those PDDL objects, which have one " +
											"or more action-definitions associated to them in the PDDL domain description directly or indirectly), " +
											"since it defines a :metric also for PDDL objects, which have no actions, i.e. which are not agents, " +
											"and (!) metrics/utilities can be defined only for agents! ... " +
											"Please either extend the set of agents (by properly changing the " +
											"agent-definitions in the action-definitions in the PDDL domain description " +
											"(not suggested)), " +
											"or better specify :metric descriptions in the PDDL problem description __only__ for agents, i.e. " +
											"for PDDL objects (incl. constants) of any of the previously listed PDDL types (directly or indirectly). " +
											"For example you can add a suitable agent-definition (:agent ...) to the cited :metric description in the " +
											"PDDL problem description to solve the issue.");
								}

								if (metricTypes.contains(objType)) {
									throw new InvalidPDDLElementException("SEMANTIC ERROR: multiple :metric descriptions are explicitly associated " +
											"with the PDDL type 'object'. Only one :metric description can be explicitly associated to a PDDL type (or PDDL object).");
								}

								metricTypes.add(objType); //note: agentTypes.contains(objType) also checked above

								// The implicit '?_object' parameter enters the lookup's list
								// before the utility expression is built.
								params.add(new FormalArgument("?_object", objType));
								metricsWithADFs.put(new AgentDef("?_object", objType, false, true),
										buildMetric(child, lookup, "problem metric"));
							}
						}
					}

					logger.fine("Problem metric(s) = " + metricsWithADFs.toString());
					break;

				// Any section type without a case aborts the build rather than being skipped.
				default:
					throw new UnsupportedOperationException("Unsupported :problem child element - " + child.getText());
			}
		}

		// The Problem receives the maps built here plus the inherited name, agent types, and
		// constraint and preference definitions.
		return new Problem(name, domain, objectsByName, startState, goalsWithADFs, metricsWithADFs, agentTypes, constraintDefs, preferenceDefs);
	}

	//    :objects          (list-of-PDDLObject typedef)
    private void addObjects(final Tree objectsNode) throws InvalidPDDLElementException
	{
		// Each child is an object name, with an optional single child naming its type.
		for (int i = 0; i < objectsNode.getChildCount(); i++) {
			Tree object = objectsNode.getChild(i);

			String objectName = object.getText();
			String lookupName = objectName;
			// Objects without a type child are created through the one-argument PDDLObject
			// constructor.
			if (object.getChildCount() == 0) {
				objectsByName.put(lookupName, new PDDLObject(objectName));
			} else {
				String typeName = object.getChild(0).getText();
				// The type name is resolved against the types registered from the domain.
				PDDLType type = findType(typeName, "object " + objectName);
				objectsByName.put(lookupName, new PDDLObject(objectName, type));
			}
		}

		logger.fine("Objects=" + objectsByName.values());
	}

	//    :init             (list-of-f_head_val_assignments typedef)
	private void addInitialState(final Tree initNode) throws InvalidPDDLElementException
	{
		// Add "total-time" value=0 to the starting state if the domain requires fluents
		if(requirements.contains(":fluents") || requirements.contains(":numeric-fluents")) {
			// Seeds total-time with 0 when numeric fluents are required, before the explicit :init
			// entries are read. Because those entries use add-or-replace, an explicit '(=
			// (total-time) 5)' overrides the seeded 0.
			FunctionDef totalTime = domain.getFunctionByName("total-time");
			List<IObjectExpr> noArgs = Collections.emptyList();
			try {
				startState.addFunction(new FunctionLiteral(new FunctionInstance(totalTime, noArgs), new BigDecimal("0")));
			} catch (InconsistentLiteralException e) {
                e.printStackTrace();
			}
		}

		// Entries are applied in order, so for a repeated literal the last one wins.
		for (int i = 0; i < initNode.getChildCount(); i++) {
			Tree child = initNode.getChild(i);
			int type = child.getType();

			switch (type) {
				case PddlParser.INIT_AT: // 'at' init element
					// Timed initial literals abort the build.
					throw new UnsupportedOperationException("'at' init elements not supported yet");
                case PddlParser.INIT_EQ: { // value assignment '(= ...)'
                    addFuncLiteral(child);
                    break;
                }
                case PddlParser.NOT_PRED_INIT: // negated predicate
                    // The negated node wraps the predicate as its first child, which is stored
                    // with value false.
                    addPredLiteral(child.getChild(0), false);
                    break;
                case PddlParser.PRED_INST: // predicate
                    addPredLiteral(child, true);
                    break;
				default:
					throw new InvalidPDDLElementException("Unknown init element: " + child.getText());
			}
		}

		logger.fine("Literals=" + startState.getLiterals());
	}

    /**
     * Child 0 is the function head and child 1 the assigned value; the token type of the value
     * selects a numeric fluent or an object fluent. Any other value type adds nothing.
     */
    private void addFuncLiteral(Tree initNode) throws InvalidPDDLElementException
    {
        Tree funcNode = initNode.getChild(0);

        if (initNode.getChild(1).getType() == PddlParser.NUMBER) {
            // numeric fluent with a number value
            FunctionInstance func = (FunctionInstance)
                    buildFunctionExpr(funcNode, objectLookup,
                            ":init section, in a value-assignment to numeric-fluent '" + funcNode.getChild(0).getText() + "'");

            // BigDecimal parses the token text exactly, so '2.50' keeps scale 2 and no binary
            // rounding occurs.
            BigDecimal value = new BigDecimal(initNode.getChild(1).getText());
            // A later numeric assignment to the same function replaces this one.
            startState.addOrReplaceFunction(new FunctionLiteral(func, value));
        } else if (initNode.getChild(1).getType() == PddlParser.NAME) {
            // object fluent definition, e.g.
            // (:init
            //   ......
            //       (= (patient_disease_state ?P) phealthy)
            //   ......
            // )

            ObjectFunctionInstance func = (ObjectFunctionInstance)
					buildFuncTerm(funcNode, objectLookup,
                            ":init section, in a value-assignment to object-fluent '" + funcNode.getChild(0).getText() + "'");
            PDDLObject value = null;
            // 'undefined' matches in any letter case and produces a new untyped object that is not
            // registered in objectsByName.
            if (initNode.getChild(1).getText().equalsIgnoreCase("undefined")) {
                value = new PDDLObject("undefined");
            } else {
                // Any other value must be a declared object or constant, or the lookup throws.
                value = objectLookup.lookupObject(initNode.getChild(1).getText(), ":init section, in a value-assignment to object-fluent '" + funcNode.getChild(0).getText() + "'");
            }
            // A later object-fluent assignment to the same function replaces this one.
            startState.addOrReplaceObjectFunction(new ObjectFunctionLiteral(func, value));
        }
    }

    private void addPredLiteral(Tree predNode, boolean value) throws InvalidPDDLElementException {
        // The node is built as a goal description and cast to PredicateInstance, so the :init
        // entry must be a plain predicate atom.
        PredicateInstance pred = (PredicateInstance) buildPredicateGoalDesc(predNode, objectLookup, ":init section");
        // A later entry for the same predicate atom replaces this one, so '(p a)' followed by 'not
        // (p a)' leaves p(a) false.
        startState.addOrReplacePredicate(new PredicateLiteral(pred, value));
    }

	/**
	 * The first element of the returned pair is true only if the metric is explicitly 'maximize'.
	 */
	//      ] metric   ::= ( maximize | minimize ) metric_exp
	private Pair<Boolean, INumericExpr> buildMetric(Tree metricNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		// With two children the layout is (direction, expression); otherwise child 0 is the agent
		// definition and the layout is (agent, direction, expression). The flag compares the
		// direction text exactly, so 'maximize' gives true and 'minimize', or any other spelling,
		// gives false.
		return (metricNode.getChildCount() == 2) ?
				new Pair<>(metricNode.getChild(0).toString().equals("maximize"), buildNumericExpr(metricNode.getChild(1), lookup, ":metric in " + context)) :
                new Pair<>(metricNode.getChild(1).toString().equals("maximize"), buildNumericExpr(metricNode.getChild(2), lookup, ":metric in " + context));
	}

    /**
     * Lookup context for goal and metric expressions; parameters are resolved against the given list.
     */
    private class GoalMetricLookup implements ExpressionContext {
        /**
         * Held by reference, so additions the caller makes to its list after construction are seen
         * by lookupParameter.
         */
        private List<FormalArgument> params;

        public GoalMetricLookup(final List<FormalArgument> params) {
            this.params = params;
        }

        @Override
        public List<FormalArgument> getParams() { return params; }

        @Override
        public boolean expectObjects() { return false; }

        @Override
        public PDDLObject lookupObject(final String objName, final String context)
                throws InvalidPDDLElementException
        {
            // 'lookupName' is used for the lookup, objName in the thrown exception
            String lookupName = objName;
            // Objects are resolved against the builder's shared table, so both problem objects and
            // domain constants are found.
            PDDLObject obj = objectsByName.get(lookupName);
            if (obj == null) {
                throw new InvalidPDDLElementException("Object or constant, " + objName + ", (used by " + context + "), " +
                        "is not declared...");
            }
            return obj;
        }

        @Override
        public FormalArgument lookupParameter(final String name, final String context) throws InvalidPDDLElementException
        {
            // Linear search by exact name; if two parameters share a name, the first one in the
            // list is returned.
            for (FormalArgument arg : params) {
                if (arg.getName().equals(name)) return arg;
            }
            throw new InvalidPDDLElementException("Parameter " + name + " (used by " + context + ") is not declared");
        }
    }
}

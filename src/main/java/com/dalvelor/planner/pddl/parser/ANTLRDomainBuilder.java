/*
 * Turns a parsed PDDL domain tree into a Domain. The constructor only parses the string;
 * buildDomain checks that the root is a domain and builds the Domain once. Building first records
 * every action name, then walks the root's children in document order. As each section is met it
 * fills the type, predicate, function and constant tables, and it builds each action, derived
 * predicate and constraint against the tables as they stand at that point. Afterwards a no-op is
 * put first among the actions, agent types are gathered and everything is handed to the Domain
 * constructor.
 */
package com.dalvelor.planner.pddl.parser;

import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.actions.ActionDef;
import com.dalvelor.planner.pddl.antlr.PddlParser;
import com.dalvelor.planner.pddl.effects.ConditionalEffect;
import com.dalvelor.planner.pddl.effects.ConjunctionEffect;
import com.dalvelor.planner.pddl.effects.ForallEffect;
import com.dalvelor.planner.pddl.effects.IEffect;
import com.dalvelor.planner.pddl.effects.NumericEffect;
import com.dalvelor.planner.pddl.effects.ObjectAssignEffect;
import com.dalvelor.planner.pddl.effects.PredicateEffect;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.gd.ConjunctionGoalDesc;
import com.dalvelor.planner.pddl.literals.functions.FunctionDef;
import com.dalvelor.planner.pddl.literals.functions.INumericExpr;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.literals.predicates.PredicateDef;
import com.dalvelor.planner.pddl.parser.exception.InvalidPDDLElementException;
import com.dalvelor.planner.pddl.parser.exception.PDDLSyntaxException;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.types.PDDLType;
import com.dalvelor.planner.pddl.variables.AgentDef;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import org.antlr.runtime.tree.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Builds a PDDL {@link Domain} from the ANTLR syntax tree of a PDDL domain description.
 */
public class ANTLRDomainBuilder extends ANTLRBuilder {
	private static final Logger logger = Logger.getLogger(ANTLRDomainBuilder.class.getName());

	/**
	 * Registered as the first type of every domain, so declareType finds it already present at the
	 * top of any chain of parents.
	 */
	private final PDDLType objectType = new PDDLType("object");
	/**
	 * Value type of numeric functions. It is never added to the type tables, which is why
	 * addFunctions handles the name "number" itself.
	 */
	private final PDDLType numberType = new PDDLType("number");
	/**
	 * Types in the order they were registered, with object first; handed to the Domain as this
	 * same list.
	 */
	private final List<PDDLType> types = new ArrayList<PDDLType>();
	/**
	 * Keyed by name in declaration order. A name declared again keeps its first position but takes
	 * the new definition, as LinkedHashMap does on put.
	 */
	private final Map<String, PredicateDef> predicatesByName = new LinkedHashMap<String, PredicateDef>();
	private final Map<String, FunctionDef> functionsByName = new LinkedHashMap<String, FunctionDef>();
	/**
	 * Actions in document order; the no-op is inserted at index 0 once all of them are built.
	 */
	private final List<ActionDef> actionDefs = new ArrayList<ActionDef>();

	public ANTLRDomainBuilder(String pddlString) throws PDDLSyntaxException {
		super(pddlString);
		// Parsing happens here and may throw PDDLSyntaxException; building waits until buildDomain
		// is called.
		parseStringDocument("PDDL domain");
	}

	/**
	 * Undeclared names that are action names give null, so that a precondition can name a joint
	 * action through an ad hoc predicate.
	 */
	@Override
	protected PredicateDef findPredicate(String name, String context) throws InvalidPDDLElementException {
		PredicateDef pred = predicatesByName.get(name);
		// A declared predicate wins over an action of the same name. For a name that is neither,
		// the exception quotes the context the caller gave.
		if (pred == null && !actionNames.contains(name)) {
			throw new InvalidPDDLElementException("Predicate " + name + " (used by " + context + ") is not declared");
		}
		return pred;
	}

	@Override
	protected FunctionDef findFunction(String name, String context) throws InvalidPDDLElementException {
		FunctionDef func = functionsByName.get(name);
		// Functions have no action-name exception, so any undeclared name throws.
		if (func == null) {
			throw new InvalidPDDLElementException("Function " + name + " (used by " + context + ") is not declared");
		}
		return func;
	}

	/** Built once; later calls return the same domain. */
	public Domain buildDomain() throws InvalidPDDLElementException {
		if (domain == null) {
			// Rejects a tree that parsed but holds something other than a domain, such as a
			// problem; the message quotes the whole input.
			if (docRoot.getType() != PddlParser.DOMAIN) {
				throw new InvalidPDDLElementException("The input string does not contain a PDDL domain: " + pddlString);
			}
			domain = buildPDDLDomain(docRoot);
		}
		return domain;
	}

	private Domain buildPDDLDomain(Tree domainNode) throws InvalidPDDLElementException {
		addType(objectType);
		// Action names first, since any precondition may name an action.
		for (int i = 0; i < domainNode.getChildCount(); i++) {
			// Child 0 of an action node is its name.
			if (domainNode.getChild(i).getType() == PddlParser.ACTION) {
				actionNames.add(domainNode.getChild(i).getChild(0).getText());
			}
		}
		// Document order matters in this loop, because later sections read the tables that earlier
		// ones fill. For example, a :functions section placed after an action that assigns one of
		// its functions makes findFunction fail.
		for (int i = 0; i < domainNode.getChildCount(); i++) {
			Tree child = domainNode.getChild(i);
			switch (child.getType()) {
				case PddlParser.DOMAIN_NAME: name = child.getChild(0).getText(); break;
				// The built-in functions and type depend on the requirement list, so they are
				// added right after it is read; a domain without a :requirements section gets
				// none.
				case PddlParser.REQUIREMENTS: addRequirements(child); addBuiltInDefinitions(); break;
				case PddlParser.TYPES: addTypes(child); break;
				case PddlParser.CONSTANTS: addConstants(child); break;
				case PddlParser.PREDICATES:
					for (int j = 0; j < child.getChildCount(); j++) {
						// A predicate declared twice keeps the later argument list.
						PredicateDef pred = buildSkeleton(child.getChild(j), "predicate");
						predicatesByName.put(pred.getName(), pred);
					}
					break;
				case PddlParser.FUNCTIONS: addFunctions(child); break;
				// Domain constraints get a lookup with no outer parameters, so only their own
				// quantified variables are bound.
				case PddlParser.PROBLEM_CONSTRAINT: addConstraintsAndPreferences(child, new QuantifiedLookup(null)); break;
				case PddlParser.ACTION: actionDefs.add(buildActionDef(child)); break;
				case PddlParser.DERIVED: addDerivedPredicate(child); break;
				default: throw new InvalidPDDLElementException("Unknown domain element: " + child.getText());
			}
		}
		// Index 0 is reserved for the no-op, so every action from the document moves up by one.
		actionDefs.add(0, buildNoOp());
		// Replaces the agent type set with one built from this domain's actions. In multi-agent
		// domains the no-op's agent has type object, so object is always among the agent types.
		agentTypes = new HashSet<PDDLType>();
		for (ActionDef ad : actionDefs) {
			if (ad.getAgentDef() != null) {
				agentTypes.add(ad.getAgentDef().getType());
			}
		}
		logger.fine("Domain " + name + ": types=" + types + ", actions=" + actionNames);
		// The constants and the function and predicate tables are passed as new collections; the
		// types list, typesByName and actionDefs are this builder's own.
		return new Domain(name, requirements, types, typesByName, new HashSet<PDDLObject>(constants.values()),
				new ArrayList<FunctionDef>(functionsByName.values()), new ArrayList<PredicateDef>(predicatesByName.values()),
				actionDefs, agentTypes, constraintDefs, preferenceDefs);
	}

	private void addType(PDDLType type) {
		types.add(type);
		// The list and the map are updated together so that registration order and lookup by name
		// stay in step.
		typesByName.put(type.getName(), type);
	}

	/** total-time for numeric fluents; the constraint and preference bookkeeping that Problem and MCP read. */
	private void addBuiltInDefinitions() {
		// Either fluent requirement adds total-time, a zero-argument number function, which
		// ActionInstance advances after each action.
		if (requirements.contains(":fluents") || requirements.contains(":numeric-fluents")) {
			functionsByName.put("total-time", new FunctionDef("total-time", new ArrayList<FormalArgument>(), numberType));
		}
		// The type check keeps a second :requirements section from registering _prefcon-name
		// twice; the two functions are put again either way, with the same shape.
		if ((requirements.contains(":constraints") || requirements.contains(":preferences")) && !typesByName.containsKey("_prefcon-name")) {
			PDDLType prefConName = new PDDLType("_prefcon-name");
			addType(prefConName);
			// Each function takes one argument ?x of type _prefcon-name and yields a number.
			for (String function : Arrays.asList("is-violated", "_cgd-mem")) {
				functionsByName.put(function, new FunctionDef(function,
						new ArrayList<FormalArgument>(Arrays.asList(new FormalArgument("?x", prefConName))), numberType));
			}
		}
	}

	/** Parents may be declared after their subtypes; "object" needs no declaration. */
	private void addTypes(Tree typesNode) throws InvalidPDDLElementException {
		// First pass: each declared name maps to its parent name, or to null when none is given. A
		// name listed twice keeps its first position and the later parent.
		Map<String, String> parentNames = new LinkedHashMap<String, String>();
		for (int i = 0; i < typesNode.getChildCount(); i++) {
			Tree typeNode = typesNode.getChild(i);
			parentNames.put(typeNode.getText(), typeNode.getChildCount() == 0 ? null : typeNode.getChild(0).getText());
		}
		for (String typeName : parentNames.keySet()) {
			// Each top-level declaration starts with an empty path, because the path only has to
			// catch a cycle within one chain of parents.
			declareType(typeName, parentNames, new HashSet<String>());
		}
	}

	private PDDLType declareType(String typeName, Map<String, String> parentNames, HashSet<String> path) throws InvalidPDDLElementException {
		// Types already registered, such as object or one declared in an earlier :types section,
		// are returned unchanged; this is also what ends the recursion.
		PDDLType type = typesByName.get(typeName);
		if (type == null) {
			// Two failures share this message: a parent that is neither registered nor listed, and
			// a type met again on its own chain. For example, with a - b and b - a, declaring a
			// reaches b, then a again, and fails on a.
			if (!parentNames.containsKey(typeName) || !path.add(typeName)) {
				throw new InvalidPDDLElementException("Type " + typeName + " (used by :types) is not declared");
			}
			String parentName = parentNames.get(typeName);
			// Parents are registered before their children, so with truck - vehicle and vehicle -
			// object, vehicle is registered before truck even though truck is listed first.
			type = new PDDLType(typeName, parentName == null ? null : declareType(parentName, parentNames, path));
			addType(type);
		}
		return type;
	}

	private void addConstants(Tree constantsNode) throws InvalidPDDLElementException {
		for (int i = 0; i < constantsNode.getChildCount(); i++) {
			Tree constNode = constantsNode.getChild(i);
			String constName = constNode.getText();
			// A constant without a type child gets a null type, and a name repeated later replaces
			// the earlier object.
			PDDLType type = constNode.getChildCount() == 0 ? null : findType(constNode.getChild(0).getText(), "constant " + constName);
			constants.put(constName, new PDDLObject(constName, type));
		}
	}

	private void addFunctions(Tree functionsNode) throws InvalidPDDLElementException {
		for (int i = 0; i < functionsNode.getChildCount(); i++) {
			Tree group = functionsNode.getChild(i);
			// A group may open with a FUNCTION_TYPE child that names the value type; without one
			// its functions are numeric and the loop starts at child 0.
			int first = 0;
			PDDLType type = numberType;
			if (group.getChild(0).getType() == PddlParser.FUNCTION_TYPE) {
				first = 1;
				String typeName = group.getChild(0).getChild(0).getText();
				// number is not in the type tables, so it is matched by name and mapped to
				// numberType instead of being looked up.
				if (!typeName.equals("number")) {
					type = findType(typeName, "function");
				}
			}
			for (int j = first; j < group.getChildCount(); j++) {
				// Function declarations share the predicate syntax, so the skeleton's name and
				// arguments are reused together with the group's type.
				PredicateDef skeleton = buildSkeleton(group.getChild(j), "function");
				functionsByName.put(skeleton.getName(), new FunctionDef(skeleton.getName(), skeleton.getArguments(), type));
			}
		}
	}

	/** A name with its typed variables, as predicates, functions and derived predicates declare them. */
	private PredicateDef buildSkeleton(Tree node, String kind) throws InvalidPDDLElementException {
		List<FormalArgument> args = new ArrayList<FormalArgument>();
		for (int i = 0; i < node.getChildCount(); i++) {
			// The context string names the declaration, for example "predicate at", for errors
			// raised while an argument is read.
			addArgument(node.getChild(i), args, kind + " " + node.getText());
		}
		return new PredicateDef(node.getText(), args);
	}

	private void addDerivedPredicate(Tree derivedNode) throws InvalidPDDLElementException {
		PredicateDef skeleton = buildSkeleton(derivedNode.getChild(0), "derived predicate");
		// A derived predicate already declared under :predicates keeps that definition object, so
		// every reference to it shares the condition set below. Only an undeclared one is
		// registered from the derived head.
		PredicateDef pred = predicatesByName.get(skeleton.getName());
		if (pred == null) {
			pred = skeleton;
			predicatesByName.put(pred.getName(), pred);
		}
		// The condition's lookup binds the arguments of the registered definition. When the
		// predicate was declared earlier, those declared variables are the ones in scope, not the
		// ones written in the derived head.
		pred.setCondition(buildGoalDesc(derivedNode.getChild(1), new QuantifiedLookup(pred.getArguments()),
				"derived predicate " + pred.getName()));
	}

	private ActionDef buildActionDef(Tree actionNode) throws InvalidPDDLElementException {
		String actionName = actionNode.getChild(0).getText();
		String context = "action " + actionName;
		// Parameters, agent, precondition and effect all resolve variables through this one
		// lookup; parameters are appended to the list it returned as their section is read.
		ExpressionContext lookup = new QuantifiedLookup(null);
		List<FormalArgument> params = lookup.getParams();
		AgentDef agentDef = null;
		// Defaults for a section that is absent or empty: an empty conjunction of goals, which
		// always holds, and an empty conjunction of effects, which changes nothing.
		IGoalDesc precondition = new ConjunctionGoalDesc(new ArrayList<IGoalDesc>());
		IEffect effect = new ConjunctionEffect(new ArrayList<IEffect>());
		// Child 0 is the name, so sections start at 1. A section given twice keeps the later
		// precondition or effect, while repeated :parameters sections add up.
		for (int i = 1; i < actionNode.getChildCount(); i++) {
			Tree child = actionNode.getChild(i);
			switch (child.getType()) {
				case PddlParser.AGENT: agentDef = buildAgentDef(child.getChild(0), lookup, context); break;
				case PddlParser.PARAMETERS:
					for (int j = 0; j < child.getChildCount(); j++) {
						addArgument(child.getChild(j), params, context);
					}
					break;
				case PddlParser.PRECONDITION:
					if (child.getChildCount() > 0) {
						precondition = buildGoalDesc(child.getChild(0), lookup, "precondition of " + context);
					}
					break;
				case PddlParser.EFFECT:
					if (child.getChildCount() > 0) {
						effect = buildEffect(child.getChild(0), lookup, "effect of " + context);
					}
					break;
				default: throw new InvalidPDDLElementException("Unknown element " + child.getText() + " in " + context);
			}
		}
		// A copy of the parameter list goes into the definition, so it stays fixed whatever later
		// happens to the lookup's list.
		return new ActionDef(actionName, new ArrayList<FormalArgument>(params), agentDef, precondition, effect);
	}

	private IEffect buildEffect(Tree node, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		switch (node.getType()) {
			case PddlParser.AND_EFFECT: {
				List<IEffect> effects = new ArrayList<IEffect>();
				for (int i = 0; i < node.getChildCount(); i++) {
					effects.add(buildEffect(node.getChild(i), lookup, context));
				}
				return new ConjunctionEffect(effects);
			}
			// A bare predicate head is an add; a not holds the head as its single child.
			case PddlParser.PRED_HEAD: return new PredicateEffect(buildPredicateGoalDesc(node, lookup, context), true);
			case PddlParser.NOT_EFFECT: return new PredicateEffect(buildPredicateGoalDesc(node.getChild(0), lookup, context), false);
			case PddlParser.WHEN_EFFECT: return new ConditionalEffect(buildGoalDesc(node.getChild(0), lookup, context),
					buildEffect(node.getChild(1), lookup, context));
			case PddlParser.FORALL_EFFECT: {
				// A nested lookup over the outer parameters lets the body see both the action's
				// variables and the forall's own.
				ExpressionContext qlookup = new QuantifiedLookup(lookup.getParams());
				List<FormalArgument> arguments = new ArrayList<FormalArgument>();
				// Every child except the last declares a variable; the last child is the body.
				for (int i = 0; i < node.getChildCount() - 1; i++) {
					arguments.add(addArgument(node.getChild(i), qlookup.getParams(), "a forall effect of " + context));
				}
				return new ForallEffect(arguments, buildEffect(node.getChild(node.getChildCount() - 1), qlookup, "a forall effect of " + context));
			}
			case PddlParser.ASSIGN_EFFECT: return buildAssignEffect(node, lookup, context);
			default: throw new InvalidPDDLElementException("Unknown effect " + node.getText() + " in " + context);
		}
	}

	/** The target function's type tells a numeric assignment from an object assignment. */
	private IEffect buildAssignEffect(Tree node, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		String operator = node.getChild(0).getText();
		Tree target = node.getChild(1);
		Tree value = node.getChild(2);
		// Child 0 of the target is the function name; an undeclared name throws from findFunction.
		if (findFunction(target.getChild(0).getText(), context).getType().equals(numberType)) {
			// A value that is a function term is built as a function expression, and anything else
			// as a general numeric expression.
			INumericExpr numericValue = (value.getType() == PddlParser.FUNC_TERM) ? buildFunctionExpr(value, lookup, context) : buildNumericExpr(value, lookup, context);
			return new NumericEffect(operator, buildFunctionExpr(target, lookup, context), numericValue);
		}
		// Object fluents admit only assign; increase and the other operators apply to numeric
		// fluents only.
		if (!operator.equals("assign")) {
			throw new InvalidPDDLElementException("Object-fluent " + target.getChild(0).getText() + " can only be assigned (in " + context + ")");
		}
		// The word undefined, in any letter case, becomes an object named undefined instead of
		// being resolved as a term.
		IObjectExpr objectValue = value.getText().equalsIgnoreCase("undefined")
				? new PDDLObject("undefined") : buildObjectExpr(value, lookup, context);
		return new ObjectAssignEffect(buildFuncTerm(target, lookup, context), objectValue);
	}

	/** Action 0: does nothing, and in multi-agent domains any agent may do it. */
	private ActionDef buildNoOp() {
		List<FormalArgument> params = new ArrayList<FormalArgument>();
		AgentDef agentDef = null;
		// The agent and its matching parameter share the name ?_agent; outside multi-agent domains
		// the no-op has no parameters and a null agent.
		if (requirements.contains(":multi-agent")) {
			agentDef = new AgentDef("?_agent", objectType, false, false);
			params.add(new FormalArgument("?_agent", objectType));
		}
		return new ActionDef("no-op", params, agentDef, new ConjunctionGoalDesc(new ArrayList<IGoalDesc>()),
				new ConjunctionEffect(new ArrayList<IEffect>()));
	}
}

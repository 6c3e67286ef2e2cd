/*
 * Turns PDDL source text into an ANTLR syntax tree and then walks its subtrees into planner
 * objects: goal descriptions, numeric and object expressions, agent definitions, and constraint or
 * preference goal descriptions. Subclasses supply predicate and function lookup; the builders
 * share the declared types, constants, objects, requirements, a counter for generated constraint
 * names, and the constraint and preference registries, all filled as parsing goes on. A null
 * objectsByName marks domain mode and a non-null one marks problem mode, which decides where
 * preference names and agent subtypes are registered. Builders recurse through buildGoalDesc and
 * buildConstraintGoalDesc, and an ExpressionContext decides whether each expression comes out
 * grounded (Instance) or parameter-level (Header).
 */
package com.dalvelor.planner.pddl.parser;

import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.antlr.PddlLexer;
import com.dalvelor.planner.pddl.antlr.PddlParser;
import com.dalvelor.planner.pddl.goals.IConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.AlwaysConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.AlwaysWithinConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.AtEndConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.AtMostOnceConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.ConjunctionConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.ForallConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.HoldAfterConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.HoldDuringConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.SometimeAfterConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.SometimeBeforeConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.SometimeConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.WithinConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.gd.ComparisonGoalDesc;
import com.dalvelor.planner.pddl.goals.gd.ConjunctionGoalDesc;
import com.dalvelor.planner.pddl.goals.gd.DisjunctionGoalDesc;
import com.dalvelor.planner.pddl.goals.gd.ExistsGoalDesc;
import com.dalvelor.planner.pddl.goals.gd.ForallGoalDesc;
import com.dalvelor.planner.pddl.goals.gd.NotGoalDesc;
import com.dalvelor.planner.pddl.goals.prefcongd.PreferenceConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.ILiteralOperation;
import com.dalvelor.planner.pddl.literals.functions.BinaryArithmeticExpr;
import com.dalvelor.planner.pddl.literals.functions.FunctionDef;
import com.dalvelor.planner.pddl.literals.functions.FunctionHeader;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.INumericExpr;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionHeader;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.UnaryMinusExpr;
import com.dalvelor.planner.pddl.literals.predicates.EqualityHeader;
import com.dalvelor.planner.pddl.literals.predicates.EqualityInstance;
import com.dalvelor.planner.pddl.literals.predicates.PredicateDef;
import com.dalvelor.planner.pddl.literals.predicates.PredicateHeader;
import com.dalvelor.planner.pddl.literals.predicates.PredicateInstance;
import com.dalvelor.planner.pddl.parser.exception.InvalidPDDLElementException;
import com.dalvelor.planner.pddl.parser.exception.PDDLSyntaxException;
import com.dalvelor.planner.pddl.types.PDDLNumber;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.types.PDDLType;
import com.dalvelor.planner.pddl.variables.AgentDef;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.antlr.runtime.ANTLRFileStream;
import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * Most of the functionality regarding extraction of domain description and representation of Literals 
 * Which is common to the case of parsing both domain and problem description is provided here
 * 
 * ANTLR based implementation
 */
public abstract class ANTLRBuilder {

	/**
	 * Records progress at info level when a parse starts and the collected requirements at fine
	 * level.
	 */
	private static final Logger logger = Logger.getLogger(ANTLRBuilder.class.getName());
	
	/**
	 * The constructor shown sets this to null; parseFileDocument reads its path, so it must be
	 * assigned before that method runs.
	 */
	protected File pddlFile;
	protected String pddlString;

	/**
	 * Root of the tree from the latest parse; each call of either parse method replaces it, and
	 * every later builder step reads subtrees from it.
	 */
	protected CommonTree docRoot;

	// Pddl elements
	protected String name;

	/**
	 * Requirement token texts kept in source order; the preference builders check it with
	 * contains(":preferences") before doing any work.
	 */
	protected List<String> requirements = new ArrayList<String>();
	protected final Set<String> actionNames = new HashSet<String>();
	/**
	 * findType resolves every type name through this map; buildAgentDef adds generated
	 * per-constant subtypes. Preference and constraint builders expect "_prefcon-name" here, and
	 * untyped agent variables expect "object".
	 */
	protected final Map<String, PDDLType> typesByName = new HashMap<String, PDDLType>();
	protected Set<PDDLType> agentTypes;
	protected Domain domain;

	/**
	 * Registry of domain constants; while objectsByName is null, preference names are also added
	 * here as objects of type "_prefcon-name".
	 */
	protected Map<String, PDDLObject> constants = new HashMap<String, PDDLObject>();
	/**
	 * Null means the domain is being parsed; once set, it is the problem's object registry and
	 * takes over from constants for lookups and for new preference names.
	 */
	protected Map<String, PDDLObject> objectsByName;

	/**
	 * Hard constraints keyed by their generated "_cgdN" name; only constraints outside any
	 * preference or forall are put here.
	 */
	protected final Map<String, IConstraintGoalDesc> constraintDefs = new HashMap<String, IConstraintGoalDesc>();
	/**
	 * Shared by the forall and temporal constraint builders, which read it and then increment it,
	 * so successive constraints get "_cgd0", "_cgd1" and so on. The shown code never resets it.
	 */
	protected int constraintCounter;
	// Preference definitions: preference name --> goal descriptions with that name
	protected final Map<String, Set<ILiteralOperation>> preferenceDefs = new HashMap<String, Set<ILiteralOperation>>();

	
	/**
	 * String-based construction: the content is later tokenised by parseStringDocument, since
	 * pddlFile stays null.
	 */
	public ANTLRBuilder(String pddlContent) {
		this.pddlFile = null;
		this.pddlString = pddlContent;
	}

	/**
	 * Parses the PDDL file into the document tree (docRoot).
	 */
	protected void parseFileDocument(String sourceType) throws IOException, PDDLSyntaxException {
		// Runs lexer, token stream and parser over the file's characters; parseStringDocument does
		// the same over an in-memory string, and both leave the result in docRoot.
		logger.info("Parsing " + sourceType + " file: '" + pddlFile + "'...");
		CharStream input = new ANTLRFileStream(pddlFile.getPath());
		PddlLexer lex = new PddlLexer(input);
		CommonTokenStream tokens = new CommonTokenStream(lex);
		PddlParser parser = new PddlParser(tokens);

		try {
			PddlParser.pddlDoc_return t = parser.pddlDoc();
			// docRoot is assigned before the grammar check, so it may already hold a tree when
			// PDDLSyntaxException is thrown for invalid grammar.
			docRoot = (CommonTree) t.getTree();
			if (parser.invalidGrammar()) {
				throw new PDDLSyntaxException();
			}
		}
		catch (RecognitionException e) {
			// ANTLR recognition failures are wrapped so callers only deal with
			// PDDLSyntaxException.
			throw new PDDLSyntaxException(e);
		}
	}
	
	protected void parseStringDocument(String sourceType) throws PDDLSyntaxException {
		logger.info("Parsing " + sourceType + " in String form...");
		CharStream input = new ANTLRStringStream(pddlString);
		PddlLexer lex = new PddlLexer(input);
		CommonTokenStream tokens = new CommonTokenStream(lex);
		PddlParser parser = new PddlParser(tokens);

		try {
			PddlParser.pddlDoc_return t = parser.pddlDoc();
			// Same order as the file variant: store the tree first, then reject it if the parser
			// reported invalid grammar.
			docRoot = (CommonTree) t.getTree();
			if (parser.invalidGrammar()) {
				throw new PDDLSyntaxException();
			}
		}
		catch (RecognitionException e) {
			throw new PDDLSyntaxException(e);
		}
	}

	protected void addRequirements(Tree reqs) {
		// Each child of the requirements node is one requirement; its text, for example
		// ":preferences", is appended as written, and repeats are kept because the target is a
		// list.
		for (int i = 0; i < reqs.getChildCount(); i++) {
			Tree req = reqs.getChild(i);
			requirements.add(req.getText());
		}
		logger.fine("Requirements=" + requirements);
	}

	/**
	 * Never returns null: an undeclared name throws, and the message includes the caller's context
	 * so the user can tell which construct used the missing type.
	 */
	protected PDDLType findType(String typeName, String context) throws InvalidPDDLElementException {
		PDDLType type = typesByName.get(typeName);
		if (type == null)
			throw new InvalidPDDLElementException("Type " + typeName + " (used by " + context
					+ ") is not declared");
		
		return type;
	}

	protected abstract PredicateDef findPredicate(String name, String context) throws InvalidPDDLElementException;
	
	protected abstract FunctionDef findFunction(String name, String context) throws InvalidPDDLElementException;

	/**
	 * A variable node's optional child 0 holds its type name. Without it the argument has no type;
	 * with it the type must be declared. The new argument is appended to params in place and also
	 * returned, so callers can check it against other lists.
	 */
	protected FormalArgument addArgument(Tree tree, List<FormalArgument> params, String context) throws InvalidPDDLElementException {
		String paramName = tree.getText();
		FormalArgument newArg;
		if (tree.getChildCount() == 0) {
			newArg = new FormalArgument(paramName);
			params.add(newArg);
		}
		else {
			String typeName = tree.getChild(0).getText();
			PDDLType paramType = findType(typeName, context);
			newArg = new FormalArgument(paramName, paramType);
			params.add(newArg);
		}
		return newArg;
	}

	/**
	 * Builds PDDL GoalDesc from parser tree, recursively
	 */
	protected IGoalDesc buildGoalDesc(Tree gdNode, ExpressionContext lookup, String context)	throws InvalidPDDLElementException {
		IGoalDesc gd;
		// Dispatches on the node type, and each builder recurses back here for sub-goals; unknown
		// node types throw InvalidPDDLElementException.
		switch (gdNode.getType()) {
			case PddlParser.AND_GD: 	
				gd = buildConjuctionGoalDesc(gdNode, lookup, context); 	
				break;
			case PddlParser.OR_GD: 	
				gd = buildDisjuctionGoalDesc(gdNode, lookup, context); 	
				break;
			case PddlParser.NOT_GD: 	
				gd = buildNegatedGoalDesc(gdNode, lookup, context); 	
				break;
			case PddlParser.IMPLY_GD:
				// Throws UnsupportedOperationException rather than InvalidPDDLElementException, so
				// callers that catch only the latter will not catch an imply goal.
				throw new UnsupportedOperationException("IMPLY goalDescs not supported yet");
			case PddlParser.EXISTS_GD: 
				gd = buildExistsGoalDesc(gdNode, lookup, context); 	
				break;
			case PddlParser.FORALL_GD: 
				gd = buildForallGoalDesc(gdNode, lookup, context); 	
				break;
			case PddlParser.PRED_HEAD:
				gd = buildPredicateGoalDesc(gdNode, lookup, context);
				break;
			case PddlParser.EQUALITY_CON:
				gd = buildEqualityGoalDesc(gdNode, lookup, context);
				break;
			case PddlParser.PREFERENCE:
				// Preferences need the ":preferences" requirement; the message depends on mode,
				// naming action preconditions while the domain is parsed (objectsByName null) and
				// the :goal while the problem is parsed.
				if(!(this.requirements.contains(":preferences"))){
					if(objectsByName ==null){
						throw new InvalidPDDLElementException("To use preferences in the preconditions of actions (in the PDDL domain description), the :preferences flag needs to be listed among :requirements at the top of the PDDL domain description.");
					} else {
						throw new InvalidPDDLElementException("To use preferences in the :goal (in the PDDL problem description), the :preferences flag needs to be listed among :requirements at the top of the PDDL domain description.");
					}
				}
				gd = buildPreferenceGoalDesc(gdNode, lookup, context);
				
				//add the preferenceGD to preferenceDefs, so that the custom metric can be later evaluated properly:
				String prefName = ((PreferenceGoalDesc) gd).getName();
				if(preferenceDefs.containsKey(prefName)) {
					preferenceDefs.get(prefName).add(gd);
				} else {
					preferenceDefs.put(prefName, new HashSet<ILiteralOperation>(Arrays.asList(gd)));
				}
				
				break;
		case PddlParser.COMPARISON_GD:
			gd = buildComparisonGoalDesc(gdNode, lookup, context);
			break;
		default: 	
				throw new InvalidPDDLElementException("Unknown GoalDesc node: " + gdNode.getText()); 
		}
		
		return gd;
	}

	/**
	 * Child 0 is the predicate name and children 1..n its arguments. When findPredicate gives
	 * null, an ad hoc definition is made from the actual arguments; the goal is then built against
	 * the definition's formal arguments.
	 */
	protected IGoalDesc buildPredicateGoalDesc(Tree gdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		String name = gdNode.getChild(0).getText();
		PredicateDef predicate = findPredicate(name, context);
		if (predicate == null) {
			// Predicate not declared: build an ad hoc definition from the actual arguments
			// (variables, constants or object-fluents).
			List<FormalArgument> args;
			// One slot per argument child, since child 0 is the name.
			if ((gdNode.getChildCount() - 1) > 0)
					args = new ArrayList<FormalArgument>((gdNode.getChildCount() - 1));
			else 
				args = new ArrayList<FormalArgument>();
			for (int i = 0; i < gdNode.getChildCount() - 1; i++) {
				Tree varNode = gdNode.getChild(i + 1);
				if (varNode.getType() == PddlParser.VARIABLE) {		
					FormalArgument param= lookup.lookupParameter(varNode.getText(), context);
					args.add(param);
				}
				else if(varNode.getType() == PddlParser.NAME){
					PDDLObject obj = lookup.lookupObject(varNode.getText(), context);
					// A constant becomes a synthetic typed argument. For example constant truck1
					// of type vehicle at index 0 gives "?_truck1-0" of type vehicle; lookupObject
					// throws if the name is not declared.
					args.add(new FormalArgument("?_"+obj.getName()+"-"+i, obj.getType()));
				}
				else if(varNode.getType() == PddlParser.FUNC_TERM){
					// Object-fluent: a new variable typed by the function's type
					PDDLType funcType = findFunction(varNode.getChild(0).getText(), context).getType();
					// The variable takes the function's return type. For example (at (loc-of ?t))
					// at index 0 gives "?_objflu-loc-of-0".
					args.add(new FormalArgument("?_objflu-"+varNode.getChild(0).getText()+"-"+i , funcType)); 
				}
				else
					throw new InvalidPDDLElementException("Parameter no. "+i+", "+varNode.getText() + ", of action-predicate "
							+ name + " should be either a variable, a constant or an object-expression (in " + context + ")");
			}
			predicate = new PredicateDef(name,args);
		}
		IGoalDesc desc;
		List<FormalArgument> formalArgs = predicate.getArguments();
		// Arity check against the definition; an ad hoc definition built above always passes
		// because it was made from these same children.
		if (gdNode.getChildCount() - 1 != formalArgs.size()) {
			throw new InvalidPDDLElementException("Wrong number of arguments used for predicate " + name
					+ " by " + context);
		}
		// A grounded PredicateInstance is made only when the context expects objects and the
		// predicate has no condition; a predicate with a condition stays a parameter-level
		// PredicateHeader even in a grounded context.
		if (lookup.expectObjects() && predicate.getCondition() == null) {
			List<IObjectExpr> actualArgs = this.buildObjectList(gdNode, name, lookup, context, formalArgs);
			desc = new PredicateInstance(predicate, actualArgs);
		}
		else {
			List<FormalArgument> actualArgs = this.buildParamList(gdNode, name, lookup, context, formalArgs);
			desc = new PredicateHeader(predicate, actualArgs);
		}
		return desc;
	}

	protected IGoalDesc buildEqualityGoalDesc(Tree gdNode,
			ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		// (= term1 term2)
		
		String name = "eq";
		// Every child of an equality node is a term, with no name child, so indexing starts at 0
		// here. This is why the Eq list builders read child i rather than child i + 1.
		List<FormalArgument> args = new ArrayList<FormalArgument>(gdNode.getChildCount());
		for(int j = 0; j < gdNode.getChildCount(); j++) {
			Tree arg = gdNode.getChild(j);

			String paramName = arg.getText();
			FormalArgument formalArg;
			
			// An object-valued function term becomes an argument named "_objfluent", typed by the
			// function's return type and carrying the built term; findFunction throws if the
			// function is undeclared.
			if(arg.getType() == PddlParser.FUNC_TERM){
				String funcName = arg.getChild(0).getText();
				PDDLType funcType = findFunction(funcName, "built-in predicate " + name + "in " + context).getType();
				formalArg = new FormalArgument("_objfluent", funcType, false, true, 
					this.buildFuncTerm(arg, lookup, context));
				args.add(formalArg);
				continue;
			}
			
			// A variable or name with no type child gets an untyped argument; otherwise child 0
			// supplies a type that must be declared.
			if (arg.getChildCount() == 0) {
				formalArg = new FormalArgument(paramName);
				args.add(formalArg);
			}
			else {
				String typeName = arg.getChild(0).getText();
				PDDLType paramType = this.findType(typeName, "built-in predicate " + name + "in " + context);
				formalArg = new FormalArgument(paramName, paramType);
				args.add(formalArg);
			}
		}
		
        // A new "eq" definition is made for each equality, with arity equal to its term count, so
        // two-term and longer equalities are both accepted here.
        PredicateDef eqPredicate = new PredicateDef(name, args);
        IGoalDesc desc;

        // Unlike buildPredicateGoalDesc, there is no condition check: the grounded form depends
        // only on expectObjects.
        if(lookup.expectObjects()){
        	List<IObjectExpr> actualArgs = buildEqObjectList(gdNode, name, lookup, context, args);
        	desc= new EqualityInstance(eqPredicate, actualArgs );
		} else {
	        List<FormalArgument> actualArgs = buildEqParamList(gdNode, name, lookup, context, args);
	        desc= new EqualityHeader(eqPredicate, actualArgs);
		}
        
        return desc;
}
	
	
	protected IObjectExpr buildFuncTerm(Tree argNode,
			ExpressionContext lookup, String context)
				throws InvalidPDDLElementException {
	
			// Child 0 names an object-valued function and the remaining children are its
			// arguments; the count must equal the declared arity. For example (loc-of ?t) against
			// a one-argument definition passes, and (loc-of) throws.
			String name = argNode.getChild(0).getText();
			FunctionDef function = this.findFunction(name, context);
			
			List<FormalArgument> formalArgs = function.getArguments();
			if ((argNode.getChildCount() - 1) != formalArgs.size()) {
				throw new InvalidPDDLElementException("Wrong number of arguments (" + (argNode.getChildCount() - 1) + 
						" instead of " + formalArgs.size() +
						") used for object-function '" + name + "' in " + context);
			}
			IObjectExpr expr;
			// Grounded contexts give an ObjectFunctionInstance over objects; other contexts give
			// an ObjectFunctionHeader over parameters. The list builders call back into this
			// method for nested terms, so nesting of any depth is handled recursively.
			if(lookup.expectObjects()) {
				List<IObjectExpr> actualArgs = this.buildObjectList(argNode, name, lookup, context, formalArgs);
				expr = new ObjectFunctionInstance(function, actualArgs);
			}
			else {
				List<FormalArgument> actualArgs = this.buildParamList(argNode, name, lookup, context, formalArgs);
				expr = new ObjectFunctionHeader(function, actualArgs);
			}
			return expr;
			
	}

	protected INumericExpr buildFunctionExpr(Tree gdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		// Same shape as buildFuncTerm but for numeric functions: child 0 is the name, the other
		// children are arguments, and the result is a FunctionInstance or a FunctionHeader.
		String name = gdNode.getChild(0).getText();
		FunctionDef function = this.findFunction(name, context);
		
		List<FormalArgument> formalArgs = function.getArguments();
		if ((gdNode.getChildCount() - 1) != formalArgs.size()) {
			throw new InvalidPDDLElementException("Wrong number of arguments (" + (gdNode.getChildCount() - 1) + 
					" instead of " + formalArgs.size() +
					") used for numeric function " + name + " by " + context);
		}
		INumericExpr expr;
		if(lookup.expectObjects()) {
			List<IObjectExpr> actualArgs = this.buildObjectList(gdNode, name, lookup, context, formalArgs);
			expr = new FunctionInstance(function, actualArgs);
		}
		else {
			List<FormalArgument> actualArgs = this.buildParamList(gdNode, name, lookup, context, formalArgs);
			expr = new FunctionHeader(function, actualArgs);
		}
		return expr;
	}

	
	private List<IObjectExpr> buildObjectList(Tree methodNode, String methodName,
			ExpressionContext lookup, String context, List<FormalArgument> formalArgs)
			throws InvalidPDDLElementException {

		// Reads child i + 1 for formal i, because child 0 is the callee's name; callers have
		// already matched the arity, so exactly formalArgs.size() children are read.
		List<IObjectExpr> actualArgs = new ArrayList<IObjectExpr>(formalArgs.size());
		for (int i = 0; i < formalArgs.size(); i++) {
			Tree varNode = methodNode.getChild(i + 1);
			// In a grounded list only names and function terms are allowed; a variable here
			// throws, because it cannot be bound to an object.
			if (varNode.getType() != PddlParser.NAME && varNode.getType() != PddlParser.FUNC_TERM) 
				throw new InvalidPDDLElementException("Parameter '" + varNode.getText() 
						+ "' of function/predicate '" + methodName + "' should be grounded (in " + context + ")");
			
			FormalArgument formalArg = formalArgs.get(i);
			
			if(varNode.getType() == PddlParser.FUNC_TERM){
				FunctionDef func = this.findFunction(varNode.getChild(0).getText(), context);
				PDDLType funcType = func.getType();
				// The formal's type must equal the function's return type or be an ancestor of it.
				// For example a formal of type object accepts a function returning vehicle when
				// vehicle descends from object.
				if(!(formalArg.getType().equalsOrIsAncestorOf(funcType)))
					throw new InvalidPDDLElementException("Object-fluent '" + varNode.getText() + 
							"' is not of a valid type for argument '" + 
							formalArg.getName() + "' of function/predicate '" + methodName + 
							"' used in " + context);
				
				List<IObjectExpr> args;
				if (varNode.getChildCount() > 1)
						args = new ArrayList<IObjectExpr>((varNode.getChildCount() - 2));
				else 
					args = new ArrayList<IObjectExpr>();
				// Nested arguments start at child 1. Nested function terms are built recursively;
				// any other child is looked up by its text, so an undeclared name throws.
				for(int j = 1; j < varNode.getChildCount(); j++){
					// Nested function terms go through buildFuncTerm, which checks their arity and
					// builds them in the current context.
					if(varNode.getChild(j).getType() == PddlParser.FUNC_TERM){
						args.add(this.buildFuncTerm(varNode.getChild(j), lookup, context));
					} else
						args.add(lookup.lookupObject((varNode.getChild(j)).getText(), context));
				}
				// The outer term is assembled directly from func and the collected arguments
				// rather than through buildFuncTerm.
				actualArgs.add(new ObjectFunctionInstance(func, args));

			} else {											
				// lookupObject resolves the name, and typeMatches then checks the object against
				// the formal's type before it is accepted.
				PDDLObject obj = lookup.lookupObject(varNode.getText(), context);

				if (!formalArg.typeMatches(obj)) 
					throw new InvalidPDDLElementException("Object '" + varNode.getText() + 
							"' is not of a valid type for argument '" + 
							formalArg.getName() + "' of function/predicate '" + methodName + 
							"' used in " + context);
				actualArgs.add(obj);
			}
		}
		return actualArgs;
	}

	
	/**
	 * The parameter-level counterpart of buildObjectList: variables must be declared in the
	 * lookup's params, constants are wrapped as arguments, and object fluents become "_objfluent"
	 * arguments carrying their term. Any other node type throws.
	 */
	private List<FormalArgument> buildParamList(Tree methodNode, String methodName,
			ExpressionContext lookup, String context, List<FormalArgument> formalArgs)
			throws InvalidPDDLElementException {
		List<FormalArgument> actualArgs = new ArrayList<FormalArgument>(formalArgs.size());
		for (int i = 0; i < formalArgs.size(); i++) {
			Tree varNode = methodNode.getChild(i + 1);									// Parameter
			if (varNode.getType() == PddlParser.VARIABLE) {							// Variable (defined in :PARAMETERS)
				FormalArgument param 
				= lookup.lookupParameter(varNode.getText(), context);
			
				FormalArgument formalArg = formalArgs.get(i);
				// A variable is accepted only if its declared type fits the formal; the argument
				// object from the lookup is added itself, not a copy.
				if (!formalArg.typeMatches(param)) 
					throw new InvalidPDDLElementException("Variable '" + varNode.getText() + 
							"' is not of a valid type for argument '" + 
							formalArg.getName() + "' of function/predicate '" + methodName + 
							"' used in " + context);
				actualArgs.add(param);
			}
			else if (varNode.getType() == PddlParser.NAME) {					// Constant or object
				PDDLObject obj = lookup.lookupObject(varNode.getText(), context);
				FormalArgument formalArg = formalArgs.get(i);
				if (!formalArg.typeMatches(obj)) 
					throw new InvalidPDDLElementException("Objects (constant?) '" + varNode.getText() + 
							"' is not of a valid type for argument '" + 
							formalArg.getName() + "' of function/predicate '" + methodName + 
							"' used in " + context);
				// A constant is re-expressed as a FormalArgument with the object's name, its type
				// and a true third flag, so that every entry in the header's list has the same
				// kind.
				actualArgs.add(new FormalArgument(obj.getName(), obj.getType(), true));
			}
			else if(varNode.getType() == PddlParser.FUNC_TERM){
				
				PDDLType funcType = findFunction(varNode.getChild(0).getText(), context).getType();
				FormalArgument formalArg = formalArgs.get(i);
				
				if(!(formalArg.getType().equalsOrIsAncestorOf(funcType)))
					throw new InvalidPDDLElementException("Object-fluent '" + varNode.getText() + 
							"' is not of a valid type for argument '" + 
							formalArg.getName() + "' of function/predicate '" + methodName + 
							"' used in " + context);
				// buildFuncTerm finds the function again and checks the nested term's arity before
				// the term is attached.
				actualArgs.add(new FormalArgument("_objfluent", funcType, false, true, 
						this.buildFuncTerm(varNode, lookup, context)));
			}
			else
				throw new InvalidPDDLElementException("Parameter " + varNode.getText() + " of function/predicate "
						+ methodName + " should be either a variable or a constant (in " + context + ")");
		}
		return actualArgs;
	}
	
	private List<IObjectExpr> buildEqObjectList(Tree methodNode, String methodName,
			ExpressionContext lookup, String context, List<FormalArgument> formalArgs)
			throws InvalidPDDLElementException {

		// Same as buildObjectList, but for equality nodes, where term i is child i because there
		// is no name child.
		List<IObjectExpr> actualArgs = new ArrayList<IObjectExpr>(formalArgs.size());
		for (int i = 0; i < formalArgs.size(); i++) {
			Tree varNode = methodNode.getChild(i);
			if (varNode.getType() != PddlParser.NAME && varNode.getType() != PddlParser.FUNC_TERM) 
				throw new InvalidPDDLElementException("Parameter '" + varNode.getText() 
						+ "' of function/predicate '" + methodName + "' should be grounded (in " + context + ")");
			
			FormalArgument formalArg = formalArgs.get(i);
			
			if(varNode.getType() == PddlParser.FUNC_TERM){
				FunctionDef func = this.findFunction(varNode.getChild(0).getText(), context);
				PDDLType funcType = func.getType();
				
				if(!(formalArg.getType().equalsOrIsAncestorOf(funcType)))
					throw new InvalidPDDLElementException("Object-fluent '" + varNode.getText() + 
							"' is not of a valid type for argument '" + 
							formalArg.getName() + "' of function/predicate '" + methodName + 
							"' used in " + context);
				List<IObjectExpr> args;
				if (varNode.getChildCount() > 1)
						args = new ArrayList<IObjectExpr>((varNode.getChildCount() - 2));
				else 
					args = new ArrayList<IObjectExpr>();
				for(int j = 1; j < varNode.getChildCount(); j++){
					if(varNode.getChild(j).getType() == PddlParser.FUNC_TERM){
						args.add(this.buildFuncTerm(varNode.getChild(j), lookup, context));
					} else
						args.add(lookup.lookupObject((varNode.getChild(j)).getText(), context));
				}
				actualArgs.add(new ObjectFunctionInstance(func, args));

			} else {											
				PDDLObject obj = lookup.lookupObject(varNode.getText(), context);

				if (!formalArg.typeMatches(obj)) 
					throw new InvalidPDDLElementException("Object '" + varNode.getText() + 
							"' is not of a valid type for argument '" + 
							formalArg.getName() + "' of function/predicate '" + methodName + 
							"' used in " + context);
				actualArgs.add(obj);
			}
		}
		return actualArgs;
	}

	
	private List<FormalArgument> buildEqParamList(Tree methodNode, String methodName,
			ExpressionContext lookup, String context, List<FormalArgument> formalArgs)
			throws InvalidPDDLElementException {
		// Same as buildParamList, but reads child i because equality nodes have no name child.
		List<FormalArgument> actualArgs = new ArrayList<FormalArgument>(formalArgs.size());
		for (int i = 0; i < formalArgs.size(); i++) {
			Tree varNode = methodNode.getChild(i);									// Parameter
			if (varNode.getType() == PddlParser.VARIABLE) {							// Variable (defined in :PARAMETERS)
				FormalArgument param 
				= lookup.lookupParameter(varNode.getText(), context);
			
				FormalArgument formalArg = formalArgs.get(i);
				if (!formalArg.typeMatches(param)) 
					throw new InvalidPDDLElementException("Variable "
							+ varNode.getText()
							+ " is not of a valid type for argument "
							+ formalArg.getName()
							+ " of function/predicate " + methodName
							+ " used in " + context);
				actualArgs.add(param);
			}
			else if (varNode.getType() == PddlParser.NAME) {					// Constant or object
				PDDLObject obj = lookup.lookupObject(varNode.getText(), context);
				FormalArgument formalArg = formalArgs.get(i);
				if (!formalArg.typeMatches(obj)) 
					throw new InvalidPDDLElementException("Objects (constant?) "
							+ varNode.getText()
							+ " is not of a valid type for argument "
							+ formalArg.getName()
							+ " of function/predicate " + methodName
							+ " used in " + context);
				actualArgs.add(new FormalArgument(obj.getName(), obj.getType(), true));
			}
			else if(varNode.getType() == PddlParser.FUNC_TERM){
				PDDLType funcType = findFunction(varNode.getChild(0).getText(), context).getType();
				FormalArgument formalArg = formalArgs.get(i);
				if(!(formalArg.getType().equalsOrIsAncestorOf(funcType)))
					throw new InvalidPDDLElementException("Object-fluent '" + varNode.getText() + 
							"' is not of a valid type for argument '" + 
							formalArg.getName() + "' of function/predicate '" + methodName + 
							"' used in " + context);
				actualArgs.add(new FormalArgument("_objfluent", funcType, false, true, 
						this.buildFuncTerm(varNode, lookup, context)));
			}
			else
				throw new InvalidPDDLElementException("Parameter "+ varNode.getText() + " of function/predicate "
						+ methodName + " should be either a variable or a constant (in " + context + ")");
		}
		return actualArgs;
	}

	private IGoalDesc buildComparisonGoalDesc(Tree node,
			ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		// Child 0 is the operator text and children 1 and 2 the operands, built left to right
		// through buildNumericExpr. For example (> (fuel ?t) 10) gives operator ">" with a
		// function expression and the number 10.
		String operator = node.getChild(0).getText();

		INumericExpr firstOperand = this.buildNumericExpr(node.getChild(1), lookup, context);
		INumericExpr secondOperand = this.buildNumericExpr(node.getChild(2), lookup, context);

		return new ComparisonGoalDesc(operator, firstOperand, secondOperand);
	}

	private IGoalDesc buildConjuctionGoalDesc(Tree gdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		// Each child is built recursively with the same lookup and context, in source order; a
		// node with no children gives an empty conjunction.
		List<IGoalDesc> subGoals = new ArrayList<IGoalDesc>(gdNode.getChildCount());
		for (int i = 0; i < gdNode.getChildCount(); i++) {
			Tree subNode = gdNode.getChild(i);
			subGoals.add(buildGoalDesc(subNode, lookup, context));
		}
		return new ConjunctionGoalDesc(subGoals);
	}

	private IGoalDesc buildDisjuctionGoalDesc(Tree gdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		// Built like the conjunction: every child is a sub-goal, in order.
		List<IGoalDesc> subGoals = new ArrayList<IGoalDesc>(gdNode.getChildCount());
		for (int i = 0; i < gdNode.getChildCount(); i++) {
			Tree subNode = gdNode.getChild(i);
			subGoals.add(buildGoalDesc(subNode, lookup, context));
		}
		return new DisjunctionGoalDesc(subGoals);
	}

	private IGoalDesc buildNegatedGoalDesc(Tree gdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		// Only child 0 is read as the negated goal.
		IGoalDesc subGoal = buildGoalDesc(gdNode.getChild(0), lookup, context);
		return new NotGoalDesc(subGoal);
	}

	private IGoalDesc buildExistsGoalDesc(Tree gdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		// VARIABLE children declare the quantified variables and any other child is the body. The
		// body is built with a QuantifiedLookup that starts from copies of the enclosing
		// parameters, and addArgument appends each new variable to that list, so the body can
		// refer to outer and quantified variables alike. existsGoal holds the last non-variable
		// child built and stays null if there is none.
		IGoalDesc existsGoal = null;
		List<FormalArgument> params = lookup.getParams();
		List<FormalArgument> arguments = new ArrayList<FormalArgument>();
		ExpressionContext qlookup = new QuantifiedLookup(params);
		for (int i = 0; i < gdNode.getChildCount(); i++) {
			Tree child = gdNode.getChild(i);
			switch (child.getType()) {
				case PddlParser.VARIABLE:
					FormalArgument newArg = addArgument(child, qlookup.getParams(), "an exists goal of " + context);
					if(params !=null) {
					// Rejects a variable that equals an enclosing parameter or one already
					// declared by this exists, as judged by FormalArgument.equals; the first case
					// gives the disjointness message. When the enclosing params are null, no check
					// runs.
					if(!((!params.contains(newArg))&&(!arguments.contains(newArg)))){
							 if((params.contains(newArg))) throw new InvalidPDDLElementException("Error in exists in " + context + 
									"! Argument " + newArg + 	" of exists" + 
									" appears also among the arguments of " + context + "..." + 
									" The argument of each quantified statement should be disjoint from the arguments of expressions, that include these statements (e.g. from the parameters of the action or quantified statement including this statement (in case of nested quantified statements)).");
							 else throw new InvalidPDDLElementException("Error in exists in " + context + 
										"! Argument " + newArg + 	" appears more than once in the arguments of exists in " 
										+ context + "...");
									
					}
					arguments.add(newArg);
					}
					else
						arguments.add(newArg);
						// This break belongs to the VARIABLE case despite its indentation, so
						// variable children never reach the body branch.
						break;
				default:
					existsGoal = buildGoalDesc(child, qlookup, "an exists-goal of " + context);
					break;
			}
		}
		return new ExistsGoalDesc(arguments, existsGoal);
	}

	private IGoalDesc buildForallGoalDesc(Tree gdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		// Mirrors buildExistsGoalDesc: the same variable checks, the same copied-parameter lookup
		// and the same last-body-wins rule, but the result is a ForallGoalDesc.
		IGoalDesc forallGoal = null;
		List<FormalArgument> params = lookup.getParams();
		List<FormalArgument> arguments = new ArrayList<FormalArgument>();
		ExpressionContext qlookup = new QuantifiedLookup(params);
		for (int i = 0; i < gdNode.getChildCount(); i++) {
			Tree child = gdNode.getChild(i);
			switch (child.getType()) {
			case PddlParser.VARIABLE:
				FormalArgument newArg = addArgument(child, qlookup.getParams(), "a forall goal description in " + context);
				if(params !=null) {
				if(!((!params.contains(newArg))&&(!arguments.contains(newArg)))){
						 if((params.contains(newArg))) throw new InvalidPDDLElementException("Error in forall in " + context + 
								"! Argument " + newArg + 	" of forall" + 
								" appears also among the arguments of " + context + "..." + 
								" The argument of each quantified statement should be disjoint from the arguments of expressions, that include these statements (e.g. from the parameters of the action or quantified statement including this statement (in case of nested quantified statements)).");
						 else throw new InvalidPDDLElementException("Error in forall in " + context + 
									"! Argument " + newArg + 	" appears more than once in the arguments of forall in " 
									+ context + "...");
								
				}
				arguments.add(newArg);
				}
				else
					arguments.add(newArg);
					break;
				default:
					forallGoal = buildGoalDesc(child, qlookup, "a forall goal description in " + context);
					break;
			}
		}
		return new ForallGoalDesc(arguments, forallGoal);
	}

	private PreferenceGoalDesc buildPreferenceGoalDesc(Tree gdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		/*   Grammar Rule:
			 	* preference ::=  (preference name? gd)
			 	*/
		boolean isGoalPref = context.contains("problem goal");
		IGoalDesc GD; String name;
		// Named preference
		if(gdNode.getChildCount() == 2) {
			GD = this.buildGoalDesc(gdNode.getChild(1), lookup, context);
			name = gdNode.getChild(0).getText();
		} else {
		// Unnamed preferences are called "_anonymous"
			GD = this.buildGoalDesc(gdNode.getChild(0), lookup, context);
			name = "_anonymous";
		}
		// Register an object named after the preference (a constant in the domain, an object in the problem)
		PDDLObject prefGDObj = new PDDLObject(name, this.findType("_prefcon-name", 
				"ANTLRBuilder.buildPreferenceGoalDesc(Tree, ExpressionContext, String) method"));
		if(this.objectsByName == null) {
			if(!constants.containsKey(name)) {
				constants.put(name, prefGDObj);
			}
		} else {
			if(!objectsByName.containsKey(name)) {
				objectsByName.put(name, prefGDObj);
			}
		}
		
		//There has to be a function is-violated with a single arguments of type _prefcon-name   in :functions	
		FunctionDef isViolatedFunctionDef = this.findFunction("is-violated", 
				"ANTLRBuilder.buildPreferenceGoalDesc(Tree, ExpressionContext, String) method");
		
		// The violation function is applied to the preference-name object. For example (preference
		// p1 (at t1 depot)) carries is-violated(p1).
		return new PreferenceGoalDesc(name, GD , isGoalPref, 
				new FunctionInstance(isViolatedFunctionDef, Arrays.asList((IObjectExpr) prefGDObj)));
	}
	
	/**
	 * Builds PDDL INumericExpr from parser tree, recursively down
	 */
	protected INumericExpr buildNumericExpr(Tree exprNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		INumericExpr expr;
		// NUMBER text becomes an exact BigDecimal, for example "2.5" gives 2.5, and malformed text
		// throws NumberFormatException; FUNC_HEAD, BINARY_OP and UNARY_MINUS recurse through the
		// builders below.
		switch (exprNode.getType()) {
		case PddlParser.NUMBER: 	expr = new PDDLNumber(new BigDecimal(exprNode.getText())); 	break;
		case PddlParser.FUNC_HEAD: 	expr = this.buildFunctionExpr(exprNode, lookup, context); 	break;
		case PddlParser.BINARY_OP: expr = this.buildBinaryOpExpr(exprNode, lookup, context); 	break;
		case PddlParser.UNARY_MINUS:	expr = this.buildUnaryMinusExpr(exprNode, lookup, context); break;
		default: throw new InvalidPDDLElementException("Unknown fExp type '" + exprNode.getText() + "' in " + context);
		}
		return expr;
	}
	
	protected IObjectExpr buildObjectExpr(Tree exprNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		IObjectExpr expr;
		switch (exprNode.getType()) {
		// Names resolve through the lookup; a VARIABLE becomes a new PDDLObject named by the
		// variable text, without consulting the lookup's parameters.
		case PddlParser.NAME:		expr = lookup.lookupObject(exprNode.getText(), context); 		break;
		case PddlParser.FUNC_TERM: 	expr = this.buildFuncTerm(exprNode, lookup, context); 	break;
		case PddlParser.VARIABLE:		expr = new PDDLObject(exprNode.getText()); break;
		
		default: 
			throw new InvalidPDDLElementException("Unknown fTerm type '" + exprNode.getText() + "' in " + context);
		}
		return expr;
	}

	private INumericExpr buildBinaryOpExpr(Tree exprNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		// Child 0 is the operator and children 1 and 2 the operands, built left then right, so
		// nested expressions such as (+ (* 2 x) 1) recurse to any depth.
		String operator = exprNode.getChild(0).getText();

		INumericExpr firstOperand = this.buildNumericExpr(exprNode.getChild(1), lookup, context);
		INumericExpr secondOperand = this.buildNumericExpr(exprNode.getChild(2), lookup, context);
		
		return new BinaryArithmeticExpr(operator, firstOperand, secondOperand);
	}
	
	private INumericExpr buildUnaryMinusExpr(Tree exprNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		// Only child 0 is read as the negated operand.
		return new UnaryMinusExpr(this.buildNumericExpr(exprNode.getChild(0), lookup, context));
	}

	
	protected AgentDef buildAgentDef(Tree agentDefNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
		// An agent is given as a variable, a constant or object, or a type name; each form adds a
		// parameter to the lookup's params so later expressions can refer to the agent.
		int nodeType = agentDefNode.getType();
		String name = agentDefNode.getText();
		AgentDef agentDef;

		switch (nodeType) {
			case PddlParser.VARIABLE: 
				// A typeless agent variable defaults to type "object"; addArgument then registers
				// the same variable, with its own type resolution, in the lookup's params.
				if (agentDefNode.getChildCount() == 0) {
					agentDef = new AgentDef(name, findType("object", context), false, false);
				}
				else {	
					agentDef = new AgentDef(name, findType(agentDefNode.getChild(0).getText(), context), false, false);
				}
				addArgument(agentDefNode, lookup.getParams(), "agent-definition");
				break;
			case PddlParser.NAME:
				String lookupName = name;
				PDDLObject obj;
				// Constants are searched while the domain is parsed and objects while the problem
				// is parsed, directly rather than through the lookup.
				if (objectsByName == null) {
					obj = constants.get(lookupName);
				}
				else {	
					obj = objectsByName.get(lookupName);
				}				
				if (obj != null) {
					// Parameter is a constant - create a unique type (if type is not already specific from before)
					PDDLType constType = obj.getType();
					// A type name starting with "_" is taken as already specific to this constant,
					// so it is reused and a parameter "?" + type name is added.
					if( constType.getName().startsWith("_") ) {
						// It is already specific - so just use it again
						lookup.getParams().add(new FormalArgument("?"+constType.getName(), constType));
						agentDef = new AgentDef(lookupName, constType, true, false);
					}
					else {
						// Must be general - create a new specific type for the constant
						String subTypeName = "_"+obj.getName()+"-"+obj.getType().getName();
						PDDLType subType = new PDDLType(subTypeName, obj.getType());
						typesByName.put(subTypeName, subType);
						if (objectsByName != null) {
							domain.getTypes().add(subType);
							domain.getTypesByName().put(subTypeName, subType);
						}
						obj.setType(subType);
						
						lookup.getParams().add(new FormalArgument("?"+subTypeName, subType));
						agentDef = new AgentDef(lookupName, subType, true, false);
					}
				}
				else {
					// Agent definition does not refer to a constant, but to a general type
					PDDLType type = findType(lookupName, context);
					lookup.getParams().add(new FormalArgument("?_" + type.getName(), type));
					agentDef = new AgentDef("?_" + type.getName(), type, false, true);
				}
				break;
			default: 	
				throw new InvalidPDDLElementException("Unknown agent-definition, " + agentDefNode.toStringTree() + ", in " + context); 
		}
		return agentDef;
	}
	
	protected void addConstraintsAndPreferences(Tree constraints, ExpressionContext lookup) throws InvalidPDDLElementException {
		 String context;
		 // The context text names the mode and contains neither "preference" nor "forall", so a
		 // top-level temporal constraint built from it is registered in constraintDefs.
		 if(this.objectsByName == null){
			 context = "constraints in the domain description";
		 } else{
			 context = "constraints in the problem description";
		 }
		 // registers the result in constraintDefs or preferenceDefs
		 this.buildConstraintGoalDesc(constraints.getChild(0), lookup, context);
		}

	// Builds a constraint goal description or a preference (used by the metric)
		protected IConstraintGoalDesc buildConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) 
			throws InvalidPDDLElementException {
		
		IConstraintGoalDesc cgd;
		// Nesting is carried in the context string: the forall and preference builders add
		// "forall" or "preference" to the context they pass down, and softness and registration
		// below are decided by searching for those words.
		switch (cgdNode.getType()) {
			case PddlParser.AND_CON_GD: 	
				cgd = buildConjuctionConstraintGoalDesc(cgdNode, lookup, context); 	
				// A conjunction returns at once, unnamed and unregistered; each child passes
				// through this method on its own and is registered there.
				return cgd;
			case PddlParser.FORALL_CON_GD: 
				cgd = buildForallConstraintGoalDesc(cgdNode, lookup, context); 	
				break;
			case PddlParser.PREFERENCE_CON_GD: 
				if(!(this.requirements.contains(":preferences"))){
					throw new InvalidPDDLElementException("To define preferences in the :constraints part of the PDDL problem description, the :preferences flag needs to be listed among :requirements at the top of the PDDL domain description.");
				}
				cgd = buildPreferenceConstraintGoalDesc(cgdNode, lookup, context);
				// A preference constraint is always soft, whatever its context.
				cgd.setSoft(true);
				
				//add the preferenceGD to preferenceDefs, so that the custom metric can be later evaluated properly:
				if(!context.contains("forall")) {
					String prefName = cgd.getName();
					if(preferenceDefs.containsKey(prefName)) {
						preferenceDefs.get(prefName).add(cgd);
					} else {
						preferenceDefs.put(prefName, new HashSet<ILiteralOperation>(Arrays.asList(cgd)));
					}
				}
				return cgd;
			case PddlParser.AT_END_CON_GD: 
				cgd = buildAtEndConstraintGoalDesc(cgdNode, lookup, context); 	
				break;
			case PddlParser.ALWAYS_CON_GD: 
				cgd = buildAlwaysConstraintGoalDesc(cgdNode, lookup, context); 	
				break;
			case PddlParser.SOMETIME_CON_GD: 
				cgd = buildSometimeConstraintGoalDesc(cgdNode, lookup, context); 	
				break;
			case PddlParser.WITHIN_CON_GD: 
				cgd = buildWithinConstraintGoalDesc(cgdNode, lookup, context); 	
				break;
			case PddlParser.AT_MOST_ONCE_CON_GD: 
				cgd = buildAtMostOnceConstraintGoalDesc(cgdNode, lookup, context); 	
				break;
			case PddlParser.SOMETIME_AFTER_CON_GD: 
				cgd = buildSometimeAfterConstraintGoalDesc(cgdNode, lookup, context); 	
				break;
			case PddlParser.SOMETIME_BEFORE_CON_GD: 
				cgd = buildSometimeBeforeConstraintGoalDesc(cgdNode, lookup, context); 	
				break;
			case PddlParser.ALWAYS_WITHIN_CON_GD: 
				cgd = buildAlwaysWithinConstraintGoalDesc(cgdNode, lookup, context); 	
				break;
			case PddlParser.HOLD_DURING_CON_GD: 
				cgd = buildHoldDuringConstraintGoalDesc(cgdNode, lookup, context); 	
				break;
			case PddlParser.HOLD_AFTER_CON_GD: 
				cgd = buildHoldAfterConstraintGoalDesc(cgdNode, lookup, context); 	
				break;
			default: 
				throw new InvalidPDDLElementException("Unknown ConstraintGoalDesc node: " + cgdNode.getText()); 
		}

		String cgdName = cgd.getName();
		// For example (preference p (always g)) builds always with context "named preference conGD
		// (p) in ...", so it is marked soft and not registered; a bare (always g) at top level is
		// hard.
		if(context.contains("preference")) {
			cgd.setSoft(true);
		} else {
			cgd.setSoft(false);
		}
		
		// The first constraint stored under a name is kept, and later ones with the same name do
		// not replace it.
		if(!constraintDefs.containsKey(cgdName)) {
			// Only top-level hard constraints (not inside a preference or forall) are registered
			if(!context.contains("preference") && !context.contains("forall")) {
					constraintDefs.put(cgdName, cgd);
			}
		}		        
		return cgd;
	}
	
		private IConstraintGoalDesc buildConjuctionConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			// Each child goes through the dispatcher, so the sub-constraints are registered or
			// made soft on their own terms.
			List<IConstraintGoalDesc> subGoals = new ArrayList<IConstraintGoalDesc>(cgdNode.getChildCount());
			for (int i = 0; i < cgdNode.getChildCount(); i++) {
				Tree subNode = cgdNode.getChild(i);
				subGoals.add(buildConstraintGoalDesc(subNode, lookup, context));
			}
			return new ConjunctionConstraintGoalDesc(subGoals);
		}

		private IConstraintGoalDesc buildForallConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			// The name is taken before the body is built, so the body's constraints get higher
			// numbers. For example, with the counter at 0 the forall gets "_cgd0" and an inner
			// always gets "_cgd1".
			String name = "_cgd"+constraintCounter; constraintCounter++;
			IConstraintGoalDesc forallGoal = null;
			List<FormalArgument> params = lookup.getParams();
			List<FormalArgument> arguments = new ArrayList<FormalArgument>();
			ExpressionContext qlookup = new QuantifiedLookup(params);
			for (int i = 0; i < cgdNode.getChildCount(); i++) {
				Tree child = cgdNode.getChild(i);
				switch (child.getType()) {
				case PddlParser.VARIABLE:
					// The same shadowing and duplicate checks as buildForallGoalDesc, over a
					// QuantifiedLookup of copied enclosing parameters.
					FormalArgument newArg = addArgument(child, qlookup.getParams(), "a forall constraint goal description in " + context);
					if(params !=null) {
					if(!((!params.contains(newArg))&&(!arguments.contains(newArg)))){
							 if((params.contains(newArg))) throw new InvalidPDDLElementException("Error in forall in " + context + 
									"! Argument " + newArg + 	" of forall" + 
									" appears also among the arguments of " + context + "..." + 
									" The argument of each quantified statement should be disjoint from the arguments of expressions, that include these statements (e.g. from the parameters of the action or quantified statement including this statement (in case of nested quantified statements)).");
							 else throw new InvalidPDDLElementException("Error in forall in " + context + 
										"! Argument " + newArg + 	" appears more than once in the arguments of forall in " 
										+ context + "...");
									
					}
					arguments.add(newArg);
					}
					else
						arguments.add(newArg);
						break;
				default:
					// The context passed down contains "forall", so inner constraints are neither
					// registered nor added to preferenceDefs, but they stay hard unless a
					// preference encloses them.
					forallGoal = buildConstraintGoalDesc(child, qlookup, "a forall constraint goal description in " + context);
					break;
				}
			}
			return new ForallConstraintGoalDesc(name, arguments, forallGoal);
		}

		private PreferenceConstraintGoalDesc buildPreferenceConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			/*   Grammar Rule:
			 	* prefCongD ::=  (preference name? conGD)
			 	*/
			String name; IConstraintGoalDesc conGD;
			// Named preference
			if(cgdNode.getChildCount() == 2) {
				// The context given to the inner constraint contains "preference", which makes it
				// soft and keeps it out of constraintDefs.
				name = cgdNode.getChild(0).getText();
				conGD = this.buildConstraintGoalDesc(cgdNode.getChild(1), lookup, "named preference conGD (" + name + ") in " + context);
			} else {
			// Unnamed preferences are called "_anonymous"
				name = "_anonymous";
				conGD = this.buildConstraintGoalDesc(cgdNode.getChild(0), lookup, "anonymous preference conGD in " + context);
			}
			
			// As in buildPreferenceGoalDesc, the name becomes a constant while the domain is parsed
			// (objectsByName is null then) and an object in the problem.
			Map<String, PDDLObject> names = (this.objectsByName == null) ? constants : objectsByName;
			if(!names.containsKey(name)){
				names.put(name, new PDDLObject(name, this.findType("_prefcon-name", 
					"ANTLRBuilder.buildPreferenceConstraintGoalDesc(Tree, ExpressionContext, String) method")));
			}
			
			//There has to be a function is-violated with a single arguments of type _prefcon-name   in :functions	
			FunctionDef isViolatedFunctionDef = this.findFunction("is-violated",
					"ANTLRBuilder.buildPreferenceConstraintGoalDesc(Tree, ExpressionContext, String) method");
			PDDLType prefConNameType = this.findType("_prefcon-name", 
					"ANTLRBuilder.buildPreferenceConstraintGoalDesc(Tree, ExpressionContext, String) method");
			
			PDDLObject conGdObj = null;
			return new PreferenceConstraintGoalDesc(name, conGD, isViolatedFunctionDef, prefConNameType, conGdObj);
		}
		
		private IConstraintGoalDesc buildAtEndConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			// Child 0 is a plain goal description, built through buildGoalDesc; "is-violated" and
			// "_prefcon-name" must both be declared, or the lookups throw.
			String name = "_cgd"+constraintCounter; constraintCounter++;
			IGoalDesc subGoal = buildGoalDesc(cgdNode.getChild(0), lookup, context);
			FunctionDef isViolatedFunctionDef = this.findFunction("is-violated",
					"ANTLRBuilder.buildAtEndConstraintGoalDesc(Tree, ExpressionContext, String) method");
		
			PDDLType prefConNameType = this.findType("_prefcon-name", 
					"ANTLRBuilder.buildAtEndConstraintGoalDesc(Tree, ExpressionContext, String) method");
			PDDLObject conGdObj = null;
			return new AtEndConstraintGoalDesc(name, subGoal, isViolatedFunctionDef, prefConNameType, conGdObj);
		}
		
		private IConstraintGoalDesc buildAlwaysConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			// Same shape as at-end: one generated name, one goal child, and lookups of the
			// violation function and the name type.
			String name = "_cgd"+constraintCounter; constraintCounter++;
			IGoalDesc subGoal = buildGoalDesc(cgdNode.getChild(0), lookup, context);
			FunctionDef isViolatedFunctionDef = this.findFunction("is-violated",
					"ANTLRBuilder.buildAlwaysConstraintGoalDesc(Tree, ExpressionContext, String) method");
			PDDLType prefConNameType = this.findType("_prefcon-name", 
					"ANTLRBuilder.buildAlwaysConstraintGoalDesc(Tree, ExpressionContext, String) method");
			PDDLObject conGdObj = null;

			return new AlwaysConstraintGoalDesc(name, subGoal, isViolatedFunctionDef, prefConNameType, conGdObj);
		}
		
		private IConstraintGoalDesc buildSometimeConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			// Same shape as at-end: one generated name, one goal child, and the same two required
			// declarations.
			String name = "_cgd"+constraintCounter; constraintCounter++;
			IGoalDesc subGoal = buildGoalDesc(cgdNode.getChild(0), lookup, context);
			FunctionDef isViolatedFunctionDef = this.findFunction("is-violated",
					"ANTLRBuilder.buildSometimeConstraintGoalDesc(Tree, ExpressionContext, String) method");
			PDDLType prefConNameType = this.findType("_prefcon-name", 
					"ANTLRBuilder.buildSometimeConstraintGoalDesc(Tree, ExpressionContext, String) method");
			PDDLObject conGdObj = null;
			
			return new SometimeConstraintGoalDesc(name, subGoal, isViolatedFunctionDef, prefConNameType, conGdObj);
		}
		
		private IConstraintGoalDesc buildWithinConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			// Arity is checked before the counter moves, so a malformed within does not use up a
			// name.
			if(cgdNode.getChildCount() != 2){
				throw new InvalidPDDLElementException("WITHIN constraint definition provided improperly (not with exactly 2 arguments) in " + context);
			}
			String name = "_cgd"+constraintCounter; constraintCounter++;
			IGoalDesc subGoal = buildGoalDesc(cgdNode.getChild(1), lookup, context);
			FunctionDef isViolatedFunctionDef = this.findFunction("is-violated",
					"ANTLRBuilder.buildWithinConstraintGoalDesc(Tree, ExpressionContext, String) method");
			
			PDDLType prefConNameType = this.findType("_prefcon-name", 
					"ANTLRBuilder.buildWithinConstraintGoalDesc(Tree, ExpressionContext, String) method"); 
			
			PDDLObject conGdObj = null;
			// Child 0 is the bound, parsed with Integer.parseInt, so a decimal such as "2.5"
			// throws NumberFormatException; child 1 is the goal.
			return new WithinConstraintGoalDesc(name, subGoal, isViolatedFunctionDef, prefConNameType, Integer.parseInt(cgdNode.getChild(0).getText()), conGdObj);
		}

		private IConstraintGoalDesc buildAtMostOnceConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			String name = "_cgd"+constraintCounter; constraintCounter++;
			FunctionDef isViolatedFunctionDef = this.findFunction("is-violated",
					"ANTLRBuilder.buildAtMostOnceConstraintGoalDesc(Tree, ExpressionContext, String) method");
			// at-most-once also needs a "_cgd-mem" function; every lookup happens before the goal
			// is built.
			FunctionDef cgdMemFunctionDef = this.findFunction("_cgd-mem",
					"ANTLRBuilder.buildAtMostOnceConstraintGoalDesc(Tree, ExpressionContext, String) method");

			PDDLType prefConNameType = this.findType("_prefcon-name", 
					"ANTLRBuilder.buildAtMostOnceConstraintGoalDesc(Tree, ExpressionContext, String) method"); 
			PDDLObject conGdObj = null;
			
			IGoalDesc subGoal = buildGoalDesc(cgdNode.getChild(0), lookup, context);
			return new AtMostOnceConstraintGoalDesc(name, subGoal, isViolatedFunctionDef, cgdMemFunctionDef, prefConNameType, conGdObj);
		}
		
		private IConstraintGoalDesc buildSometimeAfterConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			// Exactly two goal children are expected; they are built in order, child 0 then child
			// 1.
			if(cgdNode.getChildCount() != 2){
				throw new InvalidPDDLElementException("SOMETIME-AFTER constraint definition provided improperly (not with exactly 3 arguments) in " + context);
			}
			String name = "_cgd"+constraintCounter; constraintCounter++;
			FunctionDef isViolatedFunctionDef = this.findFunction("is-violated",
					"ANTLRBuilder.buildSometimeAfterConstraintGoalDesc(Tree, ExpressionContext, String) method");
		
			PDDLType prefConNameType = this.findType("_prefcon-name", 
					"ANTLRBuilder.buildSometimeAfterConstraintGoalDesc(Tree, ExpressionContext, String) method"); 
			PDDLObject conGdObj = null;
			
			IGoalDesc subGoal1 = buildGoalDesc(cgdNode.getChild(0), lookup, context);
			IGoalDesc subGoal2 = buildGoalDesc(cgdNode.getChild(1), lookup, context);
			return new SometimeAfterConstraintGoalDesc(name, subGoal1, subGoal2, isViolatedFunctionDef, prefConNameType, conGdObj);
		}
		
		private IConstraintGoalDesc buildSometimeBeforeConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			if(cgdNode.getChildCount() != 2){
				throw new InvalidPDDLElementException("SOMETIME-BEFORE constraint definition provided improperly (not with exactly 3 arguments) in " + context);
			}
			String name = "_cgd"+constraintCounter; constraintCounter++;
			FunctionDef isViolatedFunctionDef = this.findFunction("is-violated",
					"ANTLRBuilder.buildSometimeBeforeConstraintGoalDesc(Tree, ExpressionContext, String) method");
			// Like sometime-after, but also needs "_cgd-mem".
			FunctionDef cgdMemFunctionDef = this.findFunction("_cgd-mem",
					"ANTLRBuilder.buildSometimeBeforeConstraintGoalDesc(Tree, ExpressionContext, String) method");

			PDDLType prefConNameType = this.findType("_prefcon-name", 
					"ANTLRBuilder.buildSometimeBeforeConstraintGoalDesc(Tree, ExpressionContext, String) method"); 
			PDDLObject conGdObj = null;
			
			IGoalDesc subGoal1 = buildGoalDesc(cgdNode.getChild(0), lookup, context);
			IGoalDesc subGoal2 = buildGoalDesc(cgdNode.getChild(1), lookup, context);
			return new SometimeBeforeConstraintGoalDesc(name, subGoal1, subGoal2, isViolatedFunctionDef, cgdMemFunctionDef, prefConNameType, conGdObj);
		}
		
		private IConstraintGoalDesc buildAlwaysWithinConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			// Three children: an integer bound in child 0, then two goals in children 1 and 2. For
			// example (always-within 5 g1 g2) gives bound 5.
			if(cgdNode.getChildCount() != 3){
				throw new InvalidPDDLElementException("ALWAYS-WITHIN constraint definition provided improperly (not with exactly 3 arguments) in " + context);
			}
			String name = "_cgd"+constraintCounter; constraintCounter++;
			FunctionDef isViolatedFunctionDef = this.findFunction("is-violated",
					"ANTLRBuilder.buildAlwaysWithinConstraintGoalDesc(Tree, ExpressionContext, String) method");
			FunctionDef cgdMemFunctionDef = this.findFunction("_cgd-mem",
					"ANTLRBuilder.buildAlwaysWithinConstraintGoalDesc(Tree, ExpressionContext, String) method");
			
			PDDLType prefConNameType = this.findType("_prefcon-name", 
					"ANTLRBuilder.buildAlwaysWithinConstraintGoalDesc(Tree, ExpressionContext, String) method"); 
			PDDLObject conGdObj = null;
			
			IGoalDesc subGoal1 = buildGoalDesc(cgdNode.getChild(1), lookup, context);
			IGoalDesc subGoal2 = buildGoalDesc(cgdNode.getChild(2), lookup, context);
			return new AlwaysWithinConstraintGoalDesc(name, Integer.parseInt(cgdNode.getChild(0).getText()), subGoal1, subGoal2, isViolatedFunctionDef, cgdMemFunctionDef, prefConNameType, conGdObj);
		}
		
		private IConstraintGoalDesc buildHoldDuringConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			// Here the counter moves before the arity check, so a malformed hold-during still uses
			// up a name.
			String name = "_cgd"+constraintCounter; constraintCounter++;
			if(cgdNode.getChildCount() != 3){
				throw new InvalidPDDLElementException("HOLD-DURING constraint definition provided improperly (not with exactly 3 arguments) in " + context);
			}
			IGoalDesc subGoal = buildGoalDesc(cgdNode.getChild(2), lookup, context);
			FunctionDef isViolatedFunctionDef = this.findFunction("is-violated",
					"ANTLRBuilder.buildHoldDuringConstraintGoalDesc(Tree, ExpressionContext, String) method");
			
			PDDLType prefConNameType = this.findType("_prefcon-name", 
					"ANTLRBuilder.buildHoldDuringConstraintGoalDesc(Tree, ExpressionContext, String) method"); 
			PDDLObject conGdObj = null; 
			// Children 0 and 1 are integer bounds and child 2 the goal. For example (hold-during 2
			// 5 g) gives 2 and 5.
			return new HoldDuringConstraintGoalDesc(name, subGoal, isViolatedFunctionDef, prefConNameType, Integer.parseInt(cgdNode.getChild(0).getText()), Integer.parseInt(cgdNode.getChild(1).getText()), conGdObj);
		}
		
		private IConstraintGoalDesc buildHoldAfterConstraintGoalDesc(Tree cgdNode, ExpressionContext lookup, String context) throws InvalidPDDLElementException {
			// As in hold-during, the name is taken before the arity check. Child 0 is the integer
			// bound and child 1 the goal.
			String name = "_cgd"+constraintCounter; constraintCounter++;
			if(cgdNode.getChildCount() != 2){
				throw new InvalidPDDLElementException("HOLD-AFTER constraint definition provided improperly (not with exactly 2 arguments) in " + context);
			}
			IGoalDesc subGoal = buildGoalDesc(cgdNode.getChild(1), lookup, context); 
			FunctionDef isViolatedFunctionDef = this.findFunction("is-violated",
				"ANTLRBuilder.buildHoldAfterConstraintGoalDesc(Tree, ExpressionContext, String) method");
			
			PDDLType prefConNameType = this.findType("_prefcon-name", 
					"ANTLRBuilder.buildHoldAfterConstraintGoalDesc(Tree, ExpressionContext, String) method"); 
			PDDLObject conGdObj = null; 
			return new HoldAfterConstraintGoalDesc(name, subGoal, isViolatedFunctionDef, prefConNameType, Integer.parseInt(cgdNode.getChild(0).getText()), conGdObj);
		}

	/**
	 * Decides where names resolve during building. expectObjects picks the grounded Instance forms
	 * or the parameter-level Header forms in every builder, and getParams returns a list that
	 * addArgument and buildAgentDef append to.
	 */
	protected interface ExpressionContext {
		List<FormalArgument> getParams();
		FormalArgument lookupParameter(String param, String context) throws InvalidPDDLElementException;
		PDDLObject lookupObject(String objName, String context) throws InvalidPDDLElementException;
		boolean expectObjects();
	}
	
	// Lookup inside quantified statements: works on copies of the enclosing parameters
	protected class QuantifiedLookup implements ExpressionContext {
		
		/**
		 * A private list of copies, so appending quantified variables never changes the enclosing
		 * expression's parameter list.
		 */
		private List<FormalArgument> params;
		
		public QuantifiedLookup(List<FormalArgument> params) {
			// Each enclosing argument is copied with the FormalArgument copy constructor; null
			// params give an empty list.
			List<FormalArgument> qparams = new ArrayList<FormalArgument>();
			if (params != null) {
				for (int i = 0; i < params.size(); i++) 
					qparams.add(new FormalArgument(params.get(i)));
			}
				
			this.params = qparams;
		}
		
		@Override
		public List<FormalArgument> getParams() {
			return params;
		}

		@Override
		public boolean expectObjects() {
			// Always false: inside a quantifier, expressions are built as headers, even when the
			// enclosing context is grounded.
			return false;
		}

		@Override
		public PDDLObject lookupObject(String objName, String context) throws InvalidPDDLElementException {
			String lookupName = objName; 
			PDDLObject obj = null;
			// Uses the mode test seen elsewhere: constants while the domain is parsed, only
			// objectsByName while the problem is parsed.
			if(ANTLRBuilder.this.objectsByName == null) {
				obj = constants.get(lookupName);
			}
			else {							
				obj = objectsByName.get(lookupName);
			}
			if (obj == null) {
				throw new InvalidPDDLElementException("Object or constant, " + objName + ", (used by " + context
						+ "), is not declared...");
			}
			return obj;
		}

		@Override
		public FormalArgument lookupParameter(String name, String context) throws InvalidPDDLElementException {
			// Linear scan in list order: copied outer parameters come first, then quantified
			// variables in declaration order; a name not found throws.
			for (FormalArgument arg : params) {
				if (arg.getName().equals(name)) {
					return arg;
				}
			}
			throw new InvalidPDDLElementException("Parameter " + name + " (used by " + context
					+ ") is not declared");
		}
	}
}

package com.dalvelor.planner.pddl.goals.congd;

import com.dalvelor.planner.mcp.TreeNode;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.prefcongd.PreferenceConstraintGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.parser.exception.IllDefinedProblemException;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores a description of a forall constraint goal.
 */
public class ForallConstraintGoalDesc implements IConstraintGoalDesc {

    /** Should we penalize its violation during plan evaluation, or just not do it? */
    private boolean soft;

    /** The name of this goal. */
    private final String name;
    /** the quantifier variables and their types, in the order given */
    private final List<FormalArgument> arguments;
    /** the GoalDescriptor for the forall constraint goal description */
    private IConstraintGoalDesc forallConstraintGoal;
    /** If false, then this goal desc is not evaluable. */
    private final boolean evaluable;

    /**
     * A forall is never evaluable. It has to go through instantiate, which turns it into a
     * conjunction.
     */
    public ForallConstraintGoalDesc(String name, List<FormalArgument> arguments, IConstraintGoalDesc forallConstraintGoal) {
        this.name = name;
        this.arguments = arguments;
        this.forallConstraintGoal = forallConstraintGoal;
        this.evaluable = false;
    }

    /**
     * @return the arguments of this forall goal description.
     */
    public List<FormalArgument> getArguments() {
        return this.arguments;
    }

    /**
     * @return the inner goal descriptor for this forall goal description
     */
    public IConstraintGoalDesc getForallGoal() {
        return this.forallConstraintGoal;
    }

    @Override
    public boolean isEvaluable() {
        return this.evaluable;
    }

    @Override
    /** @see #instantiate(Map, Set, String, Map, Map) */
    public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
        return instantiate(parameters, objects, "", new HashMap<String, IConstraintGoalDesc>(), new HashMap<String, Set<PreferenceConstraintGoalDesc>>());
    }

    /**
     * Instantiates the ForallConstraintGoalDesc with the given quantifier and state
     * trajectory constraint values, thus creating a ConjunctionConstraintGoalDesc.
     * The conGdInstances and prefConGdInstances Maps are passed on to the instantiated
     * inner goals.
     * 
     * @param parameters
     *            the FormalArguments to use for the instantiation
     * @param objects
     *            the Set of objects in the scope, used to enumerate the quantifier values
     * @param postfix
     *            the Postfix string, extended by a counter for each inner instance
     * @param conGdInstances the Map of ConstraintGoalDescs, i.e. of all the state trajectory constraints
     *        instantiated up to here (indexed by names)
     * @param prefConGdInstances the Map of Sets of {@link PreferenceConstraintGoalDesc}'s instantiated up
     *        to here (indexed by names)
     * @return an instantiated IConstraintGoalDesc, modulo the state constraints
     */
    @Override
    public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects, String postfix,
                                           Map<String, IConstraintGoalDesc> conGdInstances, Map<String, Set<PreferenceConstraintGoalDesc>> prefConGdInstances) {
        ForallConstraintGoalDesc desc = this;
        if (!this.evaluable) {
            List<IConstraintGoalDesc> subGoals = new ArrayList<IConstraintGoalDesc>();
            List<List<PDDLObject>> allArgVals = new ArrayList<List<PDDLObject>>();

            try {
                // If enumeration throws, the trace is printed and allArgVals stays empty, which
                // gives a conjunction with no sub-goals.
                allArgVals = getPossibleQuantifierArgumentValues(objects);
            } catch (IllDefinedProblemException e) {
                e.printStackTrace();
            }

            int postfixCounter = 0;
            for (List<PDDLObject> argVals : allArgVals) {
                // Each combination gets a copy of the outer bindings. Bindings from one
                // combination therefore do not carry into the next or back to the caller, and
                // quantifier variables replace outer entries that share the same key.
                Map<FormalArgument, IObjectExpr> newParams = new HashMap<FormalArgument, IObjectExpr>(parameters);

                for (int i = 0; i < this.arguments.size(); i++) {
                    // The positions in argVals match the order of arguments.
                    newParams.put(this.arguments.get(i), argVals.get(i));
                }

                // The counter extends the postfix per combination. Example: postfix "" over three
                // combinations gives "-0", "-1" and "-2", and a nested forall then gives "-0-0",
                // "-0-1" and so on. Grounded inner constraints become name-0 and similar.
                subGoals.add(this.forallConstraintGoal.instantiate(newParams, objects, postfix + "-" + postfixCounter, conGdInstances,
                        prefConGdInstances));
                postfixCounter++;
            }

            return new ConjunctionConstraintGoalDesc(subGoals);
        }

        return desc;
    }

    @Override
    public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode) {
        // This always returns true.
        return true;
    }

    /**
     * Nothing is written here. The conjunction built by instantiate does the initialization.
     */
    @Override
    public void init(ConsistentLiteralSet startState) {
        // Not required for a non-instantiated forall goal description.
    }

    /**
     * Throws an IllegalStateException unconditionally, since an uninstantiated forall
     * constraint goal MUST be made into a conjunction first!
     * 
     * @return nothing
     */
    @Override
    public boolean evaluate(TreeNode lastNode) {
        throw new IllegalStateException("Attempting to evaluate a forall ConstraintGoalDesc directly, although only the instantiated version can " +
        		"be evaluated directly (after it is transformed to a conjunction)...");
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean isSoft() {
        return this.soft;
    }

    @Override
    public void setSoft(boolean soft) {
        this.soft = soft;
    }

    /**
     * Well, given we don't even HAVE an IsViolated function, we null this one.
     */
    @Override
    public FunctionInstance getIsViolatedFunctionInstance() {
        return null;
    }

    /**
     * We unconditionally throw an exception here, since it should be made into a conjunction
     * first!
     */
    @Override
    public BigDecimal getIsViolatedValueIn(ConsistentLiteralSet worldState) {
        throw new IllegalStateException("ERROR: attempt to get the is-violated value of a FORALL constraint goal description, which is " +
        		"by default non-instantiated/non-grounded (i.e. lifted), in world state:\n" + worldState);
    }

    /**
     * Collects all literals used in this goal description.
     * 
     * @param resultSet a set that literals will be added to
     */
    @Override
    public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
        // Literals come from the inner template as they stand, so they may still be lifted.
        this.forallConstraintGoal.getLiteralsUsed(resultSet);
    }

    @Override
    public String toString() {
        String argString = "";
        String sep = "";

        List<FormalArgument> arguments = getArguments();
        for (int i = 0; i < arguments.size(); i++) {
            argString += sep + arguments.get(i);
            sep = " ";
        }

        return "(forall (" + argString + ") " + this.forallConstraintGoal + ")";
    }

    /**
     * Returns all possible value combinations for this forall constraint goal instantiation.
     * @param allObjects the objects to use for instantiating this forall goal description.
     * @return a list of list of objects representing all possible instantiations.
     * @throws IllDefinedProblemException declared for problems that are ill-defined
     */
    private List<List<PDDLObject>> getPossibleQuantifierArgumentValues(Set<PDDLObject> allObjects) throws IllDefinedProblemException {
        // The result starts with one empty combination, so the first argument has something to
        // extend. With zero arguments the result is that single empty combination, which yields
        // one inner instance.
        List<PDDLObject> noObjects = Collections.emptyList();
        List<List<PDDLObject>> result = new ArrayList<List<PDDLObject>>();
        result.add(noObjects);

        if (this.arguments.size() > 0) {
            for (FormalArgument arg : this.arguments) {
                List<List<PDDLObject>> newSolns = new ArrayList<List<PDDLObject>>();
                for (List<PDDLObject> argsSoFar : result) {
                    for (PDDLObject obj : allObjects) {
                        // This builds the cartesian product over type-matching objects. Example:
                        // (?a - t1 ?b - t2) with x and y of t1 and z of t2 gives [x z] and [y z].
                        // Order follows set iteration, and if any argument matches no object the
                        // result is empty.
                        if (arg.typeMatches(obj)) {
                            List<PDDLObject> newArgList = new ArrayList<PDDLObject>(argsSoFar);
                            newArgList.add(obj);

                            newSolns.add(newArgList);
                        }
                    }
                }
                result = newSolns;
            }
        }

        return result;
    }
}

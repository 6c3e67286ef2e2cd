package com.dalvelor.planner.pddl.goals.congd;

import com.dalvelor.planner.mcp.TreeNode;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.prefcongd.PreferenceConstraintGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents an and construct containing several sub-constraint-goals.
 */
public class ConjunctionConstraintGoalDesc implements IConstraintGoalDesc {

    /** the Collection of embedded goals */
    private List<? extends IConstraintGoalDesc> subGoals;

    /** Should we penalize its violation during plan evaluation, or just not do it? */
    private boolean soft;

    /** If false, then this goal desc is not evaluable. */
    private final boolean evaluable;

    /**
     * The conjunction is evaluable only when every sub-goal is, and an empty list counts as
     * evaluable.
     */
    public ConjunctionConstraintGoalDesc(List<? extends IConstraintGoalDesc> subGoals) {
        this.subGoals = subGoals;

        boolean tempEval = true;
        for (IConstraintGoalDesc sg : subGoals) {
            if (!sg.isEvaluable()) {
                tempEval = false;
                break;
            }
        }
        this.evaluable = tempEval;
    }

    @Override
    public boolean isEvaluable() {
        return this.evaluable;
    }

    @Override
    public String getName() {
        // There is no name, so conjunctions are never registered in conGdInstances.
        return null;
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
     * NOT IMPLEMENTED!
     * However, we can get the aggregated value from our sub-goals...
     */
    @Override
    public FunctionInstance getIsViolatedFunctionInstance() {
        // This returns null. The aggregated value comes from getIsViolatedValueIn instead.
        return null;
    }

    @Override
    public BigDecimal getIsViolatedValueIn(ConsistentLiteralSet worldState) {
        if (!this.evaluable) {
            throw new IllegalStateException("ERROR: attempt to get the aggregated is-violated value a non-instantiated/non-grounded (i.e. lifted, and thus not evaluable) AND constraint goal description in world state:\n" + worldState);
        }

        // The start value is zero, so an empty conjunction gives 0 and negative sub-values are
        // raised to 0.
        BigDecimal retVal = BigDecimal.ZERO;
        for (IConstraintGoalDesc sg : this.subGoals) {
            // The result is the maximum over sub-goals. Example: 0, 1, 0 gives 1.
            retVal = retVal.max(sg.getIsViolatedValueIn(worldState));
        }

        return retVal;
    }

    @Override
    /** @see #instantiate(Map, Set, String, Map, Map) */
    public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
        return instantiate(parameters, objects, "", new HashMap<String, IConstraintGoalDesc>(), new HashMap<String, Set<PreferenceConstraintGoalDesc>>());
    }

    /**
     * Instantiates the IConstraintGoalDesc with the given values, in all its sub-formulae, thus
     * creating an evaluable IGoalDesc.  The objects, the postfix String and the conGdInstances
     * and prefConGdInstances Maps are passed on to the sub-goals.
     * 
     * @param parameters
     *            the Map of FormalArguments to their IObjectExprs for the instantiation
     * @param objects
     *            the Set of objects in the scope
     * @param postfix the Postfix string, only used for certain subclasses
     * @param conGdInstances the Map of ConstraintGoalDescs, i.e. of all the state trajectory constraints
     *        instantiated up to here (indexed by names)
     * @param prefConGdInstances the Map of Sets of {@link PreferenceConstraintGoalDesc}'s instantiated up
     *        to here (indexed by names)
     * @return an instantiated IConstraintGoalDesc
     */
    @Override
    public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects, String postfix,
                                           Map<String, IConstraintGoalDesc> conGdInstances, Map<String, Set<PreferenceConstraintGoalDesc>> prefConGdInstances) {
        ConjunctionConstraintGoalDesc desc = this;
        if (!this.evaluable) {
            List<IConstraintGoalDesc> newSubs = new ArrayList<IConstraintGoalDesc>(this.subGoals.size());
            for (IConstraintGoalDesc sg : this.subGoals) {
                newSubs.add(sg.instantiate(parameters, objects, postfix, conGdInstances, prefConGdInstances));
            }

            // Evaluability of the new conjunction is recomputed from the instantiated sub-goals;
            // softness carries over.
            ConjunctionConstraintGoalDesc conjunction = new ConjunctionConstraintGoalDesc(newSubs);
            conjunction.setSoft(this.soft);
            return conjunction;
        }

        return desc;
    }

    @Override
    public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode) {
        boolean retVal = true;

        for (IConstraintGoalDesc sg : this.subGoals) {
            // Because of &&, no further sub-goals are asked once one returns false. An empty list
            // yields true.
            if (retVal && sg.canBecomeTrueLaterIfFalseNow(lastNode)) {
                retVal = true;
            } else {
                retVal = false;
            }
        }

        return retVal;
    }

    @Override
    public void init(ConsistentLiteralSet startState) {
        if (!this.evaluable) {
            throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded (i.e. lifted) AND constraint goal description...");
        }
        
        for (IConstraintGoalDesc subGoal : this.subGoals) {
            // Sub-goals are initialized in list order, each writing its own functions into the
            // start state.
            subGoal.init(startState);
        }
    }

    /**
     * Evaluates an assignment of truth-values to literals against a ConstraintGoalDesc.
     * 
     * @param lastNode the node for which to evaluate the constraint goal
     * @return true iff the given assignment to the literals makes the goal
     *         description true (or satisfied as a constraint)
     */
    @Override
    public boolean evaluate(TreeNode lastNode) {
        if (!this.evaluable) {
            throw new IllegalStateException("ERROR: attempt to evaluate a non-instantiated/non-grounded (i.e. lifted) AND constraint goal description...");
        }

        boolean retVal = true;

        for (IConstraintGoalDesc sg : this.subGoals) {
            // Every sub-goal is evaluated, also after one fails, so each makes its counter or
            // violation updates for this node. An empty list yields true.
            if (sg.evaluate(lastNode) && retVal) {
                retVal = true;
            } else {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Collects all literals used in this goal description.
     * 
     * @param resultSet a set that literals will be added to
     */
    @Override
    public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
        if (!this.evaluable) {
            throw new IllegalStateException("Attempt to get literals used by non-evaluable ConstraintGoalDesc...");
        }

        for (IConstraintGoalDesc sg : this.subGoals) {
            sg.getLiteralsUsed(resultSet);
        }
    }

    @Override
    public String toString() {
        // This produces "(and a b)": the prefix goes before the first sub-goal and a single space
        // before each later one.
        String sep = "(and ";
        StringBuffer result = new StringBuffer();
        for (IConstraintGoalDesc sg : this.subGoals) {
            result.append(sep).append(sg);
            sep = " ";
        }
        return result.append(")").toString();
    }
}

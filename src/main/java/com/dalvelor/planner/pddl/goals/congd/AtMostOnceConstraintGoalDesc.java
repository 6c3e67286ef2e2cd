package com.dalvelor.planner.pddl.goals.congd;

import com.dalvelor.planner.mcp.TreeNode;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.prefcongd.PreferenceConstraintGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionDef;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionLiteral;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.types.PDDLType;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents the "at-most-once" construct.  Basically, this operator tracks how often
 * its sub-goal becomes true, defined by looking at the state change from the parent
 * node (before an action was executed) to the current node (after it was executed).
 * If that number is <= 1, then it is satisfied.
 */
public class AtMostOnceConstraintGoalDesc implements IConstraintGoalDesc {

    /**
     * A remembered quantity.  When a TreeNode is evaluated, this stores how often the
     * embedded goal has become true.
     */
    private BigDecimal occNum;

    /** Should we penalize its violation during plan evaluation, or just not do it? */
    private boolean soft;

    /** The name of this goal. */
    private final String name;

    /** the sub-goal embedded in this construct */
    private IGoalDesc goalDesc;

    /** If false, then this goal desc is not evaluable. */
    private final boolean evaluable;

    /** the function definition and instance for counting of this preferenceConGd */
    private final FunctionDef isViolatedFunctionDef;
    private final FunctionDef cgdMemFunctionDef;
    /** the type that a preference must be */
    private final PDDLType prefConNameType;
    /** the preferenceGD as a PDDL object */
    private final PDDLObject conGdObj;
    /** the function instance used to track constraint satisfaction */
    private final FunctionInstance isViolatedFunctionInstance;
    private final FunctionInstance cgdMemFunctionInstance;


    /**
     * The constructor serves two uses. A null conGdObj builds a lifted template that is not
     * evaluable and has no function instances, so init, evaluate and getIsViolatedValueIn throw. A
     * non-null conGdObj builds a grounded constraint.
     */
    public AtMostOnceConstraintGoalDesc(String name, IGoalDesc goalDesc,
                                        FunctionDef isViolatedFunctionDef, FunctionDef cgdMemFunctionDef,
                                        PDDLType prefConNameType, PDDLObject conGdObj) {
        this.name = name;
        this.goalDesc = goalDesc;
        this.evaluable = goalDesc.isEvaluable() && conGdObj != null;

        this.isViolatedFunctionDef = isViolatedFunctionDef;
        this.cgdMemFunctionDef = cgdMemFunctionDef;

        this.prefConNameType = prefConNameType;
        this.conGdObj = conGdObj;
        if (this.conGdObj == null) {
            isViolatedFunctionInstance = null;
            cgdMemFunctionInstance = null;
        } else {
            // Both function instances take conGdObj as their only argument, so each grounded
            // constraint keeps its own violation flag and occurrence counter in the state.
            isViolatedFunctionInstance = new FunctionInstance(isViolatedFunctionDef, Arrays.asList((IObjectExpr) conGdObj));
            cgdMemFunctionInstance = new FunctionInstance(cgdMemFunctionDef, Arrays.asList((IObjectExpr) conGdObj));
        }
    }

    @Override
    public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode) {
        // Always false: once the sub-goal has become true a second time, the counter never goes
        // back down.
        return false;
    }

    /**
     * Initializes the start state for a plan with the respective function value and
     * resets the counter.
     * 
     * @param startState the world state to which this goal should be added
     */
    @Override
    public void init(ConsistentLiteralSet startState) {
        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded (i.e. lifted) AT-MOST-ONCE constraint goal description...");
        }
        // We initially set the function to zero (and add it to the plan that way...)
        startState.addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, BigDecimal.ZERO));
        // If the embedded goal is true in the start state, we initialize the occurrence number
        // with 1.
        startState.addOrReplaceFunction(
                new FunctionLiteral(cgdMemFunctionInstance, (goalDesc.evaluate(startState)) ? BigDecimal.ONE : BigDecimal.ZERO));
    }

    /**
     * Evaluates an assignment of truth-values to literals against a
     * ConstraintGoalDesc.
     * 
     * @param lastNode the node for which to evaluate the constraint goal
     * @return true iff the given assignment to the literals makes the goal
     *         description true (or satisfied) as a constraint
     */
    @Override
    public boolean evaluate(TreeNode lastNode) {
        // The result is false whenever the is-violated value is positive, and then the counter is
        // not read.
        boolean satisfied = false;

        // Sanity check: only grounded instances can be evaluated
        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to evaluate a non-instantiated/non-grounded (i.e. lifted) AT-MOST-ONCE constraint goal description...");
        }

        // If the violation value is not positive, we may still be satisfied
        if (lastNode.getState().getFunctionValue(isViolatedFunctionInstance).signum() != 1) {
            // Now we get our memory variable and update it according to last action execution
            this.occNum = lastNode.getState().getFunctionValue(this.cgdMemFunctionInstance);
            // Only a rising edge is counted: true in this node's state but false in the parent's.
            // A goal that stays true over several steps counts once. This reads the parent node,
            // so it expects a node that has one.
            if (this.goalDesc.evaluate(lastNode.getState()) && !this.goalDesc.evaluate(lastNode.getParentNode().getState())) {
                // Example: init stores 1 if the goal holds at the start. If the goal then goes
                // false and becomes true again, the counter reaches 2 and evaluate returns false
                // from then on.
                this.occNum = this.occNum.add(BigDecimal.ONE);
                // The counter is written back only when it changes, so child nodes start from this
                // node's count. The occNum field is overwritten on every call.
                lastNode.getState().addOrReplaceFunction(new FunctionLiteral(this.cgdMemFunctionInstance, this.occNum));
            }

            // Zero or one occurrences satisfy the constraint.
            if (this.occNum.compareTo(BigDecimal.ONE) <= 0) {
                satisfied = true;
            }
        }

        return satisfied;
    }

    /**
     * Collects all literals used in this goal description.
     * 
     * @param resultSet a set that literals will be added to
     */
    @Override
    public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
        // This method can expect the method to have been instantiated before if
        // the use of the "evaluable" flag is consequent... (Not as clean as I'd like it to be...)
        goalDesc.getLiteralsUsed(resultSet);
    }

    @Override
    /** @see #instantiate(Map, Set, String, Map, Map) */
    public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
        // This uses an empty postfix and fresh maps, so any instances registered during the call
        // are not visible to the caller.
        return instantiate(parameters, objects, "", new HashMap<String, IConstraintGoalDesc>(), new HashMap<String, Set<PreferenceConstraintGoalDesc>>());
    }

    /**
     * Instantiates the IGoalDesc with the given values, thus creating an evaluable
     * IGoalDesc.
     * 
     * @param parameters the Map of Strings to Objects used for the instantiation
     * @param objects the Set of objects in the scope
     * @param postfix the Postfix string, appended to the name of the instance
     * @param conGdInstances the Map of ConstraintGoalDescs, i.e. of all the state trajectory constraints
     *        instantiated up to here (indexed by names)
     * @param prefConGdInstances the Map of Sets of {@link PreferenceConstraintGoalDesc}'s instantiated up
     *        to here (indexed by names)
     * @return an instantiated IConstraintGoalDesc
     */
    @Override
    public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects, String postfix,
                                           Map<String, IConstraintGoalDesc> conGdInstances, Map<String, Set<PreferenceConstraintGoalDesc>> prefConGdInstances) {
        // An already grounded constraint is returned as it is and is not registered again.
        IConstraintGoalDesc conGD = this;
        if (!evaluable) {
            IGoalDesc newSub = (IGoalDesc) goalDesc.instantiate(parameters, objects);
            // The name plus postfix names both the new instance and its PDDL object. The postfix
            // must therefore make each name unique, because put replaces any earlier entry with
            // the same name.
            conGD = new AtMostOnceConstraintGoalDesc(name + postfix, newSub, isViolatedFunctionDef, cgdMemFunctionDef,
                    prefConNameType, new PDDLObject(name + postfix, prefConNameType));
            // The soft flag carries over to the grounded copy.
            conGD.setSoft(soft);
            conGdInstances.put(name + postfix, conGD);
        }

        return conGD;
    }

    @Override
    public boolean isEvaluable() {
        return evaluable;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean isSoft() {
        return soft;
    }

    @Override
    public void setSoft(boolean soft) {
        this.soft = soft;
    }

    /**
     * @return the {@link FunctionInstance} used to store whether this constraint is violated.
     */
    @Override
    public FunctionInstance getIsViolatedFunctionInstance() {
        return this.isViolatedFunctionInstance;
    }

    @Override
    public BigDecimal getIsViolatedValueIn(ConsistentLiteralSet worldState) {
        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to get the is-violated value a non-instantiated/non-grounded (i.e. lifted) AT-MOST-ONCE constraint goal description in world state:\n" + worldState);
        }
        return worldState.getFunctionValue(isViolatedFunctionInstance);
    }

    @Override
    public String toString() {
        return "(at-most-once " + this.goalDesc + ")";
    }
}

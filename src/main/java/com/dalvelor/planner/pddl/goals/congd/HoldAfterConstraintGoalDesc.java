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
 * Represents the "hold-after" construct.  The semantics of this construct are that
 * the goal can be false between planning steps 0 and "number", but must always be
 * true thereafter.
 */
public class HoldAfterConstraintGoalDesc implements IConstraintGoalDesc {

    /** Should we penalize its violation during plan evaluation, or just not do it? */
    private boolean soft;
    /** The name of this goal. */
    private final String name;
    /** the plan length below which this constraint cannot be violated */
    private final int number;
    /** the sub-goal embedded in this construct */
    private IGoalDesc goalDesc;
    /** If false, then this goal desc is not evaluable. */
    private final boolean evaluable;
    /** the function definition and instance for traversal of this preferenceConGd */
    private final FunctionDef isViolatedFunctionDef;
    /** the type that a preference must be */
    private final PDDLType prefConNameType;
    /** the preferenceGD as a PDDL object */
    private final PDDLObject conGdObj;
    /** the function instance used to track constraint satisfaction */
    private final FunctionInstance isViolatedFunctionInstance;

    /**
     * As with at-most-once, a null conGdObj gives a lifted template that has no function instance
     * and is not evaluable.
     */
    public HoldAfterConstraintGoalDesc(String name, IGoalDesc goalDesc, FunctionDef isViolatedFunctionDef,
                                 PDDLType prefConNameType, int number, PDDLObject conGdObj) {
        this.name = name;
        this.goalDesc = goalDesc;
        this.evaluable = goalDesc.isEvaluable() && conGdObj != null;

        this.isViolatedFunctionDef = isViolatedFunctionDef;

        this.prefConNameType = prefConNameType;
        this.number = number;

        this.conGdObj = conGdObj;
        if (this.conGdObj == null) {
            this.isViolatedFunctionInstance = null;
        } else {
            // The violation flag takes conGdObj as its only argument, so each grounded constraint
            // has its own flag.
            this.isViolatedFunctionInstance = new FunctionInstance(isViolatedFunctionDef, Arrays.asList((IObjectExpr) conGdObj));
        }
    }

    @Override
    public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode) {
        // The goal can still recover only while the depth is below number. From that depth on, a
        // false goal makes the constraint violated for good.
        return lastNode.getDepth() < this.number;
    }

    /**
     * Initializes the start state for a plan with the respective function value...
     * 
     * @param startState the world state to which this goal should be added
     */
    @Override
    public void init(ConsistentLiteralSet startState) {
        // Initialization throws for lifted templates. The flag starts at 1 only when number is 0
        // or less and the goal is false in the start state; otherwise it starts at 0.
        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded (i.e. lifted) HOLD-AFTER constraint goal description...");
        }
        // If "number" is 0 or less, we must be true at the beginning of the plan, i.e.
        // this node.
        startState.addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, (this.number <= 0 && !this.goalDesc.evaluate(startState)) ? BigDecimal.ONE : BigDecimal.ZERO));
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
        boolean satisfied = false;

        // Sanity check: only grounded instances can be evaluated
        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to evaluate a non-instantiated/non-grounded (i.e. lifted) HOLD-AFTER constraint goal description...");
        }

        ConsistentLiteralSet lastState = lastNode.getState();
        int lastDepth = lastNode.getDepth();

        // The sub-goal is evaluated on every call, even when the flag is already set.
        boolean isGDtrue = this.goalDesc.evaluate(lastState);

        // If the violation value is zero, we should be satisfied (evaluate returns a boolean)
        if (lastState.getFunctionValue(isViolatedFunctionInstance).signum() == 0) {
            // if the sub-goal isn't satisfied, but the depth has already reached
            // the bound, then it permanently becomes violated
            if (lastDepth >= this.number && !isGDtrue) {
                // The flag is written to this node's state, and child nodes inherit it. They then
                // see a nonzero value and return false. Example with number 3: a false goal at
                // depths 1 and 2 is allowed, but a false goal at depth 3 sets the flag.
                lastNode.getState().addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, BigDecimal.ONE));
            } else {
                // The constraint is satisfied while below the depth bound or whenever the goal
                // holds.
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
        this.goalDesc.getLiteralsUsed(resultSet);
    }

    @Override
    /** @see #instantiate(Map, Set, String, Map, Map) */
    public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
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
        // An already grounded constraint is returned unchanged and not registered again.
        IConstraintGoalDesc conGD = this;
        if (!this.evaluable) {
            IGoalDesc newSub = (IGoalDesc) goalDesc.instantiate(parameters, objects);
            // The name plus postfix names both the instance and its PDDL object. An entry already
            // registered under that name is replaced.
            conGD = new HoldAfterConstraintGoalDesc(this.name + postfix, newSub, isViolatedFunctionDef,
                    this.prefConNameType, this.number, new PDDLObject(this.name + postfix, this.prefConNameType));
            // The soft flag carries over to the grounded copy.
            conGD.setSoft(this.soft);
            conGdInstances.put(this.name + postfix, conGD);
        }

        return conGD;
    }

    @Override
    public boolean isEvaluable() {
        return this.evaluable;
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
     * @return the {@link FunctionInstance} used to store whether this constraint is violated.
     */
    @Override
    public FunctionInstance getIsViolatedFunctionInstance() {
        return this.isViolatedFunctionInstance;
    }

    @Override
    public BigDecimal getIsViolatedValueIn(ConsistentLiteralSet worldState) {
        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to get the is-violated value a non-instantiated/non-grounded (i.e. lifted) HOLD-AFTER constraint goal description in world state:\n" + worldState);
        }
        // The result is 0 for not violated and 1 for violated, as set by init and evaluate.
        return worldState.getFunctionValue(isViolatedFunctionInstance);
    }

    @Override
    public String toString() {
        // This produces "(hold-after number goal)".
        return "(hold-after " + this.number + " " + this.goalDesc + ")";
    }
}

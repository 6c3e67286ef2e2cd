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
 * Monitors a constraint that the first goal may hold only after the second goal has held at some
 * earlier node. It keeps two functions of the grounding object in the world state: a 0/1
 * is-violated flag, and a memory holding the depth at which the second goal held, or -1 before
 * that. init seeds both from the start state. evaluate returns false once the flag is 1, returns
 * true once a depth is recorded, and otherwise checks the first goal before the second. The two
 * function instances are built together and are both null for a lifted instance, which instantiate
 * turns into a grounded copy registered by name.
 */
public class SometimeBeforeConstraintGoalDesc implements IConstraintGoalDesc {

    private final String name;
    private IGoalDesc goalDesc1;
    private IGoalDesc goalDesc2;
    private final boolean evaluable;
    private boolean soft;
    /**
     * Scratch copy of the memory value from the last init or evaluate; the value kept per node is
     * the one in the state.
     */
    private BigDecimal cgdMemVal;
    private final FunctionDef isViolatedFunctionDef;
    /**
     * Defines the memory function: -1 means the second goal has not yet held, and a value of 0 or
     * more is the depth at which it did.
     */
    private final FunctionDef cgdMemFunctionDef;
    private final PDDLType prefConNameType;
    private final PDDLObject conGdObj;
    private final FunctionInstance isViolatedFunctionInstance;
    /**
     * Null exactly when isViolatedFunctionInstance is null, so checking that one field covers
     * both.
     */
    private final FunctionInstance cgdMemFunctionInstance;

    public SometimeBeforeConstraintGoalDesc(String name, IGoalDesc goalDesc1, IGoalDesc goalDesc2, 
                                            FunctionDef isViolatedFunctionDef, FunctionDef cgdMemFunctionDef, 
                                            PDDLType prefConNameType, PDDLObject conGdObj) {

        this.name = name;
        this.goalDesc1 = goalDesc1;
        this.goalDesc2 = goalDesc2;
        this.evaluable = goalDesc1.isEvaluable() && goalDesc2.isEvaluable() && conGdObj != null;
        
        this.isViolatedFunctionDef = isViolatedFunctionDef;
        this.cgdMemFunctionDef = cgdMemFunctionDef;
        this.prefConNameType = prefConNameType;
        this.conGdObj = conGdObj;
        
        if (this.conGdObj == null) {
            this.isViolatedFunctionInstance = null;
            this.cgdMemFunctionInstance = null;
        } else {
            this.isViolatedFunctionInstance = new FunctionInstance(isViolatedFunctionDef, 
                                                                  Arrays.asList(new IObjectExpr[]{ conGdObj }));
            this.cgdMemFunctionInstance = new FunctionInstance(cgdMemFunctionDef, 
                                                               Arrays.asList(new IObjectExpr[]{ conGdObj }));
        }
    }

    public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode) {

        // Always false: once the first goal held too early the flag is never reset.
        return false;
    }
    
    public void init(ConsistentLiteralSet startState) {
        
        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded " +
                                            "(i.e. lifted) SOMETIME-BEFORE constraint goal description...");
        }
        boolean isGD1true = goalDesc1.evaluate(startState);
        
        // The first goal holding in the start state leaves no earlier node for the second, so the
        // flag starts at 1.
        startState.addOrReplaceFunction(
            new FunctionLiteral(isViolatedFunctionInstance, isGD1true ? BigDecimal.ONE : BigDecimal.ZERO));
 
        // The memory starts at 0, for depth 0, only when the second goal holds and the first does
        // not; otherwise it starts at -1.
        if (! isGD1true && goalDesc2.evaluate(startState)) {
            
            cgdMemVal = BigDecimal.ZERO;
        } else {
            cgdMemVal = BigDecimal.ONE.negate();
        }
        startState.addOrReplaceFunction(new FunctionLiteral(cgdMemFunctionInstance, cgdMemVal));
    }
    
    public boolean evaluate(TreeNode lastNode) {

        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to evaluate a non-instantiated/non-grounded " +
                                            "(i.e. lifted) SOMETIME-BEFORE constraint goal description...");
        }
        // A flag of 1 is final, so the goals are not evaluated again.
        if (lastNode.getState().getFunctionValue(isViolatedFunctionInstance).signum() == 1) {
            
            return false;
        }
        cgdMemVal = lastNode.getState().getFunctionValue(cgdMemFunctionInstance);

        // Any recorded depth means the order is already met; the first goal is no longer checked.
        if (cgdMemVal.compareTo(BigDecimal.ONE.negate()) > 0) {
            
            //the second goal description has already held at a recorded depth
            return true; 
        }
        boolean bViolatesNewNode = false;
        
        // The first goal holding before any recorded depth violates the constraint, and false is
        // returned for this node.
        if (goalDesc1.evaluate(lastNode.getState())) {

            lastNode.getState().addOrReplaceFunction(
                new FunctionLiteral(isViolatedFunctionInstance, BigDecimal.ONE));
            
        } else if (goalDesc2.evaluate(lastNode.getState())) {
            
            // For example, with memory -1 and the second goal true at depth 3, the memory becomes
            // 3 and true is returned; a later node with the first goal true then returns true at
            // the memory check.
            cgdMemVal = BigDecimal.valueOf(lastNode.getDepth());
            lastNode.getState().addOrReplaceFunction(new FunctionLiteral(cgdMemFunctionInstance, cgdMemVal));
            bViolatesNewNode = true;
        
        } else {
        
            // Neither goal holds, so nothing is violated yet and the memory stays -1.
            bViolatesNewNode = true;
        }
        return bViolatesNewNode;
    }
    
    public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
        
        goalDesc1.getLiteralsUsed(resultSet);
        goalDesc2.getLiteralsUsed(resultSet);
    }
    
    public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> paramMap, 
                                           Set<PDDLObject> objectsToBeUsedByFrameAxioms) {

        // Empty postfix and fresh maps, so the registration made by the full overload is
        // discarded.
        return instantiate(paramMap, 
                           objectsToBeUsedByFrameAxioms, 
                           "", //postfix 
                           new HashMap(),
                           new HashMap());
    }
    
    public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> paramMap, 
                                           Set<PDDLObject> objectsToBeUsedByFrameAxioms,
                                           String postfix,
                                           Map<String,IConstraintGoalDesc> conGdInstances,
                                           Map<String,Set<PreferenceConstraintGoalDesc>> prefConGdInstances) {
        IConstraintGoalDesc conGD = this;
        
        // Only a constraint that is not yet evaluable is copied and registered; otherwise this
        // instance is returned as is.
        if (! evaluable) {
            
            IGoalDesc newGoalDesc1 = (IGoalDesc)goalDesc1.instantiate(paramMap, objectsToBeUsedByFrameAxioms);
            IGoalDesc newGoalDesc2 = (IGoalDesc)goalDesc2.instantiate(paramMap, objectsToBeUsedByFrameAxioms);
            // Both function definitions are passed on so the copy builds its flag and memory
            // instances over the new grounding object.
            conGD = new SometimeBeforeConstraintGoalDesc(name + postfix, 
                                                         newGoalDesc1, 
                                                         newGoalDesc2, 
                                                         isViolatedFunctionDef, 
                                                         cgdMemFunctionDef,
                                                         prefConNameType,
                                                         new PDDLObject(name + postfix, prefConNameType));
            // The soft flag is copied separately because the constructor has no parameter for it.
            conGD.setSoft(this.soft);
            
            // Later calls with the same name and postfix overwrite this entry.
            conGdInstances.put(name + postfix, conGD);
        }
        return conGD;
    }
    
    public boolean isEvaluable() {
        
        return evaluable;
    }
    
    public String getName() {
        
        return name;
    }
        
    public boolean isSoft() {
        
        return this.soft;
    }
    
    public void setSoft(boolean soft) {
        
        this.soft = soft;
    }

    public FunctionInstance getIsViolatedFunctionInstance() {
        
        return isViolatedFunctionInstance;
    }
    
    public BigDecimal getIsViolatedValueIn(ConsistentLiteralSet worldState) {
        
        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to get the is-violated value a non-instantiated/non-grounded " +
                                            "(i.e. lifted) SOMETIME-BEFORE constraint goal description " +
                                            "in world state:\n" + worldState);
        }
        return worldState.getFunctionValue(isViolatedFunctionInstance);
    }
    
    public String toString() {
        
        return "(sometime-before " + this.goalDesc1 + " " + this.goalDesc2 + ")";
    }
}

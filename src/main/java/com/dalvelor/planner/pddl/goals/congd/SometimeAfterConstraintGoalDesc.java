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
 * Monitors a constraint that, whenever the first goal holds, the second must hold then or at a
 * later node. A 0/1 is-violated function in the world state records whether such a requirement is
 * still pending. init sets the flag from the start state. evaluate reads the flag from a node's
 * state, then opens or clears a pending requirement by rewriting it, and returns true only when no
 * requirement is left pending. As with the other constraint kinds, a lifted instance has to be
 * grounded through instantiate, which registers the copy by name, before init, evaluate or
 * getIsViolatedValueIn may be called.
 */
public class SometimeAfterConstraintGoalDesc implements IConstraintGoalDesc {

    private final String name;
    private IGoalDesc goalDesc1;
    private IGoalDesc goalDesc2;
    private final boolean evaluable;
    private boolean soft;
    private final FunctionDef isViolatedFunctionDef;
    private final PDDLType prefConNameType;
    private final PDDLObject conGdObj;
    private final FunctionInstance isViolatedFunctionInstance;
    /**
     * These three fields are overwritten on each evaluate call and carry nothing between calls;
     * the lasting state is the function value in each node's state.
     */
    private boolean isGD1true;
    private boolean isGD2true;
    private boolean wasConGDtrue;

    public SometimeAfterConstraintGoalDesc(String name, IGoalDesc goalDesc1, IGoalDesc goalDesc2, 
                                           FunctionDef isViolatedFunctionDef, PDDLType prefConNameType,
                                           PDDLObject conGdObj) {

        this.name = name;
        this.goalDesc1 = goalDesc1;
        this.goalDesc2 = goalDesc2;
        // Evaluable only when both inner goals are evaluable and a grounding object exists.
        this.evaluable = goalDesc1.isEvaluable() && goalDesc2.isEvaluable() && conGdObj != null;
        
        this.isViolatedFunctionDef = isViolatedFunctionDef;
        this.prefConNameType = prefConNameType;
        this.conGdObj = conGdObj;
        
        if (this.conGdObj == null) {
            this.isViolatedFunctionInstance = null;
        } else {
            this.isViolatedFunctionInstance = new FunctionInstance(isViolatedFunctionDef, 
                                                                  Arrays.asList(new IObjectExpr[]{ conGdObj }));
        }
    }

    public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode) {

        // Always true, since a pending requirement can still be met by the second goal at a later
        // node.
        return true;
    }
    
    public void init(ConsistentLiteralSet startState) {
        
        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded " +
                                            "(i.e. lifted) SOMETIME-AFTER constraint goal description...");
        }
        // The flag starts at 1 when the first goal holds in the start state and the second does
        // not, which opens a requirement; otherwise it starts at 0.
        startState.addOrReplaceFunction(
            new FunctionLiteral(isViolatedFunctionInstance, 
                                goalDesc1.evaluate(startState) && ! goalDesc2.evaluate(startState) ? BigDecimal.ONE : BigDecimal.ZERO));
    }
    
    public boolean evaluate(TreeNode lastNode) {
        
        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to evaluate a non-instantiated/non-grounded " +
                                            "(i.e. lifted) SOMETIME-AFTER constraint goal description...");
        }
        
        boolean bViolatesNewNode = false;
        
        // A zero flag means no requirement is pending.
        wasConGDtrue = lastNode.getState().getFunctionValue(isViolatedFunctionInstance).signum() == 0;

        isGD1true = goalDesc1.evaluate(lastNode.getState());
        isGD2true = goalDesc2.evaluate(lastNode.getState());

        // True is returned when nothing is pending and either the first goal is false or the
        // second is true, or when something is pending and the second goal now holds.
        if ((wasConGDtrue && (! isGD1true || isGD2true)) || (! wasConGDtrue && isGD2true)) {
            
            if (! wasConGDtrue) {
                // The second goal has met the pending requirement, so the flag is cleared.
                lastNode.getState().addOrReplaceFunction(
                    new FunctionLiteral(isViolatedFunctionInstance, BigDecimal.ZERO));
            }
            bViolatesNewNode = true;
        
        } else if (wasConGDtrue) {
        
            // For example, flag 0, first goal true and second false sets the flag to 1 and returns
            // false; a later node where the second goal holds resets it to 0 and returns true.
            lastNode.getState().addOrReplaceFunction(
                new FunctionLiteral(isViolatedFunctionInstance, BigDecimal.ONE));
        }
        // While a requirement stays pending and the second goal is false, the flag is left at 1
        // and false is returned.
        return bViolatesNewNode;
    }
    
    public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
        
        goalDesc1.getLiteralsUsed(resultSet);
        goalDesc2.getLiteralsUsed(resultSet);
    }
    
    public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> paramMap, 
                                           Set<PDDLObject> objectsToBeUsedByFrameAxioms) {

        // Empty postfix and throwaway maps; only the returned constraint is kept.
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
        
        if (! evaluable) {
            
            // Both inner goals are grounded with the same parameter map and frame-axiom object
            // set.
            IGoalDesc newGoalDesc1 = (IGoalDesc)goalDesc1.instantiate(paramMap, objectsToBeUsedByFrameAxioms);
            IGoalDesc newGoalDesc2 = (IGoalDesc)goalDesc2.instantiate(paramMap, objectsToBeUsedByFrameAxioms);
            // The new grounding object is named and typed like the constraint, so the copy is
            // evaluable if both inner goals are.
            conGD = new SometimeAfterConstraintGoalDesc(name + postfix, 
                                                        newGoalDesc1, 
                                                        newGoalDesc2, 
                                                        isViolatedFunctionDef, 
                                                        prefConNameType,
                                                        new PDDLObject(name + postfix, prefConNameType));
            // The soft flag is not a constructor parameter and is copied here.
            conGD.setSoft(this.soft);
            
            // Registered under the suffixed name; an existing entry with that name is replaced.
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
                                            "(i.e. lifted) SOMETIME-AFTER constraint goal description " +
                                            "in world state:\n" + worldState);
        }
        return worldState.getFunctionValue(isViolatedFunctionInstance);
    }
    
    public String toString() {
        
        return "(sometime-after " + this.goalDesc1 + " " + this.goalDesc2 + ")";
    }
}

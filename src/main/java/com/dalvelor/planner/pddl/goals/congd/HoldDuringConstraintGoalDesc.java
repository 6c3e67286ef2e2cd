/*
 * Tracks a constraint that a goal must hold at every search depth in a half-open window [number1,
 * number2) by keeping a 0/1 is-violated function value in the world state. The constructor builds
 * that function instance over the grounding object, init writes its starting value into the start
 * state, and evaluate reads and updates it in each node's state. Once the flag becomes 1 it is
 * never reset here. Lifted instances, made without a grounding object, must first go through
 * instantiate, which builds a grounded copy and registers it by name; init, evaluate and
 * getIsViolatedValueIn throw on a lifted instance.
 */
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

public class HoldDuringConstraintGoalDesc implements IConstraintGoalDesc {

    private final String name;
    private IGoalDesc goalDesc;
    /**
     * True only when the inner goal is evaluable and a grounding object was given; instantiate
     * returns the object itself in that case.
     */
    private final boolean evaluable;
    private boolean soft;
    private final FunctionDef isViolatedFunctionDef;
    private final PDDLType prefConNameType;
    /**
     * number1 and number2 bound the depth window, inclusive and exclusive; for example 2 and 5
     * cover depths 2, 3 and 4.
     */
    private final int number1;
    private final int number2;
    private final PDDLObject conGdObj;
    /**
     * Null exactly when conGdObj is null, which marks the instance as lifted.
     */
    private final FunctionInstance isViolatedFunctionInstance;
    
    public HoldDuringConstraintGoalDesc(String name, IGoalDesc goalDesc, FunctionDef isViolatedFunctionDef, 
                                        PDDLType prefConNameType, int number1, int number2, PDDLObject conGdObj) {

        this.name = name;
        this.goalDesc = goalDesc;
        this.evaluable = goalDesc.isEvaluable() && conGdObj != null;
        
        this.isViolatedFunctionDef = isViolatedFunctionDef;
        this.prefConNameType = prefConNameType;
        this.number1 = number1;
        this.number2 = number2;
        this.conGdObj = conGdObj;
        
        if (this.conGdObj == null) {
            this.isViolatedFunctionInstance = null;
        } else {
            this.isViolatedFunctionInstance = new FunctionInstance(isViolatedFunctionDef, 
                                                                  Arrays.asList(new IObjectExpr[]{ conGdObj }));
        }
    }

    /**
     * The goal cannot have failed inside the window while the depth is still below number1; with
     * number1 = 3, depth 1 gives true and depth 3 gives false.
     */
    public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode) {

        return lastNode.getDepth() < number1;
    }
    
    public void init(ConsistentLiteralSet startState) {
        
        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded " +
                                            "(i.e. lifted) HOLD-DURING constraint goal description...");
        }
        // The start state counts as depth 0, so the flag starts at 1 only when depth 0 lies inside
        // the window (number1 <= 0 < number2) and the goal is false there; any earlier value is
        // replaced.
        startState.addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, 
                                        number1 <= 0 && number2 > 0 && ! goalDesc.evaluate(startState) 
                                            ? BigDecimal.ONE : BigDecimal.ZERO));
    }
    
    public boolean evaluate(TreeNode lastNode) {

        if (isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to evaluate a non-instantiated/non-grounded " +
                                            "(i.e. lifted) HOLD-DURING constraint goal description...");
        }

        ConsistentLiteralSet lastState = lastNode.getState();
        int lastDepth = lastNode.getDepth();

        boolean bViolatesNewNode = false;

        // The goal is evaluated on every call, before the flag is checked.
        boolean isGDtrue = goalDesc.evaluate(lastState);

        // A nonzero flag is final: no update is made and false is returned.
        if (lastState.getFunctionValue(isViolatedFunctionInstance).signum() == 0) {

            // With window 2..5, a node at depth 3 where the goal is false sets the flag to 1 and
            // returns false; at depth 5 the goal is not consulted.
            if (lastDepth >= number1 && lastDepth < number2 && ! isGDtrue) {

                // Written into this node's state, so later reads of that state see the violation.
                lastNode.getState().addOrReplaceFunction(
                    new FunctionLiteral(isViolatedFunctionInstance, BigDecimal.ONE));
            } else {
                // True whenever the flag was 0 and stays 0, either because the depth is outside
                // the window or because the goal holds.
                bViolatesNewNode = true;
            }
        }
        return bViolatesNewNode;
    }
    
    public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
        
        goalDesc.getLiteralsUsed(resultSet);
    }
    
    public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> paramMap, 
                                           Set<PDDLObject> objectsToBeUsedByFrameAxioms) {

        // Uses an empty postfix and fresh maps, so the registered instance is not visible to the
        // caller.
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
        // An evaluable constraint is returned unchanged and nothing is registered.
        IConstraintGoalDesc conGD = this;
        
        if (! evaluable) {
            
            IGoalDesc newGoalDesc = (IGoalDesc)goalDesc.instantiate(paramMap, objectsToBeUsedByFrameAxioms);
            // The name plus postfix serves as the new name, the grounding object's name and the
            // map key; for example "p" and "_1" give "p_1".
            conGD = new HoldDuringConstraintGoalDesc(name + postfix, 
                                                     newGoalDesc, 
                                                     isViolatedFunctionDef, 
                                                     prefConNameType,
                                                     number1,
                                                     number2,
                                                     new PDDLObject(name + postfix, prefConNameType));
            // The soft flag is copied by hand because the constructor does not take it.
            conGD.setSoft(this.soft);
            
            // A later instance with the same name and postfix replaces this map entry.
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
                                            "(i.e. lifted) HOLD-DURING constraint goal description in world state:\n" + worldState);
        }
        return worldState.getFunctionValue(isViolatedFunctionInstance);
    }
    
    public String toString() {
        
        // Renders the constraint in its PDDL form, with both depth bounds before the goal.
        return "(hold-during " + this.number1 + " " + this.number2 + " " + this.goalDesc + ")";
    }
}

/*
 * Tracks a "sometime" constraint as a latched numeric flag in the world state. A grounded instance
 * owns one function instance over its own constraint object. init sets that flag to 0 if the
 * sub-goal already holds in the start state, or to 1 otherwise. evaluate clears the flag to 0 the
 * first time the sub-goal holds at a node, after which the constraint counts as satisfied without
 * re-checking the sub-goal. Lifted instances, built without a constraint object, must first go
 * through instantiate, because init, evaluate and getIsViolatedValueIn throw on them.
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

public class SometimeConstraintGoalDesc implements IConstraintGoalDesc {

    private boolean soft;
    private final String name;
    private IGoalDesc goalDesc;
    
    /**
     * True only when the sub-goal is evaluable and a constraint object was supplied; instantiate
     * returns this unchanged when it is true.
     */
    private final boolean evaluable;
    
    private final FunctionDef isViolatedFunctionDef;
    private final PDDLType prefConNameType;
    
    private final PDDLObject conGdObj;
    /**
     * Null exactly when conGdObj is null; otherwise it is the one-argument flag function over the
     * constraint object, where 0 means the sub-goal has held and 1 means it has not yet.
     */
    private final FunctionInstance isViolatedFunctionInstance;
    
    public SometimeConstraintGoalDesc(
            String name, 
            IGoalDesc goalDesc, 
            FunctionDef isViolatedFunctionDef,
            PDDLType prefConNameType,
            PDDLObject conGdObj) {
        this.name = name;
        this.goalDesc = goalDesc;
        this.evaluable = goalDesc.isEvaluable() && (conGdObj != null);
        this.isViolatedFunctionDef = isViolatedFunctionDef;
        this.prefConNameType = prefConNameType;
        this.conGdObj = conGdObj;
        
        // Without a constraint object there is nothing to ground the flag function on, so the
        // instance stays lifted and every method that touches the state rejects it.
        if(this.conGdObj == null) {
            this.isViolatedFunctionInstance = null;
        }
        else {
            this.isViolatedFunctionInstance = new FunctionInstance(
                    isViolatedFunctionDef, 
                    Arrays.asList(new IObjectExpr[] { conGdObj }));
        }        
    }
    
    public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode) {
        return true; // ("sometime C" can always still become true at a later point)
    }

    public void init(ConsistentLiteralSet startState) {      
        if(this.isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded (i.e. lifted) SOMETIME constraint goal description...");
        }
        // Writes 0 when the sub-goal holds in the start state and 1 otherwise, replacing any
        // earlier value; this has to run on the start state before evaluate reads the flag.
        startState.addOrReplaceFunction(
                new FunctionLiteral(this.isViolatedFunctionInstance, 
                    this.goalDesc.evaluate(startState) ? BigDecimal.ZERO : BigDecimal.ONE));
    }
    
    public boolean evaluate(TreeNode lastNode) {        
        boolean isGDtrue;  

        if(this.isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to evaluate a non-instantiated/non-grounded (i.e. lifted) SOMETIME constraint goal description...");
        }
        
        // A zero flag, written by init or by an earlier evaluate and carried in the state, means
        // the sub-goal has already held, so it is not evaluated again.
        if(lastNode.getState().getFunctionValue(this.isViolatedFunctionInstance).signum() == 0) {
            isGDtrue = true; // sub-goal is already true (and will remain so)
        }
        else { // sub-goal isn't already true, so evaluate sub goal
            isGDtrue = this.goalDesc.evaluate(lastNode.getState());
            if(isGDtrue) {
                // Latches the success into this node's state so that later calls reading this
                // state take the zero branch; evaluate therefore mutates the node's state, not
                // just reads it.
                lastNode.getState().addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, BigDecimal.ZERO));
            }
        }
        
        return isGDtrue;
    }
    
    public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
        this.goalDesc.getLiteralsUsed(resultSet);
    }

    public IConstraintGoalDesc instantiate(
            Map<FormalArgument, IObjectExpr> parameters, 
            Set<PDDLObject> objects) {
        
        // Delegates with an empty postfix and fresh maps, so any registration made by the full
        // overload is not visible to this caller.
        return this.instantiate(parameters, objects, "", 
                new HashMap<String, IConstraintGoalDesc>(), 
                new HashMap<String, Set<PreferenceConstraintGoalDesc>>());
    }
    
    public IConstraintGoalDesc instantiate(final Map<FormalArgument, IObjectExpr> parameters, 
                                           final Set<PDDLObject> objects, 
                                           final String postfix,
                                           final Map<String, IConstraintGoalDesc> conGdInstances,
                                           final Map<String, Set<PreferenceConstraintGoalDesc>> conNamePrefs) {
 
        // An evaluable constraint is already grounded and is returned as-is, with nothing added to
        // conGdInstances.
        IConstraintGoalDesc conGD = this;
        
        if(!this.evaluable) {
            IGoalDesc newSub = (IGoalDesc)this.goalDesc.instantiate(parameters, objects);
            // The copy is named name plus postfix and gets a new constraint object of
            // prefConNameType under that same name, which is what grounds its flag function; for
            // example name p with postfix _1 yields p_1.
            conGD = new SometimeConstraintGoalDesc(this.name + postfix, newSub, 
                                                   this.isViolatedFunctionDef, this.prefConNameType, 
                                                   new PDDLObject(this.name + postfix, this.prefConNameType));
            // Softness is not a constructor argument, so it has to be copied onto the new instance
            // explicitly.
            conGD.setSoft(this.soft);
            // Registers the new instance in the caller's map under its full name, replacing any
            // earlier entry with the same name.
            conGdInstances.put(this.name + postfix, conGD);
        }

        return conGD;
    }
    
    public boolean isEvaluable() {
        return this.evaluable;
    }
    
    public String getName() {
        return this.name;
    }

    /**
     * @return the soft
     */
    public boolean isSoft() {
        return this.soft;
    }

    /**
     * @param soft the soft to set
     */
    public void setSoft(boolean soft) {
        this.soft = soft;
    }
    
    public FunctionInstance getIsViolatedFunctionInstance() {
        return this.isViolatedFunctionInstance;
    }
    
    public BigDecimal getIsViolatedValueIn(ConsistentLiteralSet worldState) {
        if(this.isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to get the is-violated value a non-instantiated/non-grounded (i.e. lifted) SOMETIME constraint goal description in world state:\n" + worldState);
        }
        // Returns the raw flag as last written by init or evaluate: 0 once the sub-goal has held,
        // 1 while it has not.
        return worldState.getFunctionValue(this.isViolatedFunctionInstance);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "(sometime " + goalDesc + ")";
    }    
}

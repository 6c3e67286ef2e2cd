/*
 * Tracks a "within d" constraint, which requires the sub-goal to hold by search depth d, using a
 * latched numeric flag in the world state. A grounded instance owns one function instance over its
 * constraint object. init sets that flag to 0 if the sub-goal holds in the start state, or to 1
 * otherwise. evaluate clears it to 0 the first time the sub-goal holds at a node whose depth is at
 * most number, and after the bound an unsatisfied constraint evaluates false.
 * canBecomeTrueLaterIfFalseNow reports whether a deeper node could still satisfy it, and lifted
 * instances must first be grounded through instantiate.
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

public class WithinConstraintGoalDesc implements IConstraintGoalDesc {

    private boolean soft;
    private final String name;
    private IGoalDesc goalDesc;
    
    private final boolean evaluable;
    
    private final FunctionDef isViolatedFunctionDef;
    private final PDDLType prefConNameType;
    /**
     * The depth bound d, compared with TreeNode depth: inclusively in evaluate and exclusively in
     * canBecomeTrueLaterIfFalseNow.
     */
    private final int number;
    
    private final PDDLObject conGdObj;
    private final FunctionInstance isViolatedFunctionInstance;
    
    public WithinConstraintGoalDesc(
            String name, 
            IGoalDesc goalDesc, 
            FunctionDef isViolatedFunctionDef,
            PDDLType prefConNameType,
            int number,
            PDDLObject conGdObj) {
        this.name = name;
        this.goalDesc = goalDesc;
        // Evaluable only with an evaluable sub-goal and a constraint object; instantiate returns
        // this unchanged when it is true.
        this.evaluable = goalDesc.isEvaluable() && (conGdObj != null);
        this.isViolatedFunctionDef = isViolatedFunctionDef;
        this.prefConNameType = prefConNameType;
        this.number = number;
        this.conGdObj = conGdObj;
        
        // Without a constraint object the flag function cannot be grounded, so init, evaluate and
        // getIsViolatedValueIn throw on this instance.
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
        // With number 3, a node at depth 2 returns true because depth 3 still lies within the
        // bound that evaluate accepts, while a node at depth 3 returns false.
        return lastNode.getDepth() < this.number; // ("within d C" can become true if C is NOT true in the last state AND there have not been d or more steps)
    }

    public void init(ConsistentLiteralSet startState) {
        if(this.isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded (i.e. lifted) WITHIN constraint goal description...");
        }
        // Writes 0 when the sub-goal holds in the start state and 1 otherwise, replacing any
        // earlier value; this must happen before evaluate reads the flag.
        startState.addOrReplaceFunction(
                new FunctionLiteral(this.isViolatedFunctionInstance, 
                    this.goalDesc.evaluate(startState) ? BigDecimal.ZERO : BigDecimal.ONE));
    }
    
    public boolean evaluate(TreeNode lastNode) {
        
        boolean result;
        
        if(this.isViolatedFunctionInstance == null) {
            throw new IllegalStateException("ERROR: attempt to evaluate a non-instantiated/non-grounded (i.e. lifted) WITHIN constraint goal description...");
        }
        
        // A zero flag, written by init or an earlier evaluate and carried in the state, wins even
        // beyond the depth bound, so a satisfied constraint never turns false.
        if(lastNode.getState().getFunctionValue(this.isViolatedFunctionInstance).signum() == 0) {
            result = true; // sub-goal is already true (and will remain so)
        }
        else if(lastNode.getDepth() <= this.number) { // sub-goal isn't already true, so evaluate sub goal, if search depth (d) hasn't been exceeded
            result = this.goalDesc.evaluate(lastNode.getState());
            if(result) {
                // Latches the success into this node's state so that later calls reading this
                // state take the zero branch without re-evaluating.
                lastNode.getState().addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, BigDecimal.ZERO));
            }
        }
        else { // sub-goal isn't true, and the search depth (d) has been exceeded
            // Only a constraint whose flag is still nonzero reaches this branch, so failure here
            // means the sub-goal did not hold at any depth up to number.
            result = false;
        }
        
        return result;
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
            // The copy keeps the same depth bound and gets a new constraint object of
            // prefConNameType named name plus postfix, which grounds its flag function; for
            // example name w with postfix _2 yields w_2.
            conGD = new WithinConstraintGoalDesc(this.name + postfix, newSub, 
                                                 this.isViolatedFunctionDef, this.prefConNameType, this.number,
                                                 new PDDLObject(this.name + postfix, this.prefConNameType));
            // Softness is not a constructor argument, so it has to be copied explicitly.
            conGD.setSoft(this.soft);
            // Registers the new instance under its full name, replacing any earlier entry with
            // that name in the caller's map.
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
            throw new IllegalStateException("ERROR: attempt to get the is-violated value a non-instantiated/non-grounded (i.e. lifted) WITHIN constraint goal description in world state:\n" + worldState);
        }
        // Returns the raw flag as last written by init or evaluate: 0 once the sub-goal has held
        // within the bound, 1 otherwise.
        return worldState.getFunctionValue(this.isViolatedFunctionInstance);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "(within " + this.number + " " + this.goalDesc + ")";
    }    

}

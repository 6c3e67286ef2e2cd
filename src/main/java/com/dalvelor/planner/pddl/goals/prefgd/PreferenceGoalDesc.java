/*
 * Wraps a goal description as a named preference and counts its violations in a numeric fluent.
 * The count is stored in world states, not in this object. A lifted preference is grounded through
 * instantiate, which grounds the inner goal and keeps the same counter function instance. Once
 * grounded, updateIsViolatedValue tests the inner goal in one state and increments the counter in
 * another. addIsViolatedValueIn adds an arbitrary amount to the counter, and
 * setIsViolatedValueToZeroIn resets it.
 */
package com.dalvelor.planner.pddl.goals.prefgd;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionLiteral;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

public class PreferenceGoalDesc implements IGoalDesc {
    private String              name;
    private IGoalDesc           goalDesc;
    private final boolean       evaluable;
    private boolean             isGoalPref;
    private final FunctionInstance         isViolatedFunctionInstance;
    /**
     * Holds the counter instance paired with the value zero; every reset stores this one object
     * into the state instead of building a new literal.
     */
    private final FunctionLiteral          isViolatedFunctionInstanceZeroLiteral; // for fast reset of function values
    
    public PreferenceGoalDesc(String name, IGoalDesc goalDesc, boolean isGoalPref, FunctionInstance isViolatedFunctionInstance) {
        this.name              = name;
        this.goalDesc          = goalDesc;
        // Evaluability is fixed here from the inner goal; instantiate uses it to decide whether
        // grounding is still needed, and the guards below use it to reject lifted preferences.
        this.evaluable         = goalDesc.isEvaluable();
        this.isGoalPref        = isGoalPref;
        this.isViolatedFunctionInstance       = isViolatedFunctionInstance;
        this.isViolatedFunctionInstanceZeroLiteral = new FunctionLiteral(isViolatedFunctionInstance, BigDecimal.ZERO);
    }
   
    /**
     * Once grounded, this returns true whatever the state holds, so a preference never makes an
     * enclosing goal false; its violations are tracked only through the counter.
     */
    public boolean evaluate(ConsistentLiteralSet literals) {
        if (!evaluable) {
            throw new IllegalStateException ("ERROR: attempt to evaluate a non-instantiated/non-grounded (i.e. lifted) preference goal description (prefGD)...");
        }
        else {
        	return true; 
        }
    }

    public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
    	goalDesc.getLiteralsUsed(resultSet);
    }

    /**
     * Adds this wrapper itself, not the inner goal, so callers collect the preference objects
     * whose counters they can then update or reset.
     */
    public void getPrefGDInstancesUsed(Set<PreferenceGoalDesc> resultSet)  {
    	resultSet.add(this);
    }

    /**
     * The inner goal is tested in fromState, while the counter is written into toState. Example:
     * with counter 2 in toState and the goal false in fromState, toState ends with counter 3 and 1
     * is returned. If the goal holds, toState is left untouched and 0 is returned.
     */
    public BigDecimal updateIsViolatedValue(ConsistentLiteralSet fromState, ConsistentLiteralSet toState) {
        if (!evaluable) {
            // The placeholder name "_anonymous" is shown as empty here, in the other error
            // messages and in toString.
            throw new IllegalStateException ("ERROR: attempt to update a non-instantiated/non-grounded (i.e. lifted) is-violated value of a preference goal description [prefGD name: "+(name.equals("_anonymous")?"":name)+"]...");
        }
        else {
        	BigDecimal incr;
        	if (!goalDesc.evaluate(fromState)) {
        		toState.addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, toState.getFunctionValue(isViolatedFunctionInstance).add(BigDecimal.ONE)));
        		incr = BigDecimal.ONE;
        	}
        	else 
        		incr = BigDecimal.ZERO;
        	return incr;
        }
    }
   
    public void addIsViolatedValueIn(ConsistentLiteralSet worldState, BigDecimal value) {
        if (!evaluable) {
            throw new IllegalStateException ("ERROR: attempt to increase the is-violated value of a non-instantiated/non-grounded (i.e. lifted) preference goal description [prefGD name: "+(name.equals("_anonymous")?"":name)+"]...");
        }
        else {
        	// Reads the counter's current value from worldState and replaces it with the sum; for
        	// example, 3 plus a value of 2 stores 5.
        	worldState.addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, worldState.getFunctionValue(isViolatedFunctionInstance).add(value)));
        }
    }
        
    public void setIsViolatedValueToZeroIn(ConsistentLiteralSet worldState) {
    	if (isViolatedFunctionInstance == null) {
    		throw new IllegalStateException ("ERROR: attempt to set a zero is-violated value of a non-instantiated/non-grounded (i.e. lifted) preference goal description [ID: "+(name.equals("_anonymous")?"":name)+"] in the following world state:\n" + worldState);
    	}
    	else {
    		// Replaces whatever counter value the state held with the prebuilt zero literal.
    		worldState.addOrReplaceFunction(this.isViolatedFunctionInstanceZeroLiteral);
    	}
    }

	public IGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
    	// An already grounded preference is returned as is, so the caller shares this same object.
    	PreferenceGoalDesc desc = this;
    	
    	if (!evaluable) {
        	IGoalDesc newSub = (IGoalDesc) goalDesc.instantiate(parameters, objects);
        	// The new wrapper reuses the original counter instance, so every grounding of one
        	// lifted preference reads and writes the same fluent.
        	desc = new PreferenceGoalDesc(this.name, newSub, this.isGoalPref, this.isViolatedFunctionInstance);
    	}
        
        return desc;
    }

    public boolean isEvaluable() {
        return evaluable;
    }

    public String getName() {
        return name;
    }

    public IGoalDesc getGoalDesc() {
        return goalDesc;
    }

    public boolean isGoalPref() {
        return isGoalPref;
    }

	public FunctionInstance getIsViolatedFunctionInstance() {
		return isViolatedFunctionInstance;
	}
	
    public String toString() {
    	// For example, name p1 with goal (at a) prints as (preference p1 (at a)), and an anonymous
    	// one prints as (preference (at a)).
    	return "(preference "+(name.equals("_anonymous")?"":(name + " "))+goalDesc+")";
    }
}

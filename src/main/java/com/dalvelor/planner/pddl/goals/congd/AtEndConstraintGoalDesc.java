/*
 * Tracks an at-end constraint whose is-violated function value mirrors the sub goal's truth at the
 * latest evaluated node and can flip both ways. That value is keyed by the constraint's own object
 * and stored in each node's state. init seeds it in the start state, and evaluate re-evaluates the
 * sub goal at every node with no short cut. Lifted instances have no function instance until
 * instantiate grounds them.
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

public class AtEndConstraintGoalDesc implements IConstraintGoalDesc {

	private final String name;
	private IGoalDesc goalDesc;

	private final boolean evaluable;
	private final FunctionDef isViolatedFunctionDef;
	private final PDDLType prefConNameType;
	private final PDDLObject conGdObj;
	private final FunctionInstance isViolatedFunctionInstance;
	
	private boolean soft;
	
	public AtEndConstraintGoalDesc(String name,	IGoalDesc sub, FunctionDef isViolatedFunctionDef, 
								 PDDLType prefConNameType, PDDLObject conGdObj) {
		this.name = name;
		goalDesc = sub;
		evaluable = (goalDesc.isEvaluable() && conGdObj != null);
		this.isViolatedFunctionDef = isViolatedFunctionDef;
		this.prefConNameType = prefConNameType;
		this.conGdObj = conGdObj;
		if( this.conGdObj == null ) {
			isViolatedFunctionInstance = null;
		}
		else {
			isViolatedFunctionInstance = new FunctionInstance(isViolatedFunctionDef, Arrays.asList((IObjectExpr)conGdObj));
		}
	}

	/**
	 * Returns true because the flag follows the current state, so a sub goal that is false now may
	 * hold at a later node and reset the flag to 0.
	 */
	@Override
	public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode) {
		return true;
	}
	
	@Override
	public void init(ConsistentLiteralSet startState) {
		if( isViolatedFunctionInstance == null ) {
			throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded (i.e. lifted) AT END " +
					   						"constraint goal description...");
		}
		// Seeds the flag from the start state: 0 when the sub goal holds there, 1 when it does
		// not.
		startState.addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, 
												(goalDesc.evaluate(startState) ? BigDecimal.ZERO : BigDecimal.ONE)	) );
	}
	
	@Override
	public boolean evaluate(TreeNode lastNode) {
		if( isViolatedFunctionInstance == null ) {
			throw new IllegalStateException("ERROR: attempt to evaluate a non-instantiated/non-grounded (i.e. lifted) AT END " +
					   						"constraint goal description...");
		}
		
		ConsistentLiteralSet lastState = lastNode.getState();
		// Unlike the always constraints, the sub goal is evaluated even when the flag is already
		// 1, since a later state may satisfy it again.
		boolean isGDtrue = goalDesc.evaluate(lastState);

		// Update the is-violated value only when it disagrees with the current truth of the sub goal description
		if( lastState.getFunctionValue(isViolatedFunctionInstance).signum() == 0 ^ isGDtrue ) {
			lastState.addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, 
							 				(goalDesc.evaluate(lastState) ? BigDecimal.ZERO : BigDecimal.ONE)) );
		}
		// The result is the sub goal's truth in this node alone, whatever the flag held before.
		return isGDtrue;
	}

	@Override
	public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
		goalDesc.getLiteralsUsed(resultSet);
	}

	@Override
	public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> args, Set<PDDLObject> objects) {
		return instantiate(args, objects, "", new HashMap<String, IConstraintGoalDesc>(), 
						   new HashMap<String, Set<PreferenceConstraintGoalDesc>>());
	}
	
	@Override
	public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> args, Set<PDDLObject> objects, String extraName, 
			   							   Map<String, IConstraintGoalDesc> instantiatedConstraintGDs, 
			   							   Map<String, Set<PreferenceConstraintGoalDesc>> instantiatedPreferenceConstraints) {
		IConstraintGoalDesc conGD = this;
		// An already ground instance is returned as is; otherwise the sub goal is grounded, a new
		// object named name plus extraName is made, and the soft setting is copied.
		if( !evaluable ) {
			IGoalDesc newSub = (IGoalDesc)goalDesc.instantiate(args, objects);
			conGD = new AtEndConstraintGoalDesc(name + extraName, newSub, isViolatedFunctionDef,
												prefConNameType, new PDDLObject(name + extraName, prefConNameType));
			conGD.setSoft(soft);
			// Registers the copy in the caller's map under the combined name; a later put with the
			// same name replaces it.
			instantiatedConstraintGDs.put(name + extraName, conGD);
		}
		return conGD;
	}

	@Override
	public boolean isEvaluable() {
		return evaluable;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean isSoft() {
		return soft;
	}

	@Override
	public void setSoft(boolean isSoft) {
		soft = isSoft;
	}
	
	@Override
    public FunctionInstance getIsViolatedFunctionInstance() {
    	 return isViolatedFunctionInstance;
    }
    
	@Override
    public BigDecimal getIsViolatedValueIn(ConsistentLiteralSet worldState) {
    	if( isViolatedFunctionInstance == null ) {
			throw new IllegalStateException("ERROR: attempt to get the is-violated value a non-instantiated/non-grounded (i.e. lifted) " +
											"AT END constraint goal description in world state:\n" + worldState);
		}
    	// Reads the stored flag without re-evaluating the sub goal.
    	return worldState.getFunctionValue(isViolatedFunctionInstance);
    }
	
	public String toString() {
		return "(at end " + goalDesc + ")";
	}

}

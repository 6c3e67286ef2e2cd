/*
 * Tracks an always constraint: its sub goal description must hold in every state along a search
 * path, and one failure is final. The verdict is an is-violated function value keyed by the
 * constraint's own object and stored in each node's state. init seeds that flag in the start
 * state, and evaluate reads and updates it node by node. A lifted instance, built without an
 * object, has no flag until instantiate grounds it.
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

public class AlwaysConstraintGoalDesc implements IConstraintGoalDesc {

	private final String name;
	private IGoalDesc goalDesc;

	/**
	 * True only when the sub goal is evaluable and an object was given; in that case instantiate
	 * returns this instance unchanged.
	 */
	private final boolean evaluable;
	private final FunctionDef isViolatedFunctionDef;
	private final PDDLType prefConNameType;
	private final PDDLObject conGdObj;
	/**
	 * Null for a lifted instance; init, evaluate and getIsViolatedValueIn then throw
	 * IllegalStateException.
	 */
	private final FunctionInstance isViolatedFunctionInstance;
	
	private boolean soft;
	
	public AlwaysConstraintGoalDesc(String name,	IGoalDesc sub, FunctionDef isViolatedFunctionDef, 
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
	 * Returns false because evaluate never resets a set flag to 0, so a false result cannot later
	 * turn true.
	 */
	@Override
	public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode) {
		return false;
	}
	
	@Override
	public void init(ConsistentLiteralSet startState) {
		if( isViolatedFunctionInstance == null ) {
			throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded (i.e. lifted) ALWAYS " +
											"constraint goal description...");
		}
		// Seeds the flag from the start state: 0 if the sub goal already holds there, 1 if it does
		// not, so a start-state failure counts as a violation at once.
		startState.addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, 
			(goalDesc.evaluate(startState) ? BigDecimal.ZERO : BigDecimal.ONE)) );
	}
	
	@Override
	public boolean evaluate(TreeNode lastNode) {
		if( isViolatedFunctionInstance == null ) {
			throw new IllegalStateException("ERROR: attempt to evaluate a non-instantiated/non-grounded (i.e. lifted) ALWAYS " +
					   						"constraint goal description...");
		}
		// If the constraint is already violated for sure, don't re-evaluate the sub goal description...
		boolean isGDtrue;
		if( lastNode.getState().getFunctionValue(isViolatedFunctionInstance).signum() == 1 ) {
			isGDtrue = false;
		}
		else {
			isGDtrue = goalDesc.evaluate(lastNode.getState());
			if( !isGDtrue ) {
				// Writes the flag into this node's own state, so later calls on this path take the
				// short cut above and return false.
				lastNode.getState().addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, BigDecimal.ONE));
			}
		}
		return isGDtrue;
	}

	@Override
	public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
		goalDesc.getLiteralsUsed(resultSet);
	}

	/**
	 * Delegates with an empty name suffix and fresh maps, so only the returned copy survives.
	 */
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
		// An already ground instance is returned as is; otherwise the sub goal is grounded and a
		// new object named name plus extraName is made, from which the new constructor builds the
		// is-violated function instance.
		if( !evaluable ) {
			IGoalDesc newSub = (IGoalDesc)goalDesc.instantiate(args, objects);
			conGD = new AlwaysConstraintGoalDesc(name + extraName, newSub, isViolatedFunctionDef,
												 prefConNameType, new PDDLObject(name + extraName, prefConNameType));
			conGD.setSoft(soft);
			// Registers the copy in the caller's map under the same combined name as its object; a
			// later put with that name replaces it.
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
											"ALWAYS constraint goal description in world state:\n" + worldState);
		}
    	// Reads the stored flag without re-evaluating the sub goal.
    	return worldState.getFunctionValue(isViolatedFunctionInstance);
    }
	
	public String toString() {
		return "(always " + goalDesc + ")";
	}

}

/*
 * Tracks an always-within constraint: whenever the first goal description holds, the second must
 * hold within number depth levels. Two function values keyed by the constraint's object live in
 * each node's state: an is-violated flag and a memory holding the depth of the earliest unanswered
 * first-goal occurrence, or -1. init seeds both in the start state, and evaluate reloads, advances
 * and writes them back at each node, so each branch keeps its own memory. Lifted instances lack
 * both function instances until instantiate grounds them.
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

public class AlwaysWithinConstraintGoalDesc implements IConstraintGoalDesc {

	private final String name;
	/**
	 * Allowed depth gap between the first goal holding and the second goal answering it.
	 */
	private final int number;
	private IGoalDesc goalDesc1;
	private IGoalDesc goalDesc2;

	private final boolean evaluable;
	private final FunctionDef isViolatedFunctionDef;
	private final FunctionDef cgdMemFunctionDef;
	private final PDDLType prefConNameType;
	private final PDDLObject conGdObj;
	private final FunctionInstance isViolatedFunctionInstance;
	private final FunctionInstance cgdMemFunctionInstance;
	
	private BigDecimal cgdMemVal; // -1 = no pending 1st condition
								  // any non-negative value = depth at which the pending 1st condition held
	
	private boolean soft;
	
	public AlwaysWithinConstraintGoalDesc(String name, int number, IGoalDesc sub1, IGoalDesc sub2, 
										  FunctionDef isViolatedFunctionDef, FunctionDef cgdMemFunctionDef, 
										  PDDLType prefConNameType, PDDLObject conGdObj) {
		this.name = name;
		this.number = number;
		goalDesc1 = sub1;
		goalDesc2 = sub2;
		evaluable = (goalDesc1.isEvaluable() && goalDesc2.isEvaluable() && conGdObj != null);
		this.isViolatedFunctionDef = isViolatedFunctionDef;
		this.cgdMemFunctionDef = cgdMemFunctionDef;
		this.prefConNameType = prefConNameType;
		this.conGdObj = conGdObj;
		if( this.conGdObj == null ) {
			isViolatedFunctionInstance = null;
			cgdMemFunctionInstance = null;
		}
		else {
			isViolatedFunctionInstance = new FunctionInstance(isViolatedFunctionDef, Arrays.asList((IObjectExpr)conGdObj));
			cgdMemFunctionInstance = new FunctionInstance(cgdMemFunctionDef, Arrays.asList((IObjectExpr)conGdObj));
		}
	}
	
	/**
	 * Returns false because evaluate never clears the is-violated flag, so a violation found on a
	 * path is final.
	 */
	@Override
	public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode) {
		return false;
	}
	
	@Override
	public void init(ConsistentLiteralSet startState) {
		if( isViolatedFunctionInstance == null ) {
			throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded (i.e. lifted) ALWAYS-WITHIN " +
											"constraint goal description...");
		}
		// The flag starts at 0 whatever the start state holds; a first goal pending there cannot
		// yet be late.
		startState.addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, BigDecimal.ZERO));
		if( goalDesc2.evaluate(startState) ) { // If the GD "after" (i.e. 2) is true, nothing is pending
			cgdMemVal = BigDecimal.ONE.negate();
		}
		else if( goalDesc1.evaluate(startState) ) {
			cgdMemVal = BigDecimal.ZERO;
		}
		else {
			cgdMemVal = BigDecimal.ONE.negate();
		}
		startState.addOrReplaceFunction(new FunctionLiteral(cgdMemFunctionInstance, cgdMemVal) );
	}
	
	@Override
	public boolean evaluate(TreeNode lastNode) {
		if( isViolatedFunctionInstance == null ) {
			throw new IllegalStateException("ERROR: attempt to evaluate a non-instantiated/non-grounded (i.e. lifted) ALWAYS-WITHIN " +
					   						"constraint goal description...");
		}
		boolean result=false;
		// If the constraint is already violated for sure, don't re-evaluate the sub goal descriptions...
		if( lastNode.getState().getFunctionValue(isViolatedFunctionInstance).signum() != 1 ) {
			// Reloads the memory from this node's state because the field is shared by all
			// branches and may hold a value left by another node.
			cgdMemVal=lastNode.getState().getFunctionValue(cgdMemFunctionInstance);
			// A new first-goal occurrence starts a countdown only when none is pending, so the
			// earliest unanswered occurrence keeps its depth.
			if(goalDesc1.evaluate(lastNode.getState())){//star condition holds
				if(cgdMemVal.compareTo(BigDecimal.ZERO)<0){//no * pending yet
					cgdMemVal=BigDecimal.valueOf(lastNode.getDepth());//mem value is the depth of the *
				}
			}
			// The second goal is checked after the first, so both holding in the same node resolve
			// at once: the depth minus itself is 0, which is within any non-negative number.
			if( goalDesc2.evaluate(lastNode.getState()) ){//hash condition holds
				if(cgdMemVal.compareTo(BigDecimal.ONE.negate())>0){//a * is pending
					// Example with number 3 and a pending depth of 2: the second goal at depth 5
					// gives 5 - 2 = 3, which still resolves it.
					if(lastNode.getDepth()-cgdMemVal.intValue()<=number){//and within n of that *
						cgdMemVal=BigDecimal.ONE.negate();//the pending * is resolved
					}
				}
			}
			//Update mem value	
			lastNode.getState().addOrReplaceFunction(new FunctionLiteral(cgdMemFunctionInstance, cgdMemVal));
			//also decide violation of the constraint in this branch if possible
			if( cgdMemVal.compareTo(BigDecimal.ZERO)<0){//no * pending, so not violated
				result=true;
			} else { //a * is pending; once n or more levels passed without a #, the constraint is violated
				// Resolution runs before this check, so a gap equal to number is both the last
				// chance and the deadline. With number 3 and depth 2 pending, depth 4 gives gap 2
				// and stays true, while depth 5 without the second goal gives gap 3 and sets the
				// flag to 1. With number 0, a first goal not answered in its own node is violated
				// at once.
				if( cgdMemVal.compareTo(BigDecimal.ONE.negate())<=0 || lastNode.getDepth()-cgdMemVal.intValue()>=number) {
					//constraint has been seen to be violated, so mark it violated
					lastNode.getState().addOrReplaceFunction(new FunctionLiteral(isViolatedFunctionInstance, BigDecimal.ONE));
				} else {
					//the pending * can still be followed by a # in time
					result=true;
				}
			}
		}
		// Returns false both for a newly found violation and for a path whose flag was already
		// set; in the latter case the memory is left untouched.
		return result;
	}

	@Override
	public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
		goalDesc1.getLiteralsUsed(resultSet);
		goalDesc2.getLiteralsUsed(resultSet);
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
		// Grounds both sub goals and builds a new object named name plus extraName, carrying over
		// number and the soft setting; an already ground instance is returned as is.
		if( !evaluable ) {
			IGoalDesc newSub1 = (IGoalDesc)goalDesc1.instantiate(args, objects);
			IGoalDesc newSub2 = (IGoalDesc)goalDesc2.instantiate(args, objects);
			conGD = new AlwaysWithinConstraintGoalDesc(name + extraName, number, newSub1, newSub2,
													   isViolatedFunctionDef, cgdMemFunctionDef,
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
											"ALWAYS-WITHIN constraint goal description in world state:\n" + worldState);
		}
    	return worldState.getFunctionValue(isViolatedFunctionInstance);
    }
	
	public String toString() {
		return "(always-within " + number + " " + goalDesc1 + " " + goalDesc2 + ")";
	}

}

/*
 * Declares the contract for constraint goal descriptions that are checked along a path of
 * search-tree nodes rather than in a single state. Implementations keep their progress in function
 * values stored inside the world state. init seeds those values in the start state, and evaluate
 * updates them at each node.
 */
package com.dalvelor.planner.pddl.goals;

import com.dalvelor.planner.mcp.TreeNode;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.prefcongd.PreferenceConstraintGoalDesc;
import com.dalvelor.planner.pddl.literals.ILiteralOperation;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

public interface IConstraintGoalDesc extends ILiteralOperation {

	public String getName();
	public boolean isSoft();
	public void setSoft(boolean isSoft);
	
	public void init(ConsistentLiteralSet startState);
	public boolean evaluate(TreeNode lastNode);
	public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> args, Set<PDDLObject> objects, 
			String extraName, Map<String, IConstraintGoalDesc> instantiatedConstraintGDs, Map<String, Set<PreferenceConstraintGoalDesc>> instantiatedPreferenceConstraints);

	public FunctionInstance getIsViolatedFunctionInstance();
	public BigDecimal getIsViolatedValueIn(ConsistentLiteralSet worldState);
	
	/**
	 * Lets a caller tell a false result that is final from one that a later node may still turn
	 * true.
	 */
	public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode);
	
}

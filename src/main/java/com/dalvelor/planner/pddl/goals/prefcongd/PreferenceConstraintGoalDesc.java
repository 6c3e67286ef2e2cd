package com.dalvelor.planner.pddl.goals.prefcongd;

import com.dalvelor.planner.mcp.TreeNode;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.congd.AtEndConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** An implementation of an IConstraintGoalDesc for preferences. It is grounded when a preference
 * object is given, and lifted otherwise. */
public class PreferenceConstraintGoalDesc implements IConstraintGoalDesc {

	/** The name of the preference. */
	private final String name;
	/** Whether or not this preference can be treated as a soft constraint. */
	private boolean soft;
	/** The constraint goal description (i.e. when the preferences is counted as violated). */
	private IConstraintGoalDesc conGoalDesc;
	
	/** The function instance holding the is-violated value (null if lifted). */
	private final FunctionInstance isViolatedFunctionInstance;
	/** The following function definition is used to instantiate the {@code isViolatedFunctionInstance} variable. */
	private final FunctionDef isViolatedFunctionDef;
	
	/** The object instance of this preference (bound to the first argument of the abstract definition). Used to
	 *  create {@code isViolatedFunctionInstance}.
	 */
	private final PDDLObject prefConGdObj;
	
	/** The preference name argument type, which is the type used in the function. */
	private final PDDLType prefConNameType;
	
	/** The function literal representing the value of the is-violated function when the
	 * preference is not violated (i.e. it's equal to zero).
	 */
	private final FunctionLiteral isViolatedFunctionInstanceZeroLiteral;
	
	/** Basically, if this is true, it means you can evaluate this directly. */
	private final boolean evaluable;
	
	/** Creates a preference constraint goal description; it is lifted if {@code prefConGdObj} is null.
	 * @param name The name of the preference.
	 * @param conGoalDesc The constraint goal description (i.e. when the preferences is counted as violated).
	 * @param isViolatedFunctionDef The definition of the function that signals whether or not the preference
	 *  is violated.
	 * @param prefConNameType The preference name argument type.
	 * @param prefConGdObj The object instance
	 */
	public PreferenceConstraintGoalDesc(String name, IConstraintGoalDesc conGoalDesc,
			FunctionDef isViolatedFunctionDef, PDDLType prefConNameType, PDDLObject prefConGdObj)
	{
		this.name = name;
		this.conGoalDesc = conGoalDesc;
		
		// Evaluable only when the inner constraint is evaluable and an object grounds this
		// preference.
		this.evaluable = this.conGoalDesc.isEvaluable() && prefConGdObj != null;
		
		this.isViolatedFunctionDef = isViolatedFunctionDef;
		this.prefConNameType = prefConNameType;		
		this.prefConGdObj = prefConGdObj;
		
		// A lifted preference has no is-violated function instance, so init, evaluate and the
		// is-violated accessors throw until it is instantiated.
		if (this.prefConGdObj == null) {
			this.isViolatedFunctionInstance = null;
			
			this.isViolatedFunctionInstanceZeroLiteral = null;
		}
		else {
			// The is-violated function is applied to a single argument, the preference object.
			this.isViolatedFunctionInstance = new FunctionInstance(
				isViolatedFunctionDef, 
				Arrays.asList(new IObjectExpr[] {
					prefConGdObj
				})
			);
			
			// Built once here and reused by setIsViolatedValueToZeroIn instead of creating a
			// literal on each reset.
			this.isViolatedFunctionInstanceZeroLiteral = new FunctionLiteral(
				isViolatedFunctionInstance, BigDecimal.ZERO
			);
		}		
	}
	
	/** Creates a constraint version of the given grounded (not lifted) PreferenceGoalDesc. */
	public PreferenceConstraintGoalDesc(PreferenceGoalDesc prefGD, int postfix) {
		this.name = prefGD.getName();
		
		this.isViolatedFunctionInstance = prefGD.getIsViolatedFunctionInstance();
		this.isViolatedFunctionDef = (FunctionDef)isViolatedFunctionInstance.getDefinition();
		
		//used to reset the is-violated value to zero...
		this.isViolatedFunctionInstanceZeroLiteral = new FunctionLiteral(
			isViolatedFunctionInstance, BigDecimal.ZERO
		);
		
		// This relies on the function's first declared argument being a FormalArgument and the
		// instance's first argument being a PDDLObject.
		this.prefConNameType = ((FormalArgument) isViolatedFunctionDef.getArguments().get(0)).getType();
		this.prefConGdObj = (PDDLObject) isViolatedFunctionInstance.getArguments().get(0);
		
		// The inner at-end constraint gets its own object, named e.g. "_cgd-p-3" for name "p" and
		// postfix 3. Its is-violated function instance is therefore separate from the one this
		// wrapper increments.
		this.conGoalDesc = new AtEndConstraintGoalDesc(
			"_cgd-" + name + "-" + postfix, prefGD.getGoalDesc(), isViolatedFunctionDef,
			prefConNameType, new PDDLObject("_cgd-" + name + "-" + postfix, prefConNameType)
		);
		
		// Only the inner constraint is marked soft; this wrapper's own soft flag keeps its default
		// of false.
		this.conGoalDesc.setSoft(true);
		
		this.evaluable = prefGD.isEvaluable();
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean canBecomeTrueLaterIfFalseNow(TreeNode lastNode) {
		return true;
	}
	
	/** {@inheritDoc} */
	@Override
	public void init(ConsistentLiteralSet startState) {
		if (isViolatedFunctionInstance == null) {
			throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded (i.e. lifted) preference constraint goal description [ID: " + (name.equals("_anonymous") ? "" : name) +"]...");
		}
		
		// compareTo ignores scale, so an inner value of 1 or 1.00 both count as violated. Each
		// such call adds one to this preference's is-violated value, so the counts accumulate.
		if (conGoalDesc.getIsViolatedValueIn(startState).compareTo(BigDecimal.ONE) == 0) {
			startState.addOrReplaceFunction(
					new FunctionLiteral(
							isViolatedFunctionInstance,
							startState.getFunctionValue(isViolatedFunctionInstance).add(BigDecimal.ONE)
					)
			);
		}
	}
		
	/** {@inheritDoc} */
	@Override
	public boolean evaluate(TreeNode lastNode) {
		if (isViolatedFunctionInstance == null) {
			throw new IllegalStateException("ERROR: attempt to initialize a non-instantiated/non-grounded (i.e. lifted) preference constraint goal description [ID: " + (name.equals("_anonymous") ? "" : name) +"]...");
		}
		
		// Same rule as in init: an inner value of exactly one adds one to the count stored in the
		// node's state.
		if (this.conGoalDesc.getIsViolatedValueIn(lastNode.getState()).compareTo(BigDecimal.ONE) == 0) {
			//increment the function
			lastNode.getState().addOrReplaceFunction(
					new FunctionLiteral(
							isViolatedFunctionInstance,
							lastNode.getState().getFunctionValue(isViolatedFunctionInstance).add(BigDecimal.ONE)
					)
			);
		}	
		
		//preference-wrapped constraints always count as satisfied; a violation only
		//increases the is-violated value
		return true;
	}
	
	/** {@inheritDoc} */
	@Override
	public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
		conGoalDesc.getLiteralsUsed(resultSet);
	}
	
	/** {@inheritDoc} */
	@Override
	public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
		// The postfix is empty and the maps are fresh, so the recorded instances are discarded
		// once this call returns.
		return instantiate(parameters, objects, "", new HashMap<String, IConstraintGoalDesc>(), new HashMap<String, Set<PreferenceConstraintGoalDesc>>());
	}

	/** {@inheritDoc} */
	@Override
	public IConstraintGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects,
			String postfix, Map<String, IConstraintGoalDesc> conGdInstances,
			Map<String, Set<PreferenceConstraintGoalDesc>> prefConGdInstances)
	{
		PreferenceConstraintGoalDesc prefConGD = this;
	
		//only a lifted description needs to be grounded
		if (!evaluable) {
			IConstraintGoalDesc newSub = conGoalDesc.instantiate(parameters, objects, postfix, conGdInstances, prefConGdInstances);
			// The new grounding's object carries the preference name, so every grounding of one
			// preference uses the same object name.
			prefConGD = new PreferenceConstraintGoalDesc(name, newSub, isViolatedFunctionDef, prefConNameType, new PDDLObject(name, prefConNameType));
			// A new instance starts with soft false, so the flag must be carried over.
			prefConGD.setSoft(this.soft);
			
			//record the preference...
			if (prefConGdInstances.containsKey(name)) {
				prefConGdInstances.get(name).add(prefConGD);
			}
			else {
				prefConGdInstances.put(name, new HashSet<PreferenceConstraintGoalDesc>(Arrays.asList(new PreferenceConstraintGoalDesc[] { prefConGD })));
			}
		}
		
		return prefConGD;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEvaluable() {
		return evaluable;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** Returns the constraint goal description (i.e. when the preferences is counted as violated). */
	public IConstraintGoalDesc getConGoalDesc() {
		return conGoalDesc;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSoft() {
		return soft;
	}

	/** {@inheritDoc} */
	@Override
	public void setSoft(boolean soft) {
		this.soft = soft;
	}

	/** {@inheritDoc} */
	@Override
	public FunctionInstance getIsViolatedFunctionInstance() {
		return isViolatedFunctionInstance;
	}

	/** {@inheritDoc} */
	@Override
	public BigDecimal getIsViolatedValueIn(ConsistentLiteralSet worldState) {
		if (isViolatedFunctionInstance == null) {
			throw new IllegalStateException("ERROR: attempt to get the is-violated value of a non-instantiated/non-grounded (i.e. lifted) preference constraint goal description [ID: " + (name.equals("_anonymous") ? "" : name) +"] in the following world state:\n" + worldState);
		}
		
		return worldState.getFunctionValue(isViolatedFunctionInstance);
	}
	
	/** Sets the is-violated value of this preference to zero in the given world state. */
	public void setIsViolatedValueToZeroIn(ConsistentLiteralSet worldState) {
		if (isViolatedFunctionInstance == null) {
			throw new IllegalStateException("ERROR: attempt to set a zero is-violated value of a non-instantiated/non-grounded (i.e. lifted) preference constraint goal description [ID: " + (name.equals("_anonymous") ? "" : name) +"] in the following world state:\n" + worldState);
		}
		
		// Overwrites any accumulated count with the shared zero literal.
		worldState.addOrReplaceFunction(isViolatedFunctionInstanceZeroLiteral);
	}
	
	@Override
	/** {@inheritDoc} */
	public String toString() {
		return "(preference " + (name.equals("_anonymous") ? "" : name + " ") + conGoalDesc + ")";
	}
}

package com.dalvelor.planner.pddl.actions;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.beliefstate.exception.InconsistentLiteralException;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionDef;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionLiteral;
import com.dalvelor.planner.pddl.literals.predicates.PredicateDef;
import com.dalvelor.planner.pddl.literals.predicates.PredicateInstance;
import com.dalvelor.planner.pddl.literals.predicates.PredicateLiteral;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.types.PDDLType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A joint action made of one action instance per agent.
 */
public class ActionInstanceCombination implements IAction{
	
	//------------------------------Members--------------------------------Start-----//
	private final List<ActionInstance> 		actionCombination;
	/**
	 * The agent is the first argument of each action. If two actions share an agent, the later one
	 * in the list replaces the earlier one here.
	 */
	private final HashMap<PDDLObject, ActionInstance> agentsActionInstances; //Agent (first action argument) -> Corresponding ActionInstance 
	private final FunctionInstance totalTime;
	//This set of predicate literal instances is temporarily inserted to a belief state in isExecutableIn(...) while checking combined action preconditions.
	private final Set<PredicateLiteral> progressivePredicateLiterals;
	//-----------------------------Members---------------------------------End-----//
	
	public ActionInstanceCombination(final List<ActionInstance> actionCombination){
		this.actionCombination = actionCombination;
		this.agentsActionInstances = new HashMap<>(actionCombination.size());
		this.totalTime = new FunctionInstance(
							new FunctionDef("total-time", new ArrayList<>(), new PDDLType("number")), new ArrayList<>());
		
		this.progressivePredicateLiterals = new HashSet<>(actionCombination.size());
		// Each action adds a true predicate named after itself with its own arguments. This lets
		// one member's precondition test whether a given action is part of the same joint action.
		for(ActionInstance ai : actionCombination){
			//Predicate named after the action, with the action's arguments
			this.progressivePredicateLiterals.add(
					new PredicateLiteral(new PredicateInstance(new PredicateDef(ai.getDefinition().getName(), ai.getDefinition().getArguments()), ai.getArguments()), 
										 true));
			this.agentsActionInstances.put((PDDLObject)ai.getArguments().get(0), ai);
		}
	}
	
	
	/**
	 * Returns the instantiated actions from which this combined action was generated from...
	 */
	public List<ActionInstance> getActionCombination(){
		return actionCombination;
	}
	
	/**
	 * Gets and returns the instantiated action belonging to the agent provided in the argument...
	 */
	public ActionInstance getAgentsActionInstance(PDDLObject agent){
		return agentsActionInstances.get(agent);
	}
	
	
	@Override
	public boolean isExecutableIn(final ConsistentLiteralSet startState) throws InconsistentLiteralException{
		boolean preconditions = true;
		int i;
		
		//Temporarily add the progressive predicates to the state
		for(PredicateLiteral ppl : progressivePredicateLiterals)
			startState.addOrReplacePredicate(ppl);
		
		// Evaluation stops at the first failing precondition. The progressive predicates are
		// removed afterwards either way, so startState leaves the check without them.
		for(i=0; i< actionCombination.size(); i++){
			if(!actionCombination.get(i).getPreCondition().evaluate(startState)){
				preconditions = false;
				break;
			}
		}
		
		//Remove the progressive predicates again
		for(PredicateLiteral ppl : progressivePredicateLiterals)
			startState.removePredicateInstance(ppl.getInstance());
		
		//If action preconditions all hold...
		if(preconditions){
			ConsistentLiteralSet endState_i, endState_j;
			//TODO Check! Why it does not check from i+1 to j->n... I think j should be initialised to i+1!? Now, it checks aa, ab, ac, ..., bb, bc, ..., cc, ...
			for(i=0; i< actionCombination.size(); i++){
				// Every action is performed separately on the unchanged start state. Pairs of
				// outcomes are then compared in both directions against that start state, and one
				// inconsistent pair rejects the whole combination.
				endState_i = actionCombination.get(i).performIn(startState);
				for(int j=i; j < actionCombination.size(); j++){
					endState_j = actionCombination.get(j).performIn(startState);
					if( ( endState_i.inconsistentWith(endState_j, startState) ) ||
							( endState_j.inconsistentWith(endState_i, startState) ) ){
						return false;
					}
				}
			}
			
			return true;
		}else{
			return false;
		}
	}

	@Override
	public ConsistentLiteralSet performIn(final ConsistentLiteralSet startStateIn) throws InconsistentLiteralException{
		// Copied so the caller's state is never changed.
		ConsistentLiteralSet startState 				= new ConsistentLiteralSet(startStateIn);
		ConsistentLiteralSet endState					= startState;
		
		//Perform action instances in a one after another manner...
		for(ActionInstance ai : actionCombination){
			// Each effect is applied to a fresh copy of the previous result, so later actions see
			// the effects of earlier ones and the list order matters.
			endState = new ConsistentLiteralSet(startState);
			ai.getEffect().apply(startState, endState);
			startState	= endState;	//Note that this is not copied... Do not ever mutate startState... 
		}
		
		//TODO: this is as if action durations are constant value of 1 yet...
		if(endState.getFunctionValue(totalTime) != null){
			endState	.addOrReplaceFunction(
							new FunctionLiteral(
								totalTime,		
								endState.getFunctionValue(totalTime).add(BigDecimal.ONE)
							)
						);
		}
		
		return endState;
		
	}


	@Override
	public Set<LiteralInstance> getInputLitInstances() {
		// Collected into a set, so literal instances shared by several actions appear once.
		Set<LiteralInstance> result = new HashSet<>();
		for(ActionInstance ai : actionCombination)
			result.addAll(ai.getInputLitInstances());
		
		return result;
	}
	


	/**
	 * @see {@link IAction#getPrefGDInstancesUsedInPreconditions(Set)}
	 */
	@Override
	public void getPrefGDInstancesUsedInPreconditions(final Set<PreferenceGoalDesc> resultSet){
		//Get PrefGDInstances in each of the included ActionInstance objects
		for(ActionInstance ai : actionCombination)
			ai.getPreCondition().getPrefGDInstancesUsed(resultSet);
	}


	@Override
	public String toString(){
		// At least one action is required; an empty combination throws IndexOutOfBoundsException
		// here.
		String result = "(" + actionCombination.get(0).toString();
		for(int i=1; i < actionCombination.size(); i++)
			result += " " + actionCombination.get(i).toString();
		
		return result + ")";
	}


	
}

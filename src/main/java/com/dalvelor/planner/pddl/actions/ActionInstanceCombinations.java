package com.dalvelor.planner.pddl.actions;

import com.dalvelor.planner.pddl.parser.exception.IllDefinedProblemException;
import com.dalvelor.planner.pddl.types.PDDLObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contains all the possible combinations of the agents' action instances. Combinations are not stored but
 * generated on demand: an index is decoded as a mixed-radix number whose digits select one action instance
 * per agent.
 */
public final class ActionInstanceCombinations implements IActions {

	private final Map<PDDLObject, ActionInstances> 		agentActionInstances;
	private final List<PDDLObject>						agents;
	
	//Number of action instances per agent; used as the bases of the mixed-radix index
	private final List<Integer>							argNums;
	
	private int 										size;
	
	/**
	 * Constructs the combinations of the action instances of all the given agents.
	 * Note that the number of combinations grows exponentially with the number of agents!
	 * 
	 * @throws IllDefinedProblemException 
	 */
	public ActionInstanceCombinations(final Map<PDDLObject, ActionInstances> agentActionInstances) throws IllDefinedProblemException{
		this.agentActionInstances 	= agentActionInstances;
		// The agent order is fixed here. Position i in agents, argNums and the decoded digits
		// always refers to the same agent.
		this.agents 				= new ArrayList<PDDLObject>(agentActionInstances.keySet());
		this.argNums				= new ArrayList<>(agentActionInstances.size());
		int actionInstancesNum; 
		
		this.size = 1;
		for(PDDLObject agent : agents){
			actionInstancesNum = agentActionInstances.get(agent).size();
			
			argNums.add(actionInstancesNum);
				
			// The size is the product of the per-agent counts, e.g. counts 2, 3 and 4 give 24
			// combinations. Any agent with no action instances makes the size 0. A product past
			// the int range throws.
			this.size = Math.multiplyExact(this.size, actionInstancesNum);
		}
	}
	
	
	
	@Override
	public final int size(){
		return size;
	}


	public final List<Integer> getArgNums(){
		return argNums;
	}
	
	/**
	 * Performs mixed radix decoding to find combination of action instances relating to the agents.
	 * 
	 * @param idx specific index of the combination...
	 */
	@Override
	public final ActionInstanceCombination get(final int idx) {
		// Valid indices are 0 to size-1; with size 0 every index is rejected.
		if(idx < 0 || idx > (size-1))
			throw new IndexOutOfBoundsException("Input idx (" + idx + ") is out of bounds. It should be in range [0,"+ (size-1) +"]...");
		
		//instantiate new list to hold set of concrete action instances that are jointly executed by the agents
		List<ActionInstance> ail = new ArrayList<>(argNums.size());
		
		//Index of the chosen action instance for each agent
		List<Integer> aiIdxs = decimal2MixedRadix(idx,argNums);
		
		//Take each agent's chosen action instance and put it to the list
		for(int i=0; i < aiIdxs.size(); i++){
			// Digit i selects the action instance of agents.get(i).
			ail.add(agentActionInstances.get(agents.get(i)).get(aiIdxs.get(i).intValue()));
		}
		
		return new ActionInstanceCombination(ail);
	}
	
	//TODO Preprocess into other mixed radix counter class
	public final List<Integer> decimal2MixedRadix(int val, List<Integer> bases){
		if(bases.size() == 0){
			throw new IllegalArgumentException("Input bases must be a non-empty list...");
		}
		
		int value = val;
		ArrayList<Integer> res = new ArrayList<>(bases.size());
		int maxValue=1;
		
		// The last base is the least significant digit. For example, 17 with bases [2,3,4] gives
		// 17%4=1 then 4%3=1 then 1%2=1, i.e. [1,1,1].
		for(int i=bases.size()-1; i >= 0; i--){ 
			if( bases.get(i) < 1)
				throw new IndexOutOfBoundsException("Index " + i + " in bases-list (" + bases.get(i) + ") is zero or negative...");
			maxValue *= bases.get(i);
			
			res.add(0, value % bases.get(i));
			value /= bases.get(i);
		}
		
		// The range is checked only after the loop, because maxValue is known only once every base
		// has been multiplied in.
		if(val >= maxValue || val < 0){
			throw new IllegalArgumentException("Input value " + val + " is out of the [0," + (maxValue-1) + "] range, given bases " + bases + "...");
		}
		
		return res;
	}
	
	public final int mixedRadix2Decimal(List<Integer> values, List<Integer> bases){
		if(values.size() != bases.size() || values.size() == 0 || bases.size() == 0){
			throw new IllegalArgumentException("Inputs must be non-empty list of the same length...");
        }

        int res = 0;
        for(int i=0; i<bases.size(); i++){
        	if(bases.get(i) < 1)
        		throw new IndexOutOfBoundsException("Index " + i + " in bases-list (" + bases.get(i) + ") is zero or negative...");
        	if(values.get(i) > bases.get(i)-1 || values.get(i) < 0)
        		throw new IndexOutOfBoundsException("Input value " + values.get(i) + " at index " + i + " in the values-list is out of the [0," + (bases.get(i)-1) + "] range...");
        	
        	// This is the inverse of decimal2MixedRadix with the first entry most significant. For
        	// example, [1,1,1] with bases [2,3,4] gives ((1*3)+1)*4+1 = 17.
        	res = (res * bases.get(i)) + values.get(i);
        }
        
        return res;
	}
	
	

}

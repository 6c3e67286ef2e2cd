package com.dalvelor.planner.pddl.actions;

import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.Problem;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.parser.exception.IllDefinedProblemException;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.types.PDDLType;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exposes every grounding of the kept action definitions as one indexed list. Instances of
 * definition 0 come first, then those of definition 1, and so on. When the total count is at most
 * the threshold, all instances are built up front. Otherwise each one is built on request in get
 * and held in a bounded cache.
 */
public final class ActionInstances implements IActions {
	
	/** Default size of the cache. */
	private static final int MAX_CACHE_SIZE = 1000;
	
	/** Default threshold for the max possible number of action instances. */
	private static final int THRESHOLD = 2000;

	/** The actual parameter that defines the maximum number of possible action instance, above which 
	 * actions instances are cached. */
	private int actualThreshold;
	
	/** The actual maximum size of the cache. A non positive value indicates an unlimited capacity. */
	private int actualMaxCacheSize;
	
	/** The domain. */
	private final Domain domain;
	
	/** The problem. */
	private final Problem problem;
	
	/** The agent that will invoke the actions. It may be specified or not. */
	private final PDDLObject agent;
	
	/** The {@code object} type instance. */
	private final PDDLType objT;
	
	/** Mapping from types to a list with the objects that belong to the corresponding type or to one of its subtypes. */
	private final HashMap<PDDLType,ArrayList<PDDLObject>> objectsByType;
	
	/** The {@link ActionDef action definitions} that appear in the domain. */
	private final List<ActionDef> actionDefs;
	
	/** The number of {@link ActionInstance action instances} per {@link ActionDef action definition}. */
	private final int[] actionDefInstanceNums;
	
	/**  The number of all known action instances in the domain (with some binding). */
	private int size;
		
	/** A list storing the number of possible objects that match the types of each {@link ActionDef action definition}'s 
	 * {@code i}-th argument (or the corresponding position if the agent is specified). */
	private final List<List<Integer>> argNums;

	/** The cache. Specified only when the problem has too many action instances. */
	private HashMap<Integer,ActionInstance> cache;
	
	/** The list of all action instances. Specified only when the problem has not too many action instances. */
	private List<ActionInstance> allActionInstances;
	
	/**
	 * The standard constructor.
	 * @param domain The domain.
	 * @param problem The problem.
	 * @param agent The agent that will invoke the actions. It may be specified or not.
	 * @throws IllDefinedProblemException Thrown when the action instances cannot be created for the problem.
	 */
	public ActionInstances(Domain domain, Problem problem, PDDLObject agent) throws IllDefinedProblemException {
		
		this.actualThreshold = ActionInstances.THRESHOLD;
		this.actualMaxCacheSize = ActionInstances.MAX_CACHE_SIZE;
		
		this.domain = domain;
		this.problem = problem;
		this.agent = agent;
		
		// We initialize objectsByType objects that appear in the problem and their types
		this.objT = domain.getTypeByName("object");
		this.objectsByType = new HashMap<PDDLType,ArrayList<PDDLObject>>(domain.getTypes().size());
		PDDLType type;
		// Each object is listed under its own type and under every ancestor type, so a lookup by
		// an argument's type also yields objects of its subtypes. Objects without a type go under
		// objT only.
		for (IObjectExpr o : problem.getObjects()) {
			type = ((PDDLObject)o).getType();
			if(type==null){
				if(this.objectsByType.containsKey(this.objT)) {
					this.objectsByType.get(this.objT).add(((PDDLObject)o));
				}else{
					this.objectsByType.put(this.objT, new ArrayList<PDDLObject>(Arrays.<PDDLObject>asList((PDDLObject)o)));
				}
			}else{
				while (type!=null) {
					if(this.objectsByType.containsKey(type)) {
						this.objectsByType.get(type).add(((PDDLObject)o));
					}else {
						this.objectsByType.put(type, new ArrayList<PDDLObject>(Arrays.<PDDLObject>asList((PDDLObject)o)));
					}
					PDDLType ptype = type.getParentType();
					// A root type not named "object" still gets its objects listed under objT, so
					// untyped arguments, which fall back to objT, match every object.
					if(ptype==null && !type.getName().equalsIgnoreCase("object")){
						if(this.objectsByType.containsKey(this.objT)) {
							this.objectsByType.get(this.objT).add(((PDDLObject)o));
						}else{
							this.objectsByType.put(this.objT, new ArrayList<PDDLObject>(Arrays.<PDDLObject>asList((PDDLObject)o)));
						}
					}
					type = ptype;
				}
			}
		}
		// Every domain type gets a list, possibly empty, so the lookups below find a list for any
		// argument type of the domain. An empty list makes the count for that definition zero.
		for (PDDLType pt : this.domain.getTypes()) {
			if (!this.objectsByType.containsKey(pt)) {
				this.objectsByType.put(pt, new ArrayList<PDDLObject>());
			}
		}
		
		// We keep all the action definitions or those potentially available to the agent.
		if(this.agent==null){
			this.actionDefs = domain.getActionDefs();
		}else {
			this.actionDefs = problem.getActionDefs(this.agent);
		}
		
		
		// We find the number of all action instances. We have one for the i-th action definition for each possible binding:
		// NOTE: It corresponds to the cartesian product of the objects that have a matching type with each of the arguments
		this.actionDefInstanceNums = new int[this.actionDefs.size()];
		this.size = 0;
		this.argNums = new ArrayList<List<Integer>>(this.actionDefs.size());
		int adn, j;
		for (int i = 0; i < this.actionDefs.size(); i++) {
			adn = 1;
			List<FormalArgument> args = this.actionDefs.get(i).getArguments();
			List<Integer> argNumsi = new ArrayList<Integer>(args.size());
			for(j=0; j<args.size(); j++) {
				// With an agent, the first argument is always bound to it, so it counts as a
				// single choice.
				if(j==0 && this.agent!=null) {
					argNumsi.add(1);
				}else {
					PDDLType argjType = args.get(j).getType();
					if(argjType==null) {
						argjType = this.objT;
					}
					// The count is the product of the candidate counts. For example, argument
					// types with 3 and 4 objects give 12 instances, and a definition with no
					// arguments gives 1.
					adn *= this.objectsByType.get(argjType).size();
					argNumsi.add(this.objectsByType.get(argjType).size());
				}
			}
			this.argNums.add(argNumsi);
			this.actionDefInstanceNums[i] = adn;
			this.size += adn;
		}
		// This invariant is kept here and in setActualThreshold: cache is non-null exactly when
		// size exceeds the threshold, and allActionInstances is non-null exactly otherwise.
		if(this.size<=this.actualThreshold) {
			this.cache = null;
			this.allActionInstances = this.createActionInstances(this.domain, this.problem, this.agent);
		}else {
			this.cache = new HashMap<Integer,ActionInstance>(this.actualMaxCacheSize);
		}
	}

	@Override
	public final int size() {
		return this.size;
	}
	
	public final int[] getActionDefInstanceNums() {
		return this.actionDefInstanceNums;
	}

	public final Map<PDDLType, ArrayList<PDDLObject>> getTom() {
		return this.objectsByType;
	}
	
	public final List<List<Integer>> getArgNums() {
		return this.argNums;
	}

	public final int getActualThreshold() {
		return this.actualThreshold;
	}

	public final void setActualThreshold(int newThreshold) throws IllDefinedProblemException {
		// Compare against the old threshold before it is overwritten. The mode changes only when
		// size lands on the other side of the new threshold.
		if(this.size > this.actualThreshold && this.size <= newThreshold) {
			this.cache = null;
			this.allActionInstances = this.createActionInstances(this.domain, this.problem, this.agent);
		}else if(this.size <= this.actualThreshold && this.size > newThreshold) {
			this.allActionInstances = null;
			// A non-positive maximum means an unlimited cache, which starts at the default capacity.
			this.cache = new HashMap<Integer,ActionInstance>(Math.max(this.actualMaxCacheSize, 0));
		}
		this.actualThreshold = newThreshold;
	}	
	
	public final int getActualMaxCacheSize() {
		return this.actualMaxCacheSize;
	}

	public final void setActualMaxCacheSize(int newMaxCacheSize) {
		// A positive maximum below the cache's size drops the surplus entries in iteration order,
		// which is arbitrary for a HashMap; a non-positive one leaves the cache unlimited.
		if(newMaxCacheSize > 0 && this.cache!=null && this.cache.size() > newMaxCacheSize) {
			Iterator<Map.Entry<Integer, ActionInstance>> cacheIterator = this.cache.entrySet().iterator();
			int remainingEntriesToRemove = this.cache.size() - newMaxCacheSize;
			while(cacheIterator.hasNext() && remainingEntriesToRemove>0) {
				cacheIterator.next();
				cacheIterator.remove();
				remainingEntriesToRemove--;
			}
		}
		this.actualMaxCacheSize = newMaxCacheSize;
	}
	
	@Override
	public final ActionInstance get(int idx) {
		if(idx<0 || idx>this.size-1) {
			throw new IndexOutOfBoundsException("Input idx ("+idx+") is out of bounds. It should be in range [0,"
					+(this.size-1)+"]...");
		}
		ActionInstance ai = null;
		if(this.size > this.actualThreshold){
			if(!this.cache.containsKey(idx)){
				// First we find the correct action def
				int i = 0;
				int ridx = 0;
				// Walks the running totals. For example, with counts (2,6,3) and idx 5: 5 is not
				// below 2, so ps becomes 2; 5 is below 8, so this is definition 1 with ridx 3.
				for(int ps=0; i<this.actionDefInstanceNums.length; i++){
					if(idx < this.actionDefInstanceNums[i]+ps){
						ridx = idx-ps;
						break;
					}
					ps += this.actionDefInstanceNums[i];
				}
				// Now we find the different bindings
				List<IObjectExpr> actualArgs = new ArrayList<IObjectExpr>(this.argNums.get(i).size());
				// A definition without arguments has an empty base list, which decimal2MixedRadix
				// rejects, so its instance gets no arguments. Decoding makes the last argument the
				// fastest-changing digit, the same order getPossibleArguments produces, so both
				// modes map an index to the same binding.
				if(this.argNums.get(i).size()>0) {
					List<Integer> parvalIdxs = this.decimal2MixedRadix(ridx, this.argNums.get(i));
					for (int k = 0; k < this.argNums.get(i).size(); k++){ 
						// The agent position has base 1, so its digit is always 0 and is ignored.
						if(k==0 && this.agent!=null) {
							actualArgs.add(this.agent);
						}else{
							PDDLType argkType = this.actionDefs.get(i).getArguments().get(k).getType();
							if(argkType==null) {
								argkType = this.objT;
							}
							actualArgs.add(this.objectsByType.get(argkType).get(parvalIdxs.get(k)));
						}
					}
				}
				ai = new ActionInstance(this.actionDefs.get(i), actualArgs, this.problem.getObjects());
				// A non-positive maximum never evicts, so the cache is then unlimited.
				if(this.cache.size()==this.actualMaxCacheSize && this.actualMaxCacheSize>0){
					this.cache.remove(this.cache.keySet().toArray()[0]); // Removing an arbitrary element is OK!!!
				}
				this.cache.put(idx, ai);
			}else{
				ai = this.cache.get(idx);
			}
		}else {
			ai = this.allActionInstances.get(idx);
		}
		return ai;
	}
	
	/**
	 * Transforms the input decimal value (i.e. represented using the 10-based radix), to a mixed radix of the 
	 * specified bases. The first time an index in the bases-list is zero or negative, an exception will be thrown...
	 * The length of the input {@code bases} list must be at least one.<br>
	 * e.g. for value 6 and base-list (2,2,2) we get the list (1,1,0), but for value 13 and base-list (3,4,5) 
	 * we get (0,2,3).
	 * @param val The value in the decimal system (i.e. represented using the 10-based radix).
	 * @param bases The bases to which the specified decimal value needs to be transformed.
	 * @return Returns an ordered list of integers corresponding to the indexes of each mixed-radix. The length of the 
	 * returned list is the same as the length of the input bases-list.
	 * @throws IllegalArgumentException Throws an exception if the bases-list is empty or the value is negative or 
	 * too large for the given bases.
	 * @throws IndexOutOfBoundsException Throws an exception if a base is zero or negative.
	 */
	public final List<Integer> decimal2MixedRadix(int val, List<Integer> bases) {					
		if(bases.size()==0){
			throw new IllegalArgumentException("Input bases must be a non-empty list...");
		}		
		int value = val;
		ArrayList<Integer> res = new ArrayList<Integer>(bases.size());
		int maxValue = 1;
		// Digits are produced from the last base, the least significant, to the first. For
		// example, 13 with bases (3,4,5): 13%5=3, then 2%4=2, then 0%3=0, giving (0,2,3).
		for (int i = bases.size() - 1; i >= 0; i--) {			
			if(bases.get(i)<1) {
				throw new IndexOutOfBoundsException("Index "+i+" in bases-list ("+bases.get(i)+") is zero or negative...");
			}				
			maxValue *= bases.get(i);
			res.add(0, (value % bases.get(i)));			
			value = value / bases.get(i);
		}
		// The range check comes after the loop because maxValue is complete only once every base
		// has been multiplied in.
		if (val >= maxValue || val < 0){
			throw new IllegalArgumentException("Input value "+val+" is out of the [0,"+(maxValue-1)+
					"] range, given bases " + bases + "...");
		}		
		return res;
	}
	
	/**
	 * Transforms the input representation to the corresponding decimal value.
	 * The size of the inputs must be the same and at least one.<br>
	 * e.g. for value-list (1,1,0) and base-list (2,2,2) we get 6, but for value-list (0,2,3) and base-list (3,4,5) 
	 * we get 13.
	 * @param values The list representing the mixed-radices of the value. Each index in this list corresponds to the same 
	 * index in the input {@code bases} list. Any index in the bases-list that is zero or negative, leads to exception 
	 * thrown. 
	 * @param bases The bases from which the original value was transformed.
	 * @return The representation of the specified value in the decimal system.
	 * @throws IllegalArgumentException Throws an exception if the lists are empty or have different sizes.
	 * @throws IndexOutOfBoundsException Throws an exception if a base is zero or negative or a value is out of 
	 * range for its base.
	 */
	public final int mixedRadix2Decimal(List<Integer> values, List<Integer> bases) {
		if(values.size() != bases.size() || values.size() == 0 || bases.size() == 0){
			throw new IllegalArgumentException("Inputs must be non-empty list of the same length...");
		}
		int res = 0;
		for (int i = 0; i < bases.size(); i++) {
			if(bases.get(i)<1) {
				throw new IndexOutOfBoundsException("Index "+i+" in bases-list ("+bases.get(i)+") is zero or negative...");
			}
			if(values.get(i) > bases.get(i)-1 || values.get(i) < 0){
				throw new IndexOutOfBoundsException("Input value "+values.get(i)+" at index "+i+
						" in the values-list is out of the [0,"+(bases.get(i)-1)+"] range...");
			}
			// Horner evaluation: (0,2,3) with bases (3,4,5) gives 0, then 0*4+2=2, then 2*5+3=13.
			res = res * bases.get(i) + values.get(i);
		}
		return res;
	}
	
	private final List<ActionInstance> createActionInstances(Domain domain, Problem problem, PDDLObject agent) 
			throws IllDefinedProblemException {
		List<ActionInstance> instances = new ArrayList<ActionInstance>();
		Set<PDDLObject> allObjects = problem.getObjects();
		// The order of definitions and bindings here must match the index layout decoded in get.
		for (ActionDef action : this.actionDefs) {
			List<List<IObjectExpr>> allowedActualArgs = this.getPossibleArguments(action, agent);
			for (List<IObjectExpr> actualArgs : allowedActualArgs) {
				ActionInstance instance = new ActionInstance(action, actualArgs, allObjects);
				instances.add(instance);
			}
		}
		return instances;
	}

	private final List<List<IObjectExpr>> getPossibleArguments(ActionDef actionDef, PDDLObject agent) 
			throws IllDefinedProblemException {
		List<IObjectExpr> initPS = new ArrayList<IObjectExpr>();
		List<List<IObjectExpr>> result = new ArrayList<List<IObjectExpr>>();
		List<FormalArgument> arguments = actionDef.getArguments();
		// No arguments yields a single empty binding, matching the count of 1 from the
		// constructor.
		if(arguments.size()==0){
			result.add(initPS);
		}else{
			int j = 0;
			if(agent!=null) {
				j = 1;
				initPS.add(agent);
			}
			// Each pass extends every partial binding with each object of the next argument's
			// type, so the last argument changes fastest. An empty type list leaves no bindings,
			// matching a count of 0.
			result.add(initPS);
			for (int i = j; i < arguments.size(); i++) {
				List<List<IObjectExpr>> newSolns = new ArrayList<List<IObjectExpr>>();
				for (List<IObjectExpr> argsSoFar : result) {
					PDDLType argiType = arguments.get(i).getType();
					if(argiType==null) {
						argiType = this.objT;
					}
					for (PDDLObject obj : this.objectsByType.get(argiType)) {
						List<IObjectExpr> newArgList = new ArrayList<IObjectExpr>(argsSoFar);
						newArgList.add(obj);
						newSolns.add(newArgList);
					}
				}
				result = newSolns;
			}
		}
		return result;
	}
}

package com.dalvelor.planner.pddl.beliefstate;

import com.dalvelor.planner.pddl.beliefstate.exception.InconsistentLiteralException;
import com.dalvelor.planner.pddl.literals.Literal;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionLiteral;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionLiteral;
import com.dalvelor.planner.pddl.literals.predicates.PredicateInstance;
import com.dalvelor.planner.pddl.literals.predicates.PredicateLiteral;
import com.dalvelor.planner.pddl.types.PDDLObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a set of consistent literals, i.e. no literal instance has more than one value.
 *
 */
public class ConsistentLiteralSet {
	
	/**
	 * Scratch variables for inconsistentWith. They carry nothing between calls, but all calls on
	 * one instance share them, so such calls must not overlap.
	 */
	private FunctionLiteral funcLit;
	private FunctionLiteral funcLitStart;
	private ObjectFunctionLiteral objFuncLit;
	private ObjectFunctionLiteral objFuncLitStart;
	private PredicateLiteral predLit;
	
	/**
	 * Maps a function to a literal (i.e. its value at this BeliefState in PDDL).  
	 */
	private Map<FunctionInstance, FunctionLiteral> functionValues;

	/**
	 * Maps an object-function to a literal (i.e. its value at this BeliefState in PDDL).  
	 */
	private Map<LiteralInstance, ObjectFunctionLiteral> objectFunctionValues;

	/**
	 * Maps a predicate to a literal (truth value). Note that closed world assumption is NOT made, meaning any missing 
	 * predicate is unknown.
	 */
	private Map<PredicateInstance, PredicateLiteral> predicateValues;

	/**
	 * Literals that hold as a result of applying derived predicates axioms to the current state.
	 */
	private Map<PredicateInstance, PredicateLiteral> derivedPredicateValues;
	
	/**
	 * Constructor of an empty literal-set/belief state.
	 */
	public ConsistentLiteralSet() {
		// An empty state leaves every predicate unknown, not false.
		this.functionValues = new HashMap<FunctionInstance, FunctionLiteral>();
		this.objectFunctionValues = new HashMap<LiteralInstance, ObjectFunctionLiteral>();
		this.predicateValues = new HashMap<PredicateInstance, PredicateLiteral>();
		this.derivedPredicateValues = new HashMap<PredicateInstance, PredicateLiteral>();
	}

	/**
	 * This constructor is used for copying another set.<br>
	 * Object function literals are copied; predicate and function literals are shared with the source. 
	 * Derived predicate values are not copied.
	 */
	public ConsistentLiteralSet(ConsistentLiteralSet source) throws InconsistentLiteralException {				
		// Function and predicate literals are shared with the source, since literals are treated
		// as immutable. Object function literals are duplicated, and duplicate keys cannot arise
		// because the source map already has unique keys. Derived values start empty and have to
		// be recomputed.
		this.functionValues = new HashMap<FunctionInstance, FunctionLiteral>(source.functionValues);
		this.objectFunctionValues = new HashMap<LiteralInstance, ObjectFunctionLiteral>();
		for(ObjectFunctionLiteral l : source.objectFunctionValues.values()){
			this.addObjectFunction(new ObjectFunctionLiteral(l));
		}
		this.predicateValues = new HashMap<PredicateInstance, PredicateLiteral>(source.predicateValues);
		this.derivedPredicateValues = new HashMap<PredicateInstance, PredicateLiteral>();
	}

	/**
	 * Creates a new {@link ConsistentLiteralSet CLS}.
	 * 
	 * @param literals A collection with the corresponding literals (Predicates, Functions, ObjectFunctions).
	 * @throws InconsistentLiteralException Thrown when two of the given literals have the same instance.
	 */
	public ConsistentLiteralSet(Collection<? extends Literal> literals) throws InconsistentLiteralException {

		this.functionValues = new HashMap<FunctionInstance, FunctionLiteral>();
		this.objectFunctionValues = new HashMap<LiteralInstance, ObjectFunctionLiteral>();
		this.predicateValues = new HashMap<PredicateInstance, PredicateLiteral>();
		this.derivedPredicateValues = new HashMap<PredicateInstance, PredicateLiteral>();

		for(Literal l : literals) {
			if(l instanceof PredicateLiteral) {
				this.addPredicate((PredicateLiteral)l);
			}else if(l instanceof FunctionLiteral) {
				this.addFunction((FunctionLiteral)l);
			}else{
				// Anything that is neither a predicate nor a function literal is cast to
				// ObjectFunctionLiteral, so any other Literal type fails here with a
				// ClassCastException.
				this.addObjectFunction((ObjectFunctionLiteral)l);
			}
		}
	}
	
	/**
	 * Adds another literal to this literal-set/belief state.<br>
	 * Literal instances are treated as immutable, so a reference is copied/used-in-place after the literal is added.
	 * 
	 * @param l New literal to be added in this ConsistentLiteralSet.
	 */
	public void addLiteral(Literal l) throws InconsistentLiteralException {
		if(l instanceof PredicateLiteral) {
			this.addPredicate((PredicateLiteral)l);
		}else if(l instanceof FunctionLiteral) {
			this.addFunction((FunctionLiteral)l);
		}else{
			this.addObjectFunction((ObjectFunctionLiteral)l);
		}				
	}
	
	/**
	 * Adds a new literal to the literal set. It will either add an entry, if there is no literal with
	 * the same {@link LiteralInstance#getDefinition literalDef} and {@link LiteralInstance#getSignature signature}, 
	 * or it will replace the value.

	 * @param l New literal.
	 */
	public void addOrReplaceLiteral(Literal l) {
		if(l instanceof PredicateLiteral) {
			this.addOrReplacePredicate((PredicateLiteral)l);
		}else if(l instanceof FunctionLiteral) {
			this.addOrReplaceFunction((FunctionLiteral)l);
		}else{
			this.addOrReplaceObjectFunction((ObjectFunctionLiteral)l);
		}				
	}
	
	/**
	 * Adds another literal for a predicate in this literal belief state.
	 * 
	 * @param literal New predicate literal to be added in this state.
	 */
	public void addPredicate(PredicateLiteral literal) 
			throws InconsistentLiteralException {
		LiteralInstance key = literal.getInstance(); 
		// A second literal for the same instance is rejected even when its value is equal. Use
		// addOrReplacePredicate to overwrite.
		if (this.predicateValues.containsKey(key)) {
			throw new InconsistentLiteralException("literal " + key.getDefinition().getName());
		}
		this.predicateValues.put((PredicateInstance) key, literal);
	}

	/**
	 * Removes the literal for a predicate instance in this literal belief state.
	 * 
	 * @param key The key of the predicate instance to remove.
	 */
	public void removePredicateInstance(LiteralInstance key) {
		// The key must be a PredicateInstance or the cast fails. Removing an absent key does
		// nothing.
		this.predicateValues.remove((PredicateInstance) key);
	}
	
	/**
	 * Adds another literal for a function in this literal belief state.
	 * 
	 * @param literal New function literal to be added in this state.
	 */
	public void addFunction(FunctionLiteral literal) 
			throws InconsistentLiteralException {
		LiteralInstance key = literal.getInstance(); 
		if (this.functionValues.containsKey(key)) {
			throw new InconsistentLiteralException("literal " + key.getDefinition().getName());
		}
		this.functionValues.put((FunctionInstance) key, literal);
	}
	
	/**
	 * Adds another literal for an object function in this literal belief state.
	 * 
	 * @param literal New object function literal to be added in this state.
	 */
	public void addObjectFunction(ObjectFunctionLiteral literal)
			throws InconsistentLiteralException {
		LiteralInstance key = literal.getInstance(); 
		if (this.objectFunctionValues.containsKey(key)) {
			throw new InconsistentLiteralException("literal " + key.getDefinition().getName());
		}
		this.objectFunctionValues.put(key, literal);
	}
	
	/**
	 * Adds a new predicate literal to the literal set. It will either add an entry, if there is no literal with
	 * the same {@link LiteralInstance#getDefinition literalDef} and {@link LiteralInstance#getSignature signature}, 
	 * or it will replace the value.
	 * 
	 * @param literal New predicate literal.
	 */
	public void addOrReplacePredicate(PredicateLiteral literal) {
		LiteralInstance key = literal.getInstance(); 
		this.predicateValues.put((PredicateInstance) key, literal);
	}		
	
	/**
	 * Adds a new function literal to the literal set. It will either add an entry, if there is no literal with
	 * the same {@link LiteralInstance#getDefinition literalDef} and {@link LiteralInstance#getSignature signature}, 
	 * or it will replace the value.
	 * 
	 * @param literal New function literal.
	 */
	public void addOrReplaceFunction(FunctionLiteral literal) {
		LiteralInstance key = literal.getInstance();
		this.functionValues.put((FunctionInstance) key, literal);
	}
	
	/**
	 * Adds a new object function literal to the literal set. It will either add an entry, if there is no literal with
	 * the same {@link LiteralInstance#getDefinition literalDef} and {@link LiteralInstance#getSignature signature}, 
	 * or it will replace the value.
	 * 
	 * @param literal New function literal.
	 */
	public void addOrReplaceObjectFunction(ObjectFunctionLiteral literal) {
		LiteralInstance key = literal.getInstance();
		this.objectFunctionValues.put((ObjectFunctionInstance) key, literal);
	}
	
	/**
	 * Adds or replaces a literal for a derived predicate in this literal belief state.
	 * 
	 * @param literal New predicate literal to be added in this state.
	 */
	public void addOrReplaceDerivedPredicate(PredicateLiteral literal) {
		LiteralInstance key = literal.getInstance(); 
		this.derivedPredicateValues.put((PredicateInstance) key, literal);
	}
	
	/**
	 * Removes all derived predicate literals from this state.
	 */
	public void resetDerivedPredicates() {
		// Clear before recomputing, because addOrReplaceDerivedPredicate only overwrites the
		// instances it is given.
		this.derivedPredicateValues.clear();
	}
	
	/**
	 * Returns a set containing all Predicate Literals.
	 * 
	 * @return A set containing all Predicate Literals.
	 */
	public Set<PredicateLiteral> getPredicateLiterals() {
		// Returns a fresh set on each call, so changing it does not change this state.
		return new HashSet<PredicateLiteral>(this.predicateValues.values());
	}

	/**
	 * Returns a set containing all Function Literals.
	 * 
	 * @return A set containing all Function Literals.
	 */
	public Set<FunctionLiteral> getFunctionLiterals() {
		return new HashSet<FunctionLiteral>(this.functionValues.values());
	}
	
	/**
	 * Returns a set containing all Object Function Literals.
	 * 
	 * @return A set containing all Object Function Literals.
	 */
	public Set<ObjectFunctionLiteral> getObjectFunctionLiterals() {
		return new HashSet<ObjectFunctionLiteral>(this.objectFunctionValues.values());
	}
	
	/**
	 * Returns a set containing all Literals.
	 * 
	 * @return A set containing all Literals.
	 */
	public Set<Literal> getLiterals() {
		// Derived predicate literals are not included.
		Set<Literal> result = new HashSet<Literal>(predicateValues.values());
		result.addAll(this.functionValues.values());
		result.addAll(this.objectFunctionValues.values());
		return result;
	}
	
	/**
	 * Returns the truth value for this predicate instance.
	 *  
	 * @param p Predicate instance.
	 * @return {@code True} if the literal is true. {@code False} when the literal is false or unknown.
	 */
	public boolean getPredicateValue(PredicateInstance p) {
		PredicateLiteral literal = this.predicateValues.get(p);
		// Unknown reads as false here. getPredicateValueOW tells the two apart.
		return literal == null ? false : literal.getValue();
	}
	
	/**
	 * Returns the truth value for this predicate instance.
	 *  
	 * @param p Predicate instance.
	 * @return {@code 1} if the literal is true, {@code -1} if the literal is false, and {@code 0} when the literal
	 * 			is unknown.
	 */
	public int getPredicateValueOW(PredicateInstance p) {
		PredicateLiteral literal = this.predicateValues.get(p);
		return literal == null ? 0 : (literal.getValue() ? 1 : -1);
	}
	
	/**
	 * Returns the real value for a function instance.
	 * 
	 * @param f The function instance.
	 * @return Returns the real value for a function instance, or null if function is undefined.
	 */
	public BigDecimal getFunctionValue(FunctionInstance f){
		FunctionLiteral literal = this.functionValues.get(f);
		return literal == null ? null : literal.getValue();
	}
	
	/**
	 * Returns the value (object) for an object function instance.
	 * 
	 * @param f The object function instance.
	 * @return Returns the object for an object function instance, or {@code undefined} if function is undefined.
	 */
	public PDDLObject getObjectFunctionValue(ObjectFunctionInstance f){
		ObjectFunctionLiteral literal = this.objectFunctionValues.get(f);
		// Never null: an undefined value comes back as a new object named "undefined".
		return literal == null ? new PDDLObject("undefined") : literal.getValue();
	}
	
	/**
	 * Checks if derived predicate instance has a value stored in the state.
	 * 
	 * @param p Predicate instance.
	 * @return True if there is a stored value for the derived predicate.
	 */
	public boolean hasDerivedValue(PredicateInstance p){
		return this.derivedPredicateValues.containsKey(p);
	}
	
	/**
	 * Returns the truth value for this derived predicate instance.
	 *  
	 * @param p Predicate instance.
	 * @return {@code True} if the literal is true. {@code False} when the literal is false or unknown.
	 */
	public boolean getDerivedPredicateValue(PredicateInstance p) {
		PredicateLiteral literal = this.derivedPredicateValues.get(p);
		return literal == null ? false : literal.getValue();
	}
	
	/**
	 * Trivial check for inconsistencies in the literal values throughout the valid path.<br>
	 * <br>
	 * A predicate differing in the end state is an inconsistency. A function value differing in the end state is an 
	 * inconsistency unless the start state defines it and it matches either of the two values.
	 * 
	 * @param otherEndState State after the valid path with potential function changes...
	 * @param sameStartState State before the valid path...
	 * @return {@code True} if there's an inconsistency, i.e. when the values don't match the expected ones...
	 */
	public boolean inconsistentWith(ConsistentLiteralSet otherEndState, ConsistentLiteralSet sameStartState) {
		// Only instances defined in both states are compared. An instance missing from the other
		// state is never an inconsistency.
		for (Map.Entry<PredicateInstance, PredicateLiteral> pred : this.predicateValues.entrySet()) {
			this.predLit = otherEndState.predicateValues.get(pred.getKey());
			if (this.predLit != null && !this.predLit.equals(pred.getValue())) {
				return true;
			}
		}
		for (Map.Entry<FunctionInstance, FunctionLiteral> func : this.functionValues.entrySet()) {
			this.funcLit = otherEndState.functionValues.get(func.getKey());
			this.funcLitStart = sameStartState.functionValues.get(func.getKey());
			// A differing function value is tolerated only when the start state defines it and it
			// equals one of the two values. For example, with this at 5 and other at 7, a start
			// value of 5 or 7 gives no inconsistency, while a start value of 3, or none, gives
			// one.
			if(funcLit != null && !funcLit.equals(func.getValue())
					&& (funcLitStart == null || (!funcLit.equals(funcLitStart) && !funcLitStart.equals(func.getValue())))) {
				return true;
			}
		}
		for (Map.Entry<LiteralInstance, ObjectFunctionLiteral> oFunc : this.objectFunctionValues.entrySet()) {
			this.objFuncLit = otherEndState.objectFunctionValues.get(oFunc.getKey());
			this.objFuncLitStart = sameStartState.objectFunctionValues.get(oFunc.getKey());
			// The same rule applies to object function values.
			if(objFuncLit != null && !objFuncLit.equals(oFunc.getValue())
					&& (objFuncLitStart == null || (!objFuncLit.equals(objFuncLitStart) && !objFuncLitStart.equals(oFunc.getValue())))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Trivial check for inconsistencies between the literal values of this state and another one.<br>
	 * <br>
	 * Any literal instance defined in both states with different values is an inconsistency.<br>
	 * 
	 * @param other State after the valid path with potential function changes...
	 * @return {@code True} if there's an inconsistency, i.e. when the values don't match the expected ones...
	 */
	public boolean inconsistentWith(ConsistentLiteralSet other) {
		// Unlike the three-state form, any differing value defined in both states counts, with no
		// start state to excuse it.
		for (Map.Entry<PredicateInstance, PredicateLiteral> pred : this.predicateValues.entrySet()) {
			this.predLit = other.predicateValues.get(pred.getKey());
			if (this.predLit != null && !this.predLit.equals(pred.getValue())) {
				return true;
			}
		}
		for (Map.Entry<FunctionInstance, FunctionLiteral> func : this.functionValues.entrySet()) {
			this.funcLit = other.functionValues.get(func.getKey());
			if(funcLit != null && !funcLit.equals(func.getValue())) {
				return true;
			}
		}
		for (Map.Entry<LiteralInstance, ObjectFunctionLiteral> oFunc : this.objectFunctionValues.entrySet()) {
			this.objFuncLit = other.objectFunctionValues.get(oFunc.getKey());
			if(objFuncLit != null && !objFuncLit.equals(oFunc.getValue())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		
		// Prints "(and\t" before the first literal, a tab before each later one, a newline after
		// each and a closing ")". An empty set prints just ")". Literal order follows HashSet
		// iteration.
		String sep = "(and\t";
		StringBuffer result = new StringBuffer();
		
		Set<Literal> literals = getLiterals();
		
		for(Literal l : literals){
			result.append(sep).append(l).append("\n");
			sep = "\t";
		}

		return result.append(")").toString();
	}
}

/*
 * Holds a parsed PDDL domain with its requirements, types, constants, functions, predicates,
 * actions, agent types, constraints and preferences, plus name-keyed lookups. The constructor
 * builds the constant, function and predicate indexes from the collections it receives, while the
 * type index is stored exactly as passed. toString writes the domain back out as PDDL text,
 * section by section, omitting internal entries such as the no-op action and certain reserved
 * types and functions.
 */
package com.dalvelor.planner.pddl;

import com.dalvelor.planner.pddl.actions.ActionDef;
import com.dalvelor.planner.pddl.goals.IConstraintGoalDesc;
import com.dalvelor.planner.pddl.literals.ILiteralOperation;
import com.dalvelor.planner.pddl.literals.functions.FunctionDef;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.literals.predicates.PredicateDef;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.types.PDDLType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Domain {
	public static final boolean CASE_SENSITIVE = true;

		/* ---------------------- member variables ------------------ */
		
		private final String name;
		private final List<String> requirements;
		private final List<PDDLType> types;
		private final Set<PDDLObject> constants;
		private final List<FunctionDef> functions;
		private final List<PredicateDef> predicates;
		private List<ActionDef> actionDefs;
		private final Set<PDDLType> agentTypes;
		private final Map<String,IConstraintGoalDesc> constraintDefs;
		private final Map<String,Set<ILiteralOperation>> preferenceDefs;
		
		private final Map<String, PDDLType> typesByName;
		private final Map<String, IObjectExpr> constByName;
		private final Map<String, FunctionDef> funcsByName;
		private final Map<String, PredicateDef> predsByName;
		
		/* ---------------------- constructors ---------------------- */
		/**
		 * Sole constructor
		 * @param name
		 * @param requirements
		 * @param types
		 * @param typesByName
		 * @param constants
		 * @param functions
		 * @param predicates
		 * @param actionDefs
		 * @param agentTypes
		 * @param constraintDefs
		 * @param preferenceDefs
		 */
		public Domain(	String name, 
						List<String> requirements,
						List<PDDLType> types, 
						Map<String,PDDLType> typesByName,
						Set<PDDLObject> constants,
						List<FunctionDef> functions,
						List<PredicateDef> predicates,
						List<ActionDef> actionDefs,
						Set<PDDLType> agentTypes,
						Map<String,IConstraintGoalDesc> constraintDefs,
						Map<String,Set<ILiteralOperation>> preferenceDefs ){
			// A null function list becomes an empty list so that the index loop and toString can
			// iterate it. Constants and predicates get no such default and are iterated below as
			// received.
			if( functions == null ) functions = Collections.emptyList();
			
			this.name = name;
			this.requirements = requirements;
			this.types = types;
			this.constants = constants;
			this.functions = functions;
			this.predicates = predicates;
			this.actionDefs = actionDefs;
			this.agentTypes = agentTypes;
			this.constraintDefs = constraintDefs;
			this.preferenceDefs = preferenceDefs;
			
			// A non-empty type list gets the root type object appended if equals finds it absent.
			// This changes the list that was passed in, so that list must be mutable. A null or
			// empty list is left untouched.
			if (types!=null && !types.isEmpty()) {
				PDDLType objType = new PDDLType("object");
				if (!types.contains(objType)) {
					types.add(objType);
				}
			}
			
			
			// The type index is kept as given, so the object type appended above is not inserted
			// into it here.
			this.typesByName = typesByName;
			
			// Each index maps a name to its definition, and a later entry with a duplicate name
			// replaces an earlier one. Constants are cast to PDDLObject to read their name.
			constByName = new HashMap<String, IObjectExpr>();
			for( IObjectExpr c : constants )
				constByName.put( ((PDDLObject)c).getName(), c );
			funcsByName = new HashMap<String, FunctionDef>();
			for( FunctionDef d : functions )
				funcsByName.put( d.getName(), d );
			predsByName = new HashMap<String, PredicateDef>();
			for( PredicateDef p : predicates )
				predsByName.put( p.getName(), p );
		}
		
		/**
		 * Get the list of action definitions for this domain
		 * @return
		 */
		public List<ActionDef> getActionDefs(){
			return actionDefs;
		}	
		/**
		 * actionDefs is the only non-final field, so the action set can be swapped after
		 * construction. simpleReachabilityHeuristics reads it through getActionDefs.
		 */
		public void setActionDefs(List<ActionDef> actionDefs){
			this.actionDefs=actionDefs;
		}	
		/**
		 * Get the set of types of agents assigned to perform actions
		 * @return
		 */
		public Set<PDDLType> getAgentTypes(){
			return agentTypes;
		}
		
		/**
		 * Get the constraints by name
		 * @return
		 */
		public Map<String,IConstraintGoalDesc> getConstraintDefs(){
			return constraintDefs;
		}
		
		/**
		 * Get the preferences by name
		 * @return
		 */
		public Map<String,Set<ILiteralOperation>> getPreferenceDefs(){
			return preferenceDefs;
		}
		
		/* ---------------------- Getters / Setters ----------------- */
		public List<FunctionDef> getFunctions() {
			return functions;
		}
		
		public FunctionDef getFunctionByName( String name ) {
			return funcsByName.get( name );
		}
		
		public String getName() {
			return name;
		}
		public List<PredicateDef> getPredicates() {
			return predicates;
		}
		
		public PredicateDef getPredicateByName( String name ) {
			return predsByName.get( name );
		}
		
		public List<String> getRequirements() {
			return requirements;
		}
		public List<PDDLType> getTypes() {
			return types;
		}
		/**
		 * Answers from the index handed to the constructor, so a name absent there yields null
		 * even if that type is in the type list.
		 */
		public PDDLType getTypeByName( String name ) {
			return typesByName.get( name );
		}
				
		public Map<String, PDDLType> getTypesByName() {
			return typesByName;
		}
		
		public Set<PDDLObject> getConstants() {
			return constants;
		}
		
		public IObjectExpr getConstantByName( String name ) {
			return constByName.get( name );
		}
		
		/**
		 * Output the complete PDDL formatted representation of this domain;
		 */
		@Override
		public String toString(){
			// Each section is built as its own string by concatenation, then all are joined in
			// PDDL order: header, requirements, types, constants, predicates, functions,
			// constraints, actions and a closing parenthesis. The requirements and types sections
			// are always written, even when empty.
			String domainStr= "(define (domain "+this.name+")\n";
			
			String reqStr = "(:requirements";
			for( String r : requirements )
				reqStr+= " "+r;
			reqStr+=")\n";
			
			String typeStr = "(:types";
			String pt;
			for (PDDLType t:types) {
				// The root type object and the internal _prefcon-name type are not declared. A
				// parentless type t is written as "t - object".
				if( t.getName().equals( "object" ) || t.getName().equals( "_prefcon-name" ))
					continue;
				if (t.getParentType() == null) // no parent type: write object
					pt = "object";
				else
					pt = t.getParentType().getName();
				typeStr+=" "+t+" - "+pt;
			}
			typeStr+=")\n";

			int constNum=0;
			String constStr = "(:constants\n";
			for (IObjectExpr c:constants) {
				// Constants of type _prefcon-name are skipped. constNum counts only the constants
				// written, so the section can be dropped when every constant was skipped.
				if( ((PDDLObject)c).getType().getName().equals( "_prefcon-name" ))
					continue;
				constNum++;
				constStr+= "\t"   +c  +" - "+((PDDLObject)c).getType()+"\n";
			}
			constStr+= ")\n";
			if(constNum==0)constStr = "";  // omit the section when there are no constants
			
			String predStr = "";
			// Predicates, functions and constraints each get a section only when their collection
			// is non-empty. The functions section is still emitted, with no entries, if every
			// function is one of the four skipped names.
			if (!predicates.isEmpty()) {
				predStr =  "(:predicates\n";
				for (PredicateDef p : predicates)
					predStr+= "\t"+p+"\n";
				predStr+=  ")\n";
			}
			
			String funcStr = "";
			if (!functions.isEmpty()) {
				funcStr =  "(:functions\n";
				for (FunctionDef f : functions)
				{
					// These four function names are left out of the written declarations.
					if( f.getName().equals("total-time") ||
						f.getName().equals("total-cost") ||
						f.getName().equals("is-violated") ||
						f.getName().equals("_cgd-mem") )
						        continue;
					funcStr+= "\t"+f+"\n";
				}
				funcStr+=  ")\n";
			}
			
			String consStr = "";
			if (!constraintDefs.isEmpty()) {
				consStr = "(:constraints\n";
				for (IConstraintGoalDesc c : constraintDefs.values())
					consStr+= "\t"+c+"\n";
				consStr+=  ")\n";
			}
			
			String actStr = "";
			// Actions have no enclosing section; each one's own string is appended, surrounded by
			// newlines.
			for (ActionDef ad:actionDefs )
				if( !ad.getName().equals("no-op") ) // skip the no-op action
					actStr+= "\n"+ad+"\n";
			
			return domainStr+reqStr+typeStr+constStr+predStr+funcStr+consStr+actStr+")";
		}
}

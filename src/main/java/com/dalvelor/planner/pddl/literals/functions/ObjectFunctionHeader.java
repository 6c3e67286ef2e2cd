/*
 * The lifted form of an object-valued function application. Its formal arguments may be variables,
 * constant objects or nested object functions. It cannot be evaluated itself. instantiate resolves
 * each argument to build a ground ObjectFunctionInstance, and only that result can be evaluated
 * against a state.
 */
package com.dalvelor.planner.pddl.literals.functions;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectFunctionHeader implements IObjectExpr {
	private final FunctionDef definition;	//TODO consider making the definition a parameter to the instantiate method
	private final List<FormalArgument> arguments;
	
	public ObjectFunctionHeader(FunctionDef definition, List<FormalArgument> arguments) {
		this.definition = definition;
		this.arguments = arguments;
		
		//formal arguments may include constants (includes objects and object-functions when instantiated)
	}

	public PDDLObject evaluate(ConsistentLiteralSet literals) {
		// The lifted form has no evaluation of its own; callers must instantiate it first.
		throw new UnsupportedOperationException("Object-function headers are not evaluable (object-function "+definition.getName()+")");
	}

	public boolean isEvaluable() {
		return false;
	}

	public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
		// Collecting used literals is likewise refused, since no ground arguments exist yet.
		throw new UnsupportedOperationException("Object-function headers are not evaluable (object-function "+definition.getName()+")");
	}

	public IObjectExpr instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
		// instantiate any rigid formal arguments (as objects or object-functions) using the given rigid objects in instantiation data
		List<IObjectExpr> actualArgs = new ArrayList<IObjectExpr>(arguments.size());
		IObjectExpr obj;
		
		for (FormalArgument argument : arguments) {
			// A constant argument becomes a new PDDLObject built from the argument's name and
			// type.
			if (argument.isObject()) {
				obj = new PDDLObject(argument.getName(), argument.getType());
			}
			else if (argument.isObjectFluent()) {
				// A nested object function is grounded recursively with the same parameters and
				// objects.
				obj = (IObjectExpr) argument.getObjectExpression().instantiate(parameters, objects);
			}
			else {
				obj = parameters.get(argument);
				// Any other argument is a variable that must be bound. For example, with ?t bound
				// to truck1, (loc ?t) becomes (loc truck1); if ?t is unbound, this throws.
				if (obj == null) { 
					throw new IllegalStateException("No parameter-value supplied for argument "+argument+" in object-function '"+definition.getName()+"'");
				}
			}
			
			actualArgs.add(obj);
    	}
    
		return new ObjectFunctionInstance(definition, actualArgs);
	}
	
	public String toString() {
        String argString = "";
        String sep = "";
        for (int i=0; i<arguments.size(); i++) {
            // A nested object function prints as its expression, and every other argument prints
            // by name.
            argString += sep+(arguments.get(i).isObjectFluent() ? arguments.get(i).getObjectExpression() : arguments.get(i).getName());
            sep = " ";
        }

        return "("+definition.getName()+" "+argString+")";
	}

}

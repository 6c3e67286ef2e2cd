/*
 * Describes a function by its name, its formal arguments and its result type. Equality first
 * requires exactly the same class and then defers to the base definition's comparison.
 */
package com.dalvelor.planner.pddl.literals.functions;

import com.dalvelor.planner.pddl.literals.MethodDef;
import com.dalvelor.planner.pddl.types.PDDLType;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.List;

public class FunctionDef extends MethodDef {
	private PDDLType type;

	public FunctionDef(String name, List<FormalArgument> arguments, PDDLType type) {
		super(name, arguments);
		setType(type);
	}
	
	public PDDLType getType() {
		return type;
	}

	public void setType(PDDLType type) {
		this.type = type;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		}
		else if (obj == null || getClass() != obj.getClass()) { 
			// The exact class test means a FunctionDef never equals an object of a different
			// class, even one with the same name and arguments.
			result = false;
		}
		else {
			result = super.equals(obj);
		}
		
		return result;
	}
	
    public String toString() {
        String argString = "";
        String sep = "";
        List<FormalArgument> arguments = this.getArguments();
        for (int i=0; i<arguments.size(); i++) {
            argString += sep+arguments.get(i);
            sep = " ";
        }

        String retString = this.getName()+" "+argString;
        // With arguments printing as ?a and ?b and type number, this gives (distance ?a ?b) -
        // number; with no arguments it gives (distance ) - number.
        retString = "("+retString+") - "+type;

        return retString;
    }

}

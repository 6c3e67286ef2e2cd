/*
 * Records that an object-valued function takes a given object as its value. The constructor checks
 * the target and value kinds and fixes once whether the effect is applicable, meaning both sides
 * are evaluable. instantiate() substitutes action parameters and builds a new effect, whose
 * constructor recomputes that flag. apply() and getLiteralsUsed() may only be called on an
 * applicable effect and throw otherwise.
 */
package com.dalvelor.planner.pddl.effects;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionDef;
import com.dalvelor.planner.pddl.literals.functions.FunctionHeader;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionHeader;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.ObjectFunctionLiteral;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectAssignEffect implements IEffect
{
    private final IObjectExpr target;
    private final IObjectExpr value;

    private final boolean applicable;

    public ObjectAssignEffect( IObjectExpr target, IObjectExpr value )
    {
        // The target must be an object function, either as a header or as an instance.
        if ( !( ( target instanceof ObjectFunctionHeader ) || ( target instanceof ObjectFunctionInstance ) ) )
            throw new IllegalArgumentException( "Invalid object-function target " + target );
        // A numeric function as the value would give a number rather than an object, so it is
        // rejected here instead of failing later in apply().
        if ( ( value instanceof FunctionHeader ) || ( value instanceof FunctionInstance ) )
            throw new IllegalArgumentException(
                                                "Invalid value-assignment for object-function -- instead of an object-function, "
                                                        + "the following NUMERIC-function was provided as the value: " + value );

        this.target = target;
        this.value = value;

        // The flag is final, so instantiation never changes it on this object; instantiate()
        // returns a new effect instead.
        applicable = target.isEvaluable() && value.isEvaluable();
    }

    @Override
    public void apply( ConsistentLiteralSet start, //
                       ConsistentLiteralSet result )
    {
        if ( !applicable )
            throw new IllegalStateException(
                                             "Attempt to apply assign object-fluent operator to non-applicable effect" );

        /*
         * Ground the target's arguments against the start state, then store the
         * evaluated value for the grounded target in the result state.
         */
        ObjectFunctionInstance targetInstance = (ObjectFunctionInstance) target;
        // Each argument is evaluated against the start state rather than the result, so argument
        // values are those before any effect of this step is written.
        List< IObjectExpr > arguments = targetInstance.getArguments();
        List< IObjectExpr > gArgs = new ArrayList<>(arguments.size());
        for ( IObjectExpr arg : arguments )
            gArgs.add(arg.evaluate( start ));
        ObjectFunctionInstance gTargetInstance = new ObjectFunctionInstance( (FunctionDef) targetInstance.getDefinition(),
                                                                             gArgs );

        // The value is also read from the start state, for the same reason.
        PDDLObject rhsValue = value.evaluate(start);

        // An existing value for the same grounded target is replaced, not added alongside it.
        result.addOrReplaceObjectFunction(new ObjectFunctionLiteral( gTargetInstance, rhsValue ));
    }

    @Override
    public IEffect instantiate( final Map< FormalArgument, IObjectExpr > parameters, final Set< PDDLObject > objects )
    {
        if ( applicable )
            return this;

        IObjectExpr val;
        // The exact-class test sends subclasses of PDDLObject to the plain branch below.
        if ( value.getClass().equals( PDDLObject.class ) )
        {
            // An object named "undefined" (any case) or found in the object set is kept as is; any
            // other PDDLObject is taken as a parameter and looked up by a FormalArgument with its
            // name and type.
            if ( !( (PDDLObject) value ).getName().equalsIgnoreCase( "undefined" )
                    && !objects.contains( (PDDLObject) value ) )
                // This is an argument... need to substitute in the
                // param...
                val = parameters.get( new FormalArgument( ( (PDDLObject) value ).getName(),
                                                          ( (PDDLObject) value ).getType() ) );
            // It's a real object... already grounded it out
            else
                val = value;
        }
        else
            val = value;

        // The new effect is applicable only if both instantiated sides come back evaluable.
        return new ObjectAssignEffect( (IObjectExpr) target.instantiate( parameters, objects ),
                                       (IObjectExpr) val.instantiate( parameters, objects ) );
    }

    @Override
    public boolean isEvaluable()
    {
        return applicable;
    }

    @Override
    public void getLiteralsUsed( Set< LiteralInstance > unionSet )
    {
        if ( !applicable )
            throw new IllegalStateException( "Attempt to get literals used by non-applicable effect" );

        target.getLiteralsUsed( unionSet );
        value.getLiteralsUsed( unionSet );
    }

    @Override
    public String toString()
    {
        // The output is the PDDL form, for example (assign (f a) b).
        return "(assign " + target + " " + value + ")";
    }
}

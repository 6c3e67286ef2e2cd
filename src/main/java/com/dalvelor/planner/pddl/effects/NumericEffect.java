/*
 * Changes one numeric fluent using values read in the start state. The constructor accepts only
 * the five operator names. instantiate turns a lifted target and value into ground forms, and
 * apply refuses anything that is not fully evaluable. apply resolves the target's arguments in
 * start to get a ground function instance and evaluates the value there. It then combines that
 * value with the target's old start value as the operator says and writes the new literal into
 * result.
 */
package com.dalvelor.planner.pddl.effects;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;
import com.dalvelor.planner.pddl.literals.functions.FunctionDef;
import com.dalvelor.planner.pddl.literals.functions.FunctionInstance;
import com.dalvelor.planner.pddl.literals.functions.FunctionLiteral;
import com.dalvelor.planner.pddl.literals.functions.INumericExpr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * assign, increase, decrease, scale-up or scale-down of a numeric fluent. The target is a function
 * header before instantiation and a function instance after it; the value and the target's old
 * value are read in the start state.
 */
public class NumericEffect implements IEffect
{
    private final String operator;
    private final INumericExpr target;
    private final INumericExpr value;

    public NumericEffect( String operator, INumericExpr target, INumericExpr value )
    {
        // matches requires the whole string to match, so a name such as "increase2" is rejected
        // here and the switch below never meets an unknown operator.
        if ( !operator.matches( "assign|increase|decrease|scale-up|scale-down" ) )
            throw new IllegalArgumentException( "Unknown numeric effect " + operator );
        this.operator = operator;
        this.target = target;
        this.value = value;
    }

    @Override
    public boolean isEvaluable()
    {
        return target.isEvaluable() && value.isEvaluable();
    }

    @Override
    public IEffect instantiate( Map< FormalArgument, IObjectExpr > parameters, Set< PDDLObject > objects )
    {
        return isEvaluable() ? this : new NumericEffect( operator, (INumericExpr) target.instantiate( parameters, objects ),
                                                         (INumericExpr) value.instantiate( parameters, objects ) );
    }

    @Override
    public void apply( ConsistentLiteralSet start, ConsistentLiteralSet result )
    {
        // A lifted target cannot name a fluent, so only instantiated effects may be applied.
        if ( !isEvaluable() )
            throw new IllegalStateException( "Attempt to apply a numeric effect that is not instantiated: " + this );
        FunctionInstance instance = (FunctionInstance) target;
        List< IObjectExpr > gArgs = new ArrayList<>( instance.getArguments().size() );
        // Arguments may themselves be expressions such as object-valued function terms. Evaluating
        // them in start reduces the target to plain objects before its value is read or written.
        for ( IObjectExpr arg : instance.getArguments() )
            gArgs.add( arg.evaluate( start ) );
        FunctionInstance gTarget = new FunctionInstance( (FunctionDef) instance.getDefinition(), gArgs );
        BigDecimal v = value.evaluate( start );
        BigDecimal newValue;
        switch ( operator )
        {
            case "assign": newValue = v; break;
            // The four operators other than assign read the target's old value from start. For
            // example, increase with an old value of 5 and a value of 2 writes 7.
            case "increase": newValue = gTarget.evaluate( start ).add( v ); break;
            case "decrease": newValue = gTarget.evaluate( start ).subtract( v ); break;
            case "scale-up": newValue = gTarget.evaluate( start ).multiply( v ); break;
            // Only scale-down reaches this branch. The quotient is rounded to 16 significant
            // digits, so 1 scaled down by 3 gives 0.3333333333333333, and a zero value throws
            // ArithmeticException.
            default: newValue = gTarget.evaluate( start ).divide( v, MathContext.DECIMAL64 ); break;
        }
        result.addOrReplaceFunction( new FunctionLiteral( gTarget, newValue ) );
    }

    @Override
    public void getLiteralsUsed( Set< LiteralInstance > unionSet )
    {
        target.getLiteralsUsed( unionSet );
        value.getLiteralsUsed( unionSet );
    }

    @Override
    public String toString()
    {
        return "(" + operator + " " + target + " " + value + ")";
    }
}

/*
 * Sets one predicate instance true or false in the result. While the atom is still lifted, apply
 * refuses it. Once it is instantiated, apply evaluates each argument in the start state, builds a
 * ground predicate instance from the results and hands result a literal carrying this effect's
 * value. ConjunctionEffect calls isDelete so that deletes run before adds.
 */
package com.dalvelor.planner.pddl.effects;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.literals.predicates.PredicateDef;
import com.dalvelor.planner.pddl.literals.predicates.PredicateInstance;
import com.dalvelor.planner.pddl.literals.predicates.PredicateLiteral;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds an atom (value true) or deletes it (value false). The atom is a predicate header before
 * instantiation and a predicate instance after it; its arguments are evaluated in the start state.
 */
public class PredicateEffect implements IEffect
{
    private final IGoalDesc atom;
    /**
     * True adds the atom and false deletes it; isDelete and toString both read this flag.
     */
    private final boolean value;

    public PredicateEffect( IGoalDesc atom, boolean value )
    {
        this.atom = atom;
        this.value = value;
    }

    static boolean isDelete( IEffect effect )
    {
        // Only a PredicateEffect whose value is false counts. Conditional, quantified and numeric
        // effects never count, even when they contain deletes.
        return effect instanceof PredicateEffect && !( (PredicateEffect) effect ).value;
    }

    @Override
    public boolean isEvaluable()
    {
        return atom.isEvaluable();
    }

    @Override
    public IEffect instantiate( Map< FormalArgument, IObjectExpr > parameters, Set< PDDLObject > objects )
    {
        // A ground atom keeps this object; otherwise the value flag is carried into the new
        // effect.
        return isEvaluable() ? this : new PredicateEffect( (IGoalDesc) atom.instantiate( parameters, objects ), value );
    }

    @Override
    public void apply( ConsistentLiteralSet start, ConsistentLiteralSet result )
    {
        if ( !isEvaluable() )
            throw new IllegalStateException( "Attempt to apply a predicate effect that is not instantiated: " + this );
        PredicateInstance instance = (PredicateInstance) atom;
        List< IObjectExpr > gArgs = new ArrayList<>( instance.getArguments().size() );
        // Evaluating in start fixes the atom from the state before the action, so an argument
        // whose value this same action changes still names its old object.
        for ( IObjectExpr arg : instance.getArguments() )
            gArgs.add( arg.evaluate( start ) );
        result.addOrReplacePredicate( new PredicateLiteral(
                new PredicateInstance( (PredicateDef) instance.getDefinition(), gArgs ), value ) );
    }

    @Override
    public void getLiteralsUsed( Set< LiteralInstance > unionSet )
    {
        atom.getLiteralsUsed( unionSet );
    }

    @Override
    public String toString()
    {
        return value ? atom.toString() : "(not " + atom + ")";
    }
}

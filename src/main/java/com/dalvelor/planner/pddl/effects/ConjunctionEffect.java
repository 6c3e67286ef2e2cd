/*
 * Groups effects into one and applies them in two passes over the list: first every direct
 * predicate delete, then all the rest in list order. Instantiation builds a new conjunction of
 * instantiated members, and literal collection takes the union of the members' literals.
 */
package com.dalvelor.planner.pddl.effects;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Effects that happen together. As in PDDL, the deletes come first, so an atom that one effect
 * deletes and another adds ends up true.
 */
public class ConjunctionEffect implements IEffect
{
    private final List< IEffect > effects;

    public ConjunctionEffect( List< IEffect > effects )
    {
        this.effects = effects;
    }

    @Override
    public boolean isEvaluable()
    {
        for ( IEffect e : effects )
            if ( !e.isEvaluable() )
                return false;
        return true;
    }

    @Override
    public IEffect instantiate( Map< FormalArgument, IObjectExpr > parameters, Set< PDDLObject > objects )
    {
        // Unlike the other effects, it does not return itself when already ground; every call
        // makes a new list and a new conjunction.
        List< IEffect > instances = new ArrayList< IEffect >( effects.size() );
        for ( IEffect e : effects )
            instances.add( (IEffect) e.instantiate( parameters, objects ) );
        return new ConjunctionEffect( instances );
    }

    @Override
    public void apply( ConsistentLiteralSet start, ConsistentLiteralSet result )
    {
        // isDelete looks only at direct members, so a delete nested in a when or forall runs in
        // the second pass. Example: (and (at b) (not (at a)) (not (at b))) first sets at a and at
        // b false, then sets at b true.
        for ( IEffect e : effects )
            if ( PredicateEffect.isDelete( e ) )
                e.apply( start, result );
        for ( IEffect e : effects )
            if ( !PredicateEffect.isDelete( e ) )
                e.apply( start, result );
    }

    @Override
    public void getLiteralsUsed( Set< LiteralInstance > unionSet )
    {
        for ( IEffect e : effects )
            e.getLiteralsUsed( unionSet );
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder( "(and" );
        for ( IEffect e : effects )
            result.append( " " ).append( e );
        return result.append( ")" ).toString();
    }
}

package com.dalvelor.planner.pddl.effects;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.parser.exception.IllDefinedProblemException;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Quantifies an inner effect over typed arguments and grounds it into a ConjunctionEffect with one
 * copy of the inner effect per combination of matching objects.
 */
public class ForallEffect implements IEffect
{
    private final List<FormalArgument> arguments;
    private IEffect forallEffect;

    private final boolean applicable;

    /**
     * Create a forall effect... not for direct use, but to allow us to get back
     * to quantified variables. Actual quantified execution occurs only after
     * action instantiation.
     * 
     * @param args
     * @param effect
     */
    public ForallEffect( List< FormalArgument > args, IEffect effect )
    {
        arguments = args;
        forallEffect = effect;

        // Only the conjunction that instantiate() builds can be applied, so the forall itself
        // never is, even when its inner effect is.
        applicable = false;
    }

    public List< FormalArgument > getArguments()
    {
        return arguments;
    }

    public IEffect getForallEffect()
    {
        return forallEffect;
    }

    @Override
    public boolean isEvaluable()
    {
        return applicable;
    }

    /*
     * Create a fully instantiated / grounded version of the forall effect: the
     * inner effect is instantiated once for every combination of objects matching
     * the quantified arguments, and the results are joined in a conjunction effect.
     */
    @Override
    public IEffect instantiate( final Map< FormalArgument, IObjectExpr > parameters,
                                    final Set< PDDLObject > objects )
    {
        // The forall is never applicable, so it is always expanded.
        if ( applicable )
            return this;

        final List< IEffect > subEffects = new ArrayList< IEffect >();

        List< List< PDDLObject >> allArgVals = new ArrayList< List< PDDLObject >>();
        // A failed enumeration is thrown on, not taken for an empty conjunction.
        try
        {
            allArgVals = this.getPossibleQuantifierArgumentValues( objects );
        }
        catch ( IllDefinedProblemException e )
        {
            throw new IllegalStateException( e );
        }

        for ( List< PDDLObject > argVals : allArgVals )
        {
            // Fresh copy per combination, so outer bindings stay and one combination's values
            // never leak into the next; quantified arguments override same-named outer ones.
            Map< FormalArgument, IObjectExpr > newParams = new HashMap< FormalArgument, IObjectExpr >(
                                                                 parameters );
            for ( int i = 0; i < arguments.size(); i++ )
            {
                // argVals is built in the same order as arguments, so index i pairs them.
                newParams.put( arguments.get( i ), argVals.get( i ) );
            }

            subEffects.add( (IEffect) forallEffect.instantiate( newParams, objects ) );
        }
        return new ConjunctionEffect( subEffects );
    }

    @Override
    public void apply( ConsistentLiteralSet start, ConsistentLiteralSet result )
    {
        // Always throws, because only the grounded conjunction can be applied.
        throw new IllegalStateException( "Attempting to evaluate a forall effect directly, although only the instantiated version can be evaluated directly (after it is transformed to a conjunction effect)..." );
    }

    @Override
    public void getLiteralsUsed( Set< LiteralInstance > unionSet )
    {
        forallEffect.getLiteralsUsed( unionSet );
    }

    @Override
    public String toString()
    {
        String argString = "";
        String sep = "";
        for ( int i = 0; i < arguments.size(); i++ )
        {
            argString += sep + arguments.get( i );
            sep = " ";
        }
        return "(forall (" + argString + ") " + forallEffect + ")";
    }

    /**
     * Get all possible lists of values for the given quantified arguments,
     * drawn from the given object set and matched by type.
     */
    private List< List< PDDLObject >> getPossibleQuantifierArgumentValues( final Set< PDDLObject > allObjects )
            throws IllDefinedProblemException
    {
        // Start from a single empty list so the first argument extends it; with no arguments the
        // result is one empty list, giving exactly one sub-effect.
        final List< PDDLObject > noObjects = Collections.emptyList();
        List< List< PDDLObject >> result = new ArrayList< List< PDDLObject >>();
        result.add( noObjects );

        if ( arguments.size() > 0 )
        {
            for ( FormalArgument arg : arguments )
            {
                final List< List< PDDLObject >> newSolns = new ArrayList< List< PDDLObject >>();
                // Cartesian product by type: 3 objects matching the first argument and 2 matching
                // the second give 6 lists. If any argument matches nothing, the result is empty.
                for ( List< PDDLObject > argsSoFar : result )
                {
                    for ( PDDLObject obj : allObjects )
                    {
                        if ( arg.typeMatches( obj ) )
                        {
                            List< PDDLObject > newArgList = new ArrayList< PDDLObject >(
                                                                argsSoFar );
                            newArgList.add( obj );
                            newSolns.add( newArgList );
                        }
                    }
                }
                result = newSolns;
            }
        }

        return result;
    }

}

/*
 * Puts an effect behind a goal condition: apply evaluates the condition in the start state and
 * lets the inner effect write into the result only if the condition holds. Evaluability,
 * instantiation and literal collection all recurse into both parts.
 */
package com.dalvelor.planner.pddl.effects;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;
import com.dalvelor.planner.pddl.goals.IGoalDesc;

import java.util.Map;
import java.util.Set;

/**
 * A "when" effect: the inner effect happens only where the condition holds in the start state.
 */
public class ConditionalEffect implements IEffect
{
    private final IGoalDesc condition;
    private final IEffect effect;

    public ConditionalEffect( IGoalDesc condition, IEffect effect )
    {
        this.condition = condition;
        this.effect = effect;
    }

    @Override
    public boolean isEvaluable()
    {
        return condition.isEvaluable() && effect.isEvaluable();
    }

    @Override
    public IEffect instantiate( Map< FormalArgument, IObjectExpr > parameters, Set< PDDLObject > objects )
    {
        // Fully ground effects are shared, not rebuilt; otherwise the condition and the effect are
        // both instantiated with the same bindings.
        return isEvaluable() ? this : new ConditionalEffect( (IGoalDesc) condition.instantiate( parameters, objects ),
                                                             (IEffect) effect.instantiate( parameters, objects ) );
    }

    @Override
    public void apply( ConsistentLiteralSet start, ConsistentLiteralSet result )
    {
        // The condition reads start, not result, so changes that sibling effects of the same
        // action make earlier cannot switch it on or off.
        if ( condition.evaluate( start ) )
            effect.apply( start, result );
    }

    @Override
    public void getLiteralsUsed( Set< LiteralInstance > unionSet )
    {
        condition.getLiteralsUsed( unionSet );
        effect.getLiteralsUsed( unionSet );
    }

    @Override
    public String toString()
    {
        return "(when " + condition + " " + effect + ")";
    }
}

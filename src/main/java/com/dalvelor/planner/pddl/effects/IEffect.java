package com.dalvelor.planner.pddl.effects;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.literals.ILiteralOperation;

/**
 * An effect reads the start state and records its changes in a separate result state.
 */
public interface IEffect extends ILiteralOperation
{
    /*
     * Applies this effect to the start state, writing the changes into the
     * result state.
     */
    public void apply( ConsistentLiteralSet start, ConsistentLiteralSet result );
}

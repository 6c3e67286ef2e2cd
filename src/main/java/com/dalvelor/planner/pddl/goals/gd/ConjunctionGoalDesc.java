/*
 * Conjoins sub goals. evaluate stops at the first sub goal that fails, while instantiation and the
 * collection of literals and preferences walk every sub goal in list order. Evaluability is worked
 * out once in the constructor and cached.
 */
package com.dalvelor.planner.pddl.goals.gd;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Conjunction ("and") of sub goals; an empty conjunction holds.
 */
public class ConjunctionGoalDesc implements IGoalDesc {

    private final List<? extends IGoalDesc> subGoals;
    /**
     * True only if every sub goal was evaluable at construction. The list is kept by reference, so
     * a later change to it does not update this flag.
     */
    private final boolean evaluable;

    public ConjunctionGoalDesc(List<? extends IGoalDesc> subGoals) {
        this.subGoals = subGoals;
        boolean tempEval = true;
        for(IGoalDesc sg : subGoals) {
            // Starts from true, so an empty list is evaluable; &= calls isEvaluable on every sub
            // goal rather than stopping at the first false.
            tempEval &= sg.isEvaluable();
        }
        this.evaluable = tempEval;
    }

    public List<? extends IGoalDesc> getSubGoals() {
        return subGoals;
    }

    public boolean isEvaluable() {
        return this.evaluable;
    }

    public IGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
        // A ground conjunction is shared as it is, which lets an action's default empty
        // precondition be returned unchanged.
        if(this.evaluable) {
            return this;
        }
        List<IGoalDesc> newSubs = new ArrayList<IGoalDesc>(this.subGoals.size());
        for(IGoalDesc sg : this.subGoals) {
            newSubs.add((IGoalDesc)sg.instantiate(parameters, objects));
        }
        return new ConjunctionGoalDesc(newSubs);
    }

    public boolean evaluate(ConsistentLiteralSet literals) {
        for(IGoalDesc sg : this.subGoals) {
            // Short-circuits: sub goals after the first false one are not evaluated, so any
            // exception they would throw is never reached.
            if(!sg.evaluate(literals)) {
                return false;
            }
        }
        return true;
    }

    public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
        for(IGoalDesc sg : this.subGoals) {
            sg.getLiteralsUsed(resultSet);
        }
    }

    public void getPrefGDInstancesUsed(Set<PreferenceGoalDesc> resultSet) {
        for(IGoalDesc sg : this.subGoals) {
            sg.getPrefGDInstancesUsed(resultSet);
        }
    }

    public String toString() {
        StringBuffer result = new StringBuffer("(and");
        for(IGoalDesc sg : this.subGoals) {
            result.append(" ").append(sg);
        }
        return result.append(")").toString();
    }
}

/*
 * Negates one goal: evaluate inverts the sub goal's result, and every other method passes straight
 * through to the sub goal. A new negation is built only when instantiation has something to bind.
 */
package com.dalvelor.planner.pddl.goals.gd;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;

import java.util.Map;
import java.util.Set;

/**
 * Negation of a goal: it holds where the sub goal does not, unknown predicates counting as false.
 */
public class NotGoalDesc implements IGoalDesc {

    private final IGoalDesc subGoal;

    public NotGoalDesc(IGoalDesc subGoal) {
        this.subGoal = subGoal;
    }

    public boolean isEvaluable() {
        return subGoal.isEvaluable();
    }

    public IGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
        // Ground negations are returned as they are.
        return isEvaluable() ? this : new NotGoalDesc((IGoalDesc) subGoal.instantiate(parameters, objects));
    }

    public boolean evaluate(ConsistentLiteralSet literals) {
        // Any exception from the sub goal propagates unchanged; no default value is substituted
        // before the inversion.
        return !subGoal.evaluate(literals);
    }

    public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
        subGoal.getLiteralsUsed(resultSet);
    }

    public void getPrefGDInstancesUsed(Set<PreferenceGoalDesc> resultSet) {
        subGoal.getPrefGDInstancesUsed(resultSet);
    }

    public String toString() {
        return "(not " + subGoal + ")";
    }
}

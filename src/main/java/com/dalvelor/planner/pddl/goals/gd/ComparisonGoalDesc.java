/*
 * Tests a numeric relation between two expressions. The constructor admits only the five
 * comparison symbols. instantiate grounds both sides unless they already are ground, and evaluate
 * computes both sides in the given state and maps the sign of their comparison to the operator. It
 * holds no preferences, so it adds none to the preference set.
 */
package com.dalvelor.planner.pddl.goals.gd;

import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.LiteralInstance;
import com.dalvelor.planner.pddl.literals.functions.IObjectExpr;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.pddl.variables.FormalArgument;
import com.dalvelor.planner.pddl.literals.functions.INumericExpr;

import java.util.Map;
import java.util.Set;

/**
 * Numeric comparison of two expressions with one of &lt;, &lt;=, =, &gt;=, &gt;.
 */
public class ComparisonGoalDesc implements IGoalDesc {

    private final String operator;
    private final INumericExpr first;
    private final INumericExpr second;

    public ComparisonGoalDesc(String operator, INumericExpr first, INumericExpr second) {
        // The whole symbol must match, so strings such as "<>" or "!=" throw here.
        if (!operator.matches("<|<=|=|>=|>")) {
            throw new IllegalArgumentException("Unknown comparison operator " + operator);
        }
        this.operator = operator;
        this.first = first;
        this.second = second;
    }

    public boolean isEvaluable() {
        return first.isEvaluable() && second.isEvaluable();
    }

    public IGoalDesc instantiate(Map<FormalArgument, IObjectExpr> parameters, Set<PDDLObject> objects) {
        return isEvaluable() ? this : new ComparisonGoalDesc(operator,
                (INumericExpr) first.instantiate(parameters, objects), (INumericExpr) second.instantiate(parameters, objects));
    }

    public boolean evaluate(ConsistentLiteralSet literals) {
        // compareTo ignores scale, so (= 2.0 2.00) holds. order is negative, zero or positive as
        // the first value is below, equal to or above the second.
        int order = first.evaluate(literals).compareTo(second.evaluate(literals));
        switch (operator) {
            case "<": return order < 0;
            case "<=": return order <= 0;
            case "=": return order == 0;
            case ">=": return order >= 0;
            // Only > falls through to here, because the constructor rejects every other symbol.
            default: return order > 0;
        }
    }

    public void getLiteralsUsed(Set<LiteralInstance> resultSet) {
        first.getLiteralsUsed(resultSet);
        second.getLiteralsUsed(resultSet);
    }

    public void getPrefGDInstancesUsed(Set<PreferenceGoalDesc> resultSet) {
    }

    public String toString() {
        return "(" + operator + " " + first + " " + second + ")";
    }
}

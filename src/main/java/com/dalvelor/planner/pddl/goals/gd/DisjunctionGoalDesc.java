/*
 * Represents an "or" of goal descriptions: it holds in a literal set when any sub-goal holds.
 * Sub-goals are checked in list order, stopping at the first true one. Grounding, literal
 * collection and preference collection each recurse over every sub-goal, and both collectors add
 * into the caller's set.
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

public class DisjunctionGoalDesc implements IGoalDesc {

    private List<? extends IGoalDesc> subGoals;
    private final boolean evaluable;
    
    public DisjunctionGoalDesc(List<? extends IGoalDesc> subGoals) {
        this.subGoals = subGoals;
        
        // Evaluable only when every sub-goal is evaluable; the loop stops at the first one that is
        // not, and an empty list stays evaluable.
        boolean tempEval = true;
        for(IGoalDesc sg : subGoals) {
            if(!sg.isEvaluable()) {
                tempEval = false;
                break;
            }
        }
        this.evaluable = tempEval;
    }
    
    public boolean isEvaluable() {
        return this.evaluable;
    }
    
    public IGoalDesc instantiate(
            Map<FormalArgument, IObjectExpr> parameters, 
            Set<PDDLObject> objects) {
        
        IGoalDesc desc = this;
        // An evaluable disjunction is returned as-is; otherwise each sub-goal is grounded in order
        // and the results are wrapped in a new disjunction whose constructor recomputes
        // evaluability.
        if(!this.evaluable) {
            List<IGoalDesc> newSubs = new ArrayList<IGoalDesc>(this.subGoals.size());
            for(IGoalDesc sg : this.subGoals) {
                newSubs.add((IGoalDesc)sg.instantiate(parameters, objects));
            }
            desc = new DisjunctionGoalDesc(newSubs);
        }
        
        return desc;
    }    

    public boolean evaluate(ConsistentLiteralSet literals) {
        boolean result;
        // Sub-goals after the first true one are never evaluated, and an empty list yields false.
        for(IGoalDesc sg : this.subGoals) {
            if(sg.evaluate(literals)) {
                result =  true;
                return result;
            }
        }
        result = false;
        return result;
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
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The first sub-goal gets the "(or " prefix and later ones a single space, so sub-goals a
        // and b print as (or a b).
        String sep = "(or ";
        StringBuffer result = new StringBuffer();
        for(IGoalDesc sg : this.subGoals) {
            result.append(sep).append(sg);
            sep = " ";
        }
        return result.append(")").toString();
    }    
}

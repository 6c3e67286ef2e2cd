package com.dalvelor.planner.mcp;

import com.dalvelor.planner.gp.pg.PGraphAction;
import com.dalvelor.planner.h.Heuristics;
import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.actions.ActionInstance;
import com.dalvelor.planner.pddl.actions.ActionInstanceCombination;
import com.dalvelor.planner.pddl.actions.ActionInstances;
import com.dalvelor.planner.pddl.actions.IAction;
import com.dalvelor.planner.pddl.actions.IActions;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.beliefstate.exception.InconsistentLiteralException;
import com.dalvelor.planner.pddl.goals.IConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.prefcongd.PreferenceConstraintGoalDesc;
import com.dalvelor.planner.pddl.goals.prefgd.PreferenceGoalDesc;
import com.dalvelor.planner.pddl.literals.functions.INumericExpr;
import com.dalvelor.planner.pddl.parser.exception.IllDefinedProblemException;
import com.dalvelor.planner.pddl.types.PDDLObject;
import com.dalvelor.planner.util.Pair;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * One node of the Monte Carlo search tree. It holds a state, the action that produced it, visit
 * count and accumulated t-values. T-values are keyed by agent: a single null key when there are no
 * agents, one key per agent in map mode "11", and otherwise only the key for self.
 */
public final class TreeNode {
    /**
     * Added to every visit count used as a divisor, so unvisited nodes (nVisits 0) still give
     * finite values. Also scales the random tie-breaking noise.
     */
    private static final double EPSILON = 1e-6;
    private static final Random R = new Random();
    // planning-graph values
    private int pgSize = 0;
    private int pgActionsSize = 0;
    private int primeModulus = 0;
    private int pgActionQRState = 0;
    private int pgActionQRStartState = 0;
    private final Set<PreferenceGoalDesc> prefGDInstancesUsedInActionPreconditions = new HashSet<>();
    private final TreeNode parentNode;
    private final HashSet<TreeNode> children;
    private final ConsistentLiteralSet state;
    private final IAction genAction;
    private final MCP planner;
    private final int depth;
    private final Map<PreferenceGoalDesc, BigDecimal> prefGDInstancesAccumulatedIsViolatedValue; // = only up-to-date for leaf nodes;
    private final PDDLObject self;
    private final List<PDDLObject> agents;
    /**
     * True only when the problem has agents and the planner's map mode is exactly "11".
     */
    private final boolean FULL_DEC_MODE;
    private final Map<PDDLObject, Double> tValues;
    private final Map<PDDLObject, Double> delta_tValues;
    private final Map<PDDLObject, Double> bestUctValues;
    private final Map<PDDLObject, ActionInstance> selectedActions;
    private double nVisits;
    private final Map<PDDLObject, IGoalDesc> goals;
    private final Map<PDDLObject, Pair<Boolean, INumericExpr>> metrics; // boolean is true if MetricDesc is ':maximize' and false if ':minimize'
    private final IActions allActions;
    private final int allActionsSize;
    private final int prime;
    private final int start_x;
    private int x;
    private boolean exhausted;
    private boolean allHardConGdInstancesTrue; // = only up-to-date in expand() method;
    private final HashSet<TreeNode> visited;

    public TreeNode(final TreeNode parentNode,
                    final ConsistentLiteralSet state,
                    final IAction genAction,
                    final MCP planner,
                    final int depth,
                    final Map<PreferenceGoalDesc, BigDecimal> prefGDInstancesAccumulatedIsViolatedValue) {

        super();

        this.parentNode = parentNode;
        this.children = new HashSet<>();

        this.state = state;
        this.genAction = genAction;
        this.planner = planner; // necessary for the selection of actions
        this.depth = depth;
        // The caller's map is copied, so accumulating into this node's map never alters the
        // parent's totals.
        if (prefGDInstancesAccumulatedIsViolatedValue == null) {
            this.prefGDInstancesAccumulatedIsViolatedValue = new HashMap<>();
        } else {
            this.prefGDInstancesAccumulatedIsViolatedValue = new HashMap<>(prefGDInstancesAccumulatedIsViolatedValue);
        }

        this.self = planner.getSelf();
        this.agents = planner.getProblem().getAgents();
        if (agents == null) {
            FULL_DEC_MODE = false;
        } else {
            FULL_DEC_MODE = "11".equals(planner.getMapMode());
        }

        // t-values
        if (agents == null) { // DEC-POMDP; self is always "null"
            // T stores, for each agent, the possible successes in 1/depth utility
            this.tValues = new HashMap<>(1);
            // HashMap accepts a null key. With no agents, every per-agent map in this class is
            // keyed by null.
            tValues.put(null, 0d);
            delta_tValues = new HashMap<>(1); // HOLDS THE NEW OUTCOMES, DELTA T!!!
            bestUctValues = new HashMap<>(1);
            this.selectedActions = null;
        } else if (FULL_DEC_MODE) { // MAP: 11
            this.tValues = new HashMap<>(agents.size());
            for (PDDLObject a : agents) {
                tValues.put(a, 0d); // t-values for all agents
            }
            delta_tValues = new HashMap<>(agents.size());
            bestUctValues = new HashMap<>(agents.size());
            selectedActions = new HashMap<>(agents.size());
        } else {
            this.tValues = new HashMap<>(1); // only this agent's t-value is kept
            tValues.put(self, 0d);
            delta_tValues = new HashMap<>(1);
            bestUctValues = new HashMap<>(1);
            this.selectedActions = null;
        }

        this.nVisits = 0;

        this.goals = planner.getProblem().getGoals();
        this.metrics = planner.getProblem().getMetrics();
        this.allActions =  planner.getAllActions();
        this.allActionsSize = planner.getAllActionsSize();
        this.prime = planner.getP();
        // The action scan over allActions starts at a random residue in [0, prime), so sibling
        // nodes visit actions in different orders.
        this.start_x = R.nextInt(prime);
        this.x = start_x;
        this.exhausted = false;
        this.visited = new HashSet<>();

        this.pgSize = planner.getPgSize();
        // Planning-graph ordering applies only while depth < pgSize. Level depth + 1 holds the
        // candidate actions for this node's children. Deeper nodes fall back to scanning
        // allActions.
        if (this.pgSize > 0 && this.depth < this.pgSize) {
            this.pgActionsSize = planner.getPg().getLevel(this.depth + 1).getActions().size();
            this.primeModulus = this.pgActionsSize;
            // Finds the smallest prime above pgActionsSize whose remainder mod 4 is 3. For
            // example, 10 gives 11 directly, and 12 goes 13, 17, then 19. Every index below
            // pgActionsSize then lies inside the modulus range.
            do {
                this.primeModulus = BigInteger.valueOf(this.primeModulus).nextProbablePrime().intValue();
            } while ((this.primeModulus % 4) != 3);
            // The scan starts at a random residue so that sibling nodes at the same depth try
            // graph actions in different orders.
            this.pgActionQRStartState = R.nextInt(this.primeModulus);
            this.pgActionQRState = this.pgActionQRStartState;
        }
    }

    public PDDLObject getSelf() {
        return this.self;
    }

    public final HashSet<TreeNode> getChildren() {
        return this.children;
    }

    public double get_tValue(PDDLObject agent) { // TODO: BETA-DISTRIBUTION
        return this.tValues.get(agent);
    }

    public double get_nVisits() {
        return this.nVisits;
    }

    public final IAction getGenAction() {
        return this.genAction;
    }

    public final ConsistentLiteralSet getState() {
        return this.state;
    }

    public int getDepth() {
        return this.depth;
    }

    public Map<PreferenceGoalDesc, BigDecimal> getPrefGDInstancesAccumulatedIsViolatedValue() {
        return this.prefGDInstancesAccumulatedIsViolatedValue;
    }

    public TreeNode getParentNode() {
        return this.parentNode;
    }

    /**
     * Runs one search iteration from this node: descend, expand one child, roll out from it, then
     * back up the rollout result to every node touched.
     */
    public final void iterate() throws InconsistentLiteralException, IllDefinedProblemException {
        TreeNode cur = this;
        this.visited.add(this);
        while (!cur.isLeaf() && (cur.isExhausted() || (R.nextInt(4) != 0))) {  // TODO: BETA-DISTRIBUTION?
            // !cur.isLeaf(): continue only if current node IS NOT a leaf node -- I.E., IF CURRENT NODE IS AN INTERNAL NODE (IT HAS CHILDREN)
            // cur.isExhausted(): an exhausted node can't be expanded any further, so always descend
            // R.nextInt(4) != 0: otherwise descend with a 3/4 chance, so that
            // non-exhausted nodes higher up in the tree also get expanded
            cur = cur.select(); // ITERATIVELY traverses nodes, based on the uctValues of child nodes
            this.visited.add(cur);
        }
        // Adds at most one child. If none can be added, cur may remain a leaf, and the select call
        // below then returns cur itself.
        cur.expand(1); // examine additional children
        TreeNode newNode = cur.select(); // Either selects existing child (based on uctValue) or adds a new child (based on the state and preferences of successor)
        this.visited.add(newNode);
        // Runs exactly once. rollOut writes into this node's delta_tValues, which are then shared
        // by all visited nodes.
        for (int i = 0; i < 1; i++) {
            this.rollOut(newNode, planner.getRolloutLookahead());
            // until reward -- simulate a path to a terminal or dead-end node given any comp. policy
        }
        // Every visited node, including this node and newNode, gets the same deltas and one more
        // visit.
        for (TreeNode node : this.visited) { // update selected nodes
            node.updateStats(this.delta_tValues);
        }
        this.visited.clear();
    }

    /**
     * Adds up to max valid children, resuming the action scan where the previous call stopped. A
     * max of 0 or less never matches ++found, so the scan then runs until exhausted.
     */
    public void expand(int max) throws InconsistentLiteralException {
        boolean allGoalsTrue = true;
        // iterating the whole set every time an expansion is done
        // it is interesting to include each successor state into the tree
        // pruning the invalid ones (i.e. (isProblemDead() == true))
        this.allHardConGdInstancesTrue = true;
        // A signum of 1 means the violation value in this node's own state is positive.
        if (planner.constraints) {
            for (IConstraintGoalDesc conGD : planner.getProblem().getHardConGdInstances().values()) {
                if (state.getFunctionValue(conGD.getIsViolatedFunctionInstance()).signum() == 1) {
                    this.allHardConGdInstancesTrue = false;
                    break;
                }
            }
        }

        if (agents == null) { // DEC-POMDP
            if (!goals.get(null).evaluate(state)) {
                allGoalsTrue = false;
            }
        } else if (FULL_DEC_MODE) { // MAP: 11
            for (PDDLObject agent : agents) {
                if (!goals.get(agent).evaluate(state)) {
                    allGoalsTrue = false;
                    break;
                }
            }
        } else { // (agents != null) && !FULL_DEC_MODE
            if (!goals.get(self).evaluate(state)) {
                allGoalsTrue = false;
            }
        }

        // A state that meets all goals and hard constraints is terminal. It is marked exhausted so
        // it is never expanded.
        if (allGoalsTrue && this.allHardConGdInstancesTrue) {
            this.exhausted = true;
        } else {
            int found = 0;
            int idx;
            IAction actionIdx;
            // Ends either by returning after max children or when the scan has come full circle.
            while (!isExhausted()) {
                if (this.pgSize > 0 && this.depth < this.pgSize) {
                    // The state is incremented before use. After primeModulus calls it is back at
                    // the start residue, which is the last one tried, so each residue is used once
                    // per cycle.
                    this.pgActionQRState++;
                    idx = MCP.qr(this.pgActionQRState % this.primeModulus, this.primeModulus);
                    if (this.pgActionQRState % this.primeModulus == this.pgActionQRStartState) {// the iterator has come full circle
                        this.exhausted = true; // CAVEAT: Does not guarantee that all 'idx < pgActionSize' actions have been considered
                    }
                    // Indices from primeModulus range that are at or above pgActionsSize have no
                    // action and are skipped.
                    if (idx < this.pgActionsSize) {
                        actionIdx = ((PGraphAction) planner.getPg().getLevel(this.depth + 1).getActions().get(idx)).getAction();
                        if ((actionIdx != null) && (actionIdx.isExecutableIn(state))) {
                            ConsistentLiteralSet es = actionIdx.performIn(state);
                            TreeNode potentialChild = new TreeNode(
                                    this,
                                    new ConsistentLiteralSet(es),
                                    actionIdx,
                                    planner,
                                    this.depth + 1,
                                    this.prefGDInstancesAccumulatedIsViolatedValue);
                            // PERFORM UPDATES ON "POTENTIAL CHILD" NODE, TO SEE IF ACTION
                            // IS VALID (DOESN'T IMMEDIATELY LEAD TO A DEAD-END)
                            this.allHardConGdInstancesTrue = true;
                            // The flag is reused as a per-candidate check. A candidate that breaks
                            // a hard constraint for good is dropped, and the scan continues.
                            if (planner.constraints) {
                                for (IConstraintGoalDesc conGD : planner.getProblem().getHardConGdInstances().values()) {
                                    if (!(conGD.evaluate(potentialChild)  // if conGD is true, no need to pay attention to aux.fluent:Y used for conGD-Y
                                            || conGD.canBecomeTrueLaterIfFalseNow(potentialChild))) {
                                        this.allHardConGdInstancesTrue = false;
                                        break;
                                    }
                                }
                            }
                            if (this.allHardConGdInstancesTrue) {
                                // THE SOFT CONSTRAINTS NEED TO BE EVALUATED CONSTANTLY, CAUSE
                                // THEY MAY HAVE NUMERICAL FLUENT SUB-EXPRESSIONS THAT ARE IN TURN!!
                                if (planner.constraints && planner.preferences) { // always evaluate conGDs before prefConGDs??, because prefConGDs depend on conGDs
                                    for (IConstraintGoalDesc conGD : planner.getProblem().getSoftConGdInstances().values()) {
                                        conGD.evaluate(potentialChild);
                                    }
                                }
                                // BEFORE THE UPDATE OF THE PREFERENCE-GOALS VALUES, WE NEED TO SET TO ZERO ALL PREFERENCE-CONSTRAINT-GOAL VALUES
                                if (planner.constraints && planner.preferences) {
                                    for (String prefConGDName : planner.getProblem().getPrefConGdInstances().keySet()) {
                                        for (PreferenceConstraintGoalDesc prefConGDInstance : (Set<PreferenceConstraintGoalDesc>) (Set) planner.getProblem().getPrefConGdInstances().get(prefConGDName)) {
                                            prefConGDInstance.setIsViolatedValueToZeroIn(potentialChild.getState());
                                        }
                                    }
                                }
                                // BEFORE ADDING THE NEW VALUE OF A PREFERENCE-GOAL, WE NEED TO SET TO ZERO THE OLD VALUE OF ALL TRIGGERED PREFERENCE-GOALS
                                if (planner.preferences) {
                                    for (PreferenceGoalDesc prefGD : prefGDInstancesAccumulatedIsViolatedValue.keySet()) {
                                        prefGD.setIsViolatedValueToZeroIn(potentialChild.getState());
                                    }
                                }
                                if (planner.preferences) {
                                    // NOW WE NEED TO TEMPORARILY WRITE THE ORIGINAL, ACCUMULATED-SO-FAR VALUE OF EACH ALREADY TRIGGERED PREFERENCE-GOAL,
                                    // FROM THE ROOT TO THE CURRENT (ACTIVE NODE), INTO THE POTENTIAL-CHILD-NODE STATE, SO THAT WE CAN
                                    // CONTINUE TO ACCUMULATE THE VALUE OF EACH OF THOSE PREFERENCE-GOALS!
                                    for (PreferenceGoalDesc prefGD : prefGDInstancesAccumulatedIsViolatedValue.keySet()) {
                                        prefGD.addIsViolatedValueIn(potentialChild.getState(), prefGDInstancesAccumulatedIsViolatedValue.get(prefGD));
                                    }
                                }
                                // WE FINALLY CAN EVALUATE THE 'PREF-CON-GDS' AS A FUNCTION OF: (1) 'CON-GDS' AND (2) 'PREF-GDS' STATE(s)!! --> GIVEN THEY MAY BE TRIGERRING NEW PREF-GDS, i.e., THOSE THAT ARE NOT IN prefGDInstancesAccumulatedIsViolatedValue
                                if (planner.constraints && planner.preferences) {
                                    for (String prefConGDName : planner.getProblem().getPrefConGdInstances().keySet()) {
                                        for (PreferenceConstraintGoalDesc prefConGDInstance : (Set<PreferenceConstraintGoalDesc>) (Set) planner.getProblem().getPrefConGdInstances().get(prefConGDName)) {
                                            prefConGDInstance.evaluate(potentialChild);
                                        }
                                    }
                                }
                                // NOW, BEFORE MOVING TO THE NEXT ACTION, WE NEED TO PERFORM THE ACCUMULATION: AF(t) = AF(t-1) + F(t) * DELTA(t)
                                if (planner.preferences) {
                                    // Shared scratch set; it must be cleared so that preference
                                    // goals from an earlier candidate are not accumulated again.
                                    prefGDInstancesUsedInActionPreconditions.clear();
                                    actionIdx.getPrefGDInstancesUsedInPreconditions(prefGDInstancesUsedInActionPreconditions);
                                    for (PreferenceGoalDesc prefGD : prefGDInstancesUsedInActionPreconditions) {
                                        // Uses this node's state as the previous step and the
                                        // child's state as the current one. The returned delta is
                                        // added to the child's copy of the accumulated map.
                                        BigDecimal deltaAcc = prefGD.updateIsViolatedValue(state, potentialChild.getState());
                                        if (potentialChild.getPrefGDInstancesAccumulatedIsViolatedValue().containsKey(prefGD)) {
                                            potentialChild.getPrefGDInstancesAccumulatedIsViolatedValue().put(prefGD,
                                                    potentialChild.getPrefGDInstancesAccumulatedIsViolatedValue().get(prefGD).add(deltaAcc));
                                        } else {
                                            potentialChild.getPrefGDInstancesAccumulatedIsViolatedValue().put(prefGD, deltaAcc);
                                        }
                                    }
                                }
                                // TreeNode does not override equals or hashCode, so two children
                                // with the same state are both kept.
                                children.add(potentialChild); // VALID CHILD, WIH ALL COMPONENTS PROPERLY UPDATED

                                if (++found == max) return;
                                // otherwise keep adding children
                            }
                        }
                    }
                } else {
                    // Same full-circle scan as above, over all actions using the planner's prime
                    // instead of the planning-graph level.
                    this.x++;
                    idx = MCP.qr(this.x % this.prime, this.prime);
                    if (this.x % this.prime == this.start_x) {// the iterator has come full circle
                        this.exhausted = true; // CAVEAT: Does not guarantee that all 'idx < allActionsSize' actions have been considered
                    }
                    if (idx < this.allActionsSize) { // choose next potential action to insert into the tree (if valid)
                        actionIdx = allActions.get(idx); // IAction object instance
                        if (actionIdx.isExecutableIn(state)) {
                            ConsistentLiteralSet es = actionIdx.performIn(state);
                            TreeNode potentialChild = new TreeNode(
                                    this,
                                    new ConsistentLiteralSet(es),
                                    actionIdx,
                                    planner,
                                    this.depth + 1,
                                    this.prefGDInstancesAccumulatedIsViolatedValue);
                            // PERFORM UPDATES ON "POTENTIAL CHILD" NODE, TO SEE IF ACTION
                            // IS VALID (DOESN'T IMMEDIATELY LEAD TO A DEAD-END)
                            this.allHardConGdInstancesTrue = true;
                            if (planner.constraints) {
                                for (IConstraintGoalDesc conGD : planner.getProblem().getHardConGdInstances().values()) {
                                    if (!(conGD.evaluate(potentialChild)  // if conGD is true, no need to pay attention to aux.fluent:Y used for conGD-Y
                                            || conGD.canBecomeTrueLaterIfFalseNow(potentialChild))) {
                                        this.allHardConGdInstancesTrue = false;
                                        break;
                                    }
                                }
                            }
                            if (this.allHardConGdInstancesTrue) {
                                // THE SOFT CONSTRAINTS NEED TO BE EVALUATED CONSTANTLY, CAUSE
                                // THEY MAY HAVE NUMERICAL FLUENT SUB-EXPRESSIONS THAT ARE IN TURN!!
                                if (planner.constraints && planner.preferences) { // always evaluate conGDs before prefConGDs??, because prefConGDs depend on conGDs
                                    for (IConstraintGoalDesc conGD : planner.getProblem().getSoftConGdInstances().values()) {
                                        conGD.evaluate(potentialChild);
                                    }
                                }
                                // BEFORE THE UPDATE OF THE PREFERENCE-GOALS VALUES, WE NEED TO SET TO ZERO ALL PREFERENCE-CONSTRAINTS-GOAL VALUES
                                if (planner.constraints && planner.preferences) {
                                    for (String prefConGDName : planner.getProblem().getPrefConGdInstances().keySet()) {
                                        for (PreferenceConstraintGoalDesc prefConGDInstance : (Set<PreferenceConstraintGoalDesc>) (Set) planner.getProblem().getPrefConGdInstances().get(prefConGDName)) {
                                            prefConGDInstance.setIsViolatedValueToZeroIn(potentialChild.getState());
                                        }
                                    }
                                }
                                // BEFORE ADDING THE NEW VALUE OF A PREFERENCE-GOAL, WE NEED TO SET TO ZERO THE OLD VALUE OF ALL TRIGGERED PREFERENCE-GOALS
                                if (planner.preferences) {
                                    for (PreferenceGoalDesc prefGD : prefGDInstancesAccumulatedIsViolatedValue.keySet()) {
                                        prefGD.setIsViolatedValueToZeroIn(potentialChild.getState());
                                    }
                                }
                                if (planner.preferences) {
                                    // NOW WE NEED TO TEMPORARILY WRITE THE ORIGINAL, ACCUMULATED-SO-FAR VALUE OF EACH ALREADY TRIGGERED PREFERENCE-GOAL,
                                    // FROM THE ROOT TO THE CURRENT (ACTIVE NODE), INTO THE POTENTIAL-CHILD-NODE STATE, SO THAT WE CAN
                                    // CONTINUE TO ACCUMULATE THE VALUE OF EACH OF THOSE PREFERENCE-GOALS!
                                    for (PreferenceGoalDesc prefGD : prefGDInstancesAccumulatedIsViolatedValue.keySet()) {
                                        prefGD.addIsViolatedValueIn(potentialChild.getState(), prefGDInstancesAccumulatedIsViolatedValue.get(prefGD));
                                    }
                                }
                                // WE FINALLY CAN EVALUATE THE 'PREF-CON-GDS' AS A FUNCTION OF: (1) 'CON-GDS' AND (2) 'PREF-GDS' STATE(s)!! --> GIVEN THEY MAY BE TRIGERRING NEW PREF-GDS, i.e., THOSE THAT ARE NOT IN prefGDInstancesAccumulatedIsViolatedValue
                                if (planner.constraints && planner.preferences) {
                                    for (String prefConGDName : planner.getProblem().getPrefConGdInstances().keySet()) {
                                        for (PreferenceConstraintGoalDesc prefConGDInstance : (Set<PreferenceConstraintGoalDesc>) (Set) planner.getProblem().getPrefConGdInstances().get(prefConGDName)) {
                                            prefConGDInstance.evaluate(potentialChild);
                                        }
                                    }
                                }
                                // NOW, BEFORE MOVING TO THE NEXT ACTION, WE NEED TO PERFORM THE ACCUMULATION: AF(t) = AF(t-1) + F(t) * DELTA(t)
                                if (planner.preferences) {
                                    prefGDInstancesUsedInActionPreconditions.clear();
                                    actionIdx.getPrefGDInstancesUsedInPreconditions(prefGDInstancesUsedInActionPreconditions);
                                    for (PreferenceGoalDesc prefGD : prefGDInstancesUsedInActionPreconditions) {
                                        BigDecimal deltaAcc = prefGD.updateIsViolatedValue(state, potentialChild.getState());
                                        if (potentialChild.getPrefGDInstancesAccumulatedIsViolatedValue().containsKey(prefGD)) {
                                            potentialChild.getPrefGDInstancesAccumulatedIsViolatedValue().put(prefGD,
                                                    potentialChild.getPrefGDInstancesAccumulatedIsViolatedValue().get(prefGD).add(deltaAcc));
                                        } else {
                                            potentialChild.getPrefGDInstancesAccumulatedIsViolatedValue().put(prefGD, deltaAcc);
                                        }
                                    }
                                }
                                children.add(potentialChild); // VALID CHILD, WIH ALL COMPONENTS PROPERLY UPDATED

                                if (++found == max) return;
                                // otherwise keep adding children
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the child with the best UCT value, or this node if none beats the initial bound. In
     * map mode "11" it instead builds a joint action from each agent's best choice and may add it
     * as a new child.
     */
    public final TreeNode select() throws InconsistentLiteralException {
        TreeNode selected = this;
        double uctValue;

        bestUctValues.clear();
        if (agents == null) { // DEC-POMDP
            // Double.MIN_VALUE is the smallest positive double, not a negative bound. A child must
            // score above it to be chosen.
            bestUctValues.put(null, Double.MIN_VALUE);
        } else if (!FULL_DEC_MODE) {
            bestUctValues.put(self, Double.MIN_VALUE);
        } else { // MAP: 11
            for (PDDLObject agent : agents) {
                bestUctValues.put(agent, Double.MIN_VALUE);
                selectedActions.put(agent, planner.getAgentActionInstances(agent).get(0)); // Todo: Hack: NO_OP is by default the first action corresponding to each agent
            }
        }

        // HashSet iteration order is unspecified. The random noise in uctValue breaks ties between
        // equal children.
        for (TreeNode c : children) {
            if (agents == null) { // DEC-POMDP
                uctValue = uctValue(this, c, null);
                if (uctValue > bestUctValues.get(null)) {
                    selected = c;
                    bestUctValues.put(null, uctValue);
                }
            } else if (!FULL_DEC_MODE) { // (agents != null) && !FULL_DEC_MODE
                uctValue = uctValue(this, c, self);
                if (uctValue > bestUctValues.get(self)) {
                    selected = c;
                    bestUctValues.put(self, uctValue);
                }
            } else { // MAP: 11; (agents != null) && FULL_DEC_MODE
                // Each agent picks its best action independently, possibly from different
                // children.
                for (PDDLObject agent : agents) {
                    uctValue = uctValue(this, c, agent);
                    if (uctValue > bestUctValues.get(agent)) {
                        selectedActions.put(agent, ((ActionInstanceCombination) c.getGenAction()).getAgentsActionInstance(agent));
                        bestUctValues.put(agent, uctValue);
                    }
                }
            }
        }

        // In this mode selected is never set inside the loop, so the result is either a new node
        // or this node. A new child is added on each call, even when an equal joint action already
        // has one.
        if (FULL_DEC_MODE) { // here we build the new (non-lifted) joint action instance from the agents' selected actions
            List<ActionInstance> genActionInstanceList = new ArrayList<>(agents.size());
            for (PDDLObject agent: agents) {
                genActionInstanceList.add(selectedActions.get(agent));
            }
            ActionInstanceCombination genAction = new ActionInstanceCombination(genActionInstanceList);

            // EXPANDING -> ADDING NEW CHILD! (otherwise 'selected' is returned)
            if (genAction.isExecutableIn(this.state)) {
                selected = new TreeNode(
                        this,
                        genAction.performIn(this.state), // new state
                        genAction, // new action
                        planner,
                        depth + 1,
                        prefGDInstancesAccumulatedIsViolatedValue);
                children.add(selected); // added a new child!
            }
        }

        return selected;
    }

    /**
     * Returns the most promising child by average t-value for self, or null when there are no
     * children. Null is also returned when no eligible child scores above Double.MIN_VALUE.
     */
    public final TreeNode selectMax() {
        TreeNode selected = null;
        double bestValue = Double.MIN_VALUE;

        // With one child it is returned as is, even if its action is the first action.
        if (children.size() > 1 ) {
            for (TreeNode c : children) {
                double nodeValue = c.get_tValue(self) / (c.get_nVisits()+EPSILON) + (R.nextDouble() * EPSILON);
                // Compares by string, ignoring case, against the first entry of allActions.
                if ((nodeValue > bestValue) && (!c.getGenAction().toString().equalsIgnoreCase(allActions.get(0).toString()))) { // this second condition excludes 'no-op' from being chosen UNLESS there is no alternative to it
                    selected = c;
                    bestValue = nodeValue;
                }
            }
        } else {
            if (!children.isEmpty()) {
                selected = (TreeNode) children.toArray()[0];
            }  // return null otherwise
        }

        return selected;
    }

    public final boolean isLeaf() {
        return (children.size() == 0);
    }

    // ONE-CHILD, RANDOM WALK ROLLOUTS
    private final void rollOut(TreeNode newNode, int stepnum) throws InconsistentLiteralException, IllDefinedProblemException {
        // Random-walk rollout of up to stepnum steps from newNode, filling this node's
        // delta_tValues with either a goal utility or a heuristic value per agent key.
        int i = 0; // number of steps to execute to reach the state
        this.delta_tValues.clear();

        ConsistentLiteralSet newState = newNode.getState();
        // Fallback action. If a step's scan finds no executable action, the action from the
        // previous step, or this one, is performed.
        IAction actionIdx = allActions.get(allActionsSize - 1);
        boolean allGoalsTrue = true;

        if (agents == null) { // DEC-POMDP
            if (goals.get(null).evaluate(newState)) {
                delta_tValues.put(null, evalState(newState, i, null)); // UTILITY to be back-propagated
            } else {
                allGoalsTrue = false;
                delta_tValues.put(null, heuristics(newState, goals.get(null), planner.getDomain(), planner.getAgentActionInstances(null))); // heuristics value to be back-propagated
            }
        } else if (!FULL_DEC_MODE) { // (agents != null) && !FULL_DEC_MODE
            if (goals.get(self).evaluate(newState)) {
                delta_tValues.put(self, evalState(newState, i, self));
            } else {
                allGoalsTrue = false;
                delta_tValues.put(self, heuristics(newState, goals.get(self), planner.getDomain(), planner.getAgentActionInstances(self)));
            }
        } else { // if (agents != null) && FULL_DEC_MODE
            for (PDDLObject agent: agents) {
                if (goals.get(agent).evaluate(newState)) {
                    delta_tValues.put(agent, evalState(newState, i, agent));
                } else {
                    allGoalsTrue = false;
                    delta_tValues.put(agent, heuristics(newState, goals.get(agent), planner.getDomain(), planner.getAgentActionInstances(agent)));
                }
            }
        }

        // Stops early once every tracked goal holds. A stepnum of 0 or less keeps only the initial
        // evaluation.
        while (i < stepnum && !allGoalsTrue) {
            i++;
            // The scan does not wrap. It covers only the residues after start_xx up to prime, so a
            // high start tries fewer actions.
            int start_xx = R.nextInt(prime);
            int xx = start_xx;
            while (xx < prime) {
                xx++;
                int idx = MCP.qr(xx % prime, prime);
                if (idx < allActionsSize) {
                    actionIdx = allActions.get(idx);
                    if (actionIdx.isExecutableIn(newState)) {
                        break;
                    }
                }
            }

            newState = actionIdx.performIn(newState);
            allGoalsTrue = true;

            if (agents == null) { // DEC-POMDP
                if (goals.get(null).evaluate(newState)) {
                    // A goal utility is written only if the stored value is exactly 0. Any earlier
                    // nonzero value for that key is kept.
                    if (delta_tValues.get(null) == 0d) {
                        delta_tValues.put(null, evalState(newState, i, null));
                    }
                } else {
                    allGoalsTrue = false;
                    delta_tValues.put(null, heuristics(newState, goals.get(null), planner.getDomain(), planner.getAgentActionInstances(null)));
                }
            } else { // (agents != null) && !FULL_DEC_MODE
                if (!FULL_DEC_MODE) {
                    if (goals.get(self).evaluate(newState)) {
                        if (delta_tValues.get(self) == 0d) {
                            delta_tValues.put(self, evalState(newState, i, self));
                        }
                    } else {
                        allGoalsTrue = false;
                        delta_tValues.put(self, heuristics(newState, goals.get(self), planner.getDomain(), planner.getAgentActionInstances(self)));
                    }
                } else { // if (agents != null) && FULL_DEC_MODE
                    for (PDDLObject agent: agents) {
                        if (goals.get(agent).evaluate(newState)) {
                            if (delta_tValues.get(agent) == 0d) {
                                delta_tValues.put(agent, evalState(newState, i, agent));
                            }
                        } else {
                            allGoalsTrue = false;
                            delta_tValues.put(agent, heuristics(newState, goals.get(agent), planner.getDomain(), planner.getAgentActionInstances(agent)));
                        }
                    }
                }
            }
        }
    }

    public final boolean isExhausted() { return exhausted; }

    // called from iterate() for every node visited during the iteration
    public final void updateStats(Map<PDDLObject, Double> d_tValues) {
        // Visits always count, but t-values grow only from positive deltas. This is why evalState
        // reserves 0 for dead ends. Unboxing requires a delta entry for every key tracked here,
        // which rollOut provides in the same mode.
        this.nVisits++;
        if (agents == null) { // DEC-POMDP
            if (d_tValues.get(null) > 0d) { // only back-propagate nodes that lead to successful-utility-paths
                tValues.put(null, tValues.get(null) + d_tValues.get(null));
            }
        } else if (!FULL_DEC_MODE) { // (agents != null) && !FULL_DEC_MODE
            if (d_tValues.get(self) > 0d) { // only back-propagate nodes that lead to successful-utility-paths
                tValues.put(self, tValues.get(self) + d_tValues.get(self));
            }
        } else { // if (agents != null) && FULL_DEC_MODE
            for (PDDLObject agent:agents) {
                if (d_tValues.get(agent) > 0d) { // only back-propagate nodes that lead to successful-utility-paths
                    tValues.put(agent, tValues.get(agent) + d_tValues.get(agent));
                }
            }
        }
    }

    public final int arity() {
        return children == null ? 0 : children.size();
    }

    public static final double uctValue (TreeNode parent, TreeNode child, PDDLObject agent) { // return a 'double' which is used at 'select'
        // Average t-value plus an exploration term with no scaling constant. For example, t = 2
        // and n = 4 under a parent with 9 visits gives 0.5 + sqrt(ln 10 / 4) ≈ 1.26. An unvisited
        // child gets an exploration term near sqrt(ln(1 + N) / 1e-6), so it is strongly preferred
        // once the parent has visits.
        double uctValue = child.get_tValue(agent) / (child.get_nVisits()+EPSILON)
                + Math.sqrt(Math.log(1 + parent.get_nVisits()) / (child.get_nVisits()+EPSILON))
                + (R.nextDouble() * EPSILON);
        return uctValue;
    }

    /**
     * Utility of reaching the goal after i rollout steps; it is always positive and shrinks with
     * path length.
     */
    private final double evalState(ConsistentLiteralSet newState, int i, PDDLObject agent) { // i = length of path-so-far
        double result;

        if (metrics == null) { // i.e., problem-file is without a :metric
            // Without a metric the result is 1 for i = 0 and 0.25 for i = 3.
            result = 1d/(1+i);
        } else {
            double u; // raw utility (i.e. no normalization)
            if (!planner.anonymousPreferences ) { // non-anonymous preferences
                u = metrics.get(agent).getSecond().evaluate(newState).doubleValue(); // 0 if no preferences are in use
            } else { // anonymous preferences: the accumulated (is-violated) value is taken into account
                if (metrics.get(agent).getFirst()) { //':maximize'
                    u = metrics.get(agent).getSecond().evaluate(newState).subtract(newState.getFunctionValue(planner.anonymousIsViolatedFunctionInstance)).doubleValue();
                } else { // ':minimize'
                    u = metrics.get(agent).getSecond().evaluate(newState).add(newState.getFunctionValue(planner.anonymousIsViolatedFunctionInstance)).doubleValue();
                }
            }

            if (metrics.get(agent).getFirst()) { // ':maximize'
                // u / (1 + |u|) lies in (-1, 1), so the result lies in (0, 1). For example,
                // maximizing u = 3 gives 0.875, and minimizing u = 3 gives 0.125.
                result = 0.5d + 0.5d*(u/(1+Math.abs(u)));
            } else { // ':minimize'
                result = 0.5d + 0.5d*(-u/(1+Math.abs(u)));
            }
            result += 1d; // reserve 0 for dead-end path scenarios
            // After the +1 the value lies in (1, 2). For example, 1.875 at i = 2 becomes 0.625.
            result /= (1+i);
        }

        return result;
    }

    private final static double heuristics(ConsistentLiteralSet state, IGoalDesc goal, Domain domain, ActionInstances actionInstances) throws IllDefinedProblemException {
        return Heuristics.goalCoverageHeuristics(state, goal);
    }

}

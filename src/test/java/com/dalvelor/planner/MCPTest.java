/*
 * Runs the planners on a small chores domain and problem read from the example resources. One test
 * lets MCP act through a DummyExecutor and then replays the executor's history from the start
 * state. The replay confirms that each step was executable and that the goal is reached. The other
 * test checks plan-graph levels and two heuristic values on the same problem.
 */
package com.dalvelor.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvelor.planner.executor.DummyExecutionListener;
import com.dalvelor.planner.executor.DummyExecutor;
import com.dalvelor.planner.gp.Graphplan;
import com.dalvelor.planner.gp.pg.PGraph;
import com.dalvelor.planner.gp.pg.PGraphAction;
import com.dalvelor.planner.h.Heuristics;
import com.dalvelor.planner.mcp.MCP;
import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.Problem;
import com.dalvelor.planner.pddl.actions.ActionInstance;
import com.dalvelor.planner.pddl.actions.ActionInstances;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;
import com.dalvelor.planner.pddl.goals.IGoalDesc;
import com.dalvelor.planner.pddl.goals.gd.ConjunctionGoalDesc;
import com.dalvelor.planner.pddl.parser.ANTLRDomainBuilder;
import com.dalvelor.planner.pddl.parser.ANTLRProblemBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MCPTest {

    /**
     * A path relative to the working directory, so these tests expect to run from the project
     * root.
     */
    private static final String DIR = "src/example/resources/planner/";

    private static Domain domain() throws Exception {
        return new ANTLRDomainBuilder(Files.readString(Paths.get(DIR + "chores-domain.pddl"))).buildDomain();
    }

    private static Problem problem(Domain domain) throws Exception {
        return new ANTLRProblemBuilder(domain, Files.readString(Paths.get(DIR + "chores-problem.pddl"))).buildProblem();
    }

    @Test(timeout = 60000)
    public void mcpActsUntilTheGoalHolds() throws Exception {
        Domain domain = domain();
        Problem problem = problem(domain);
        DummyExecutor executor = new DummyExecutor();
        MCP planner = new MCP(domain, problem, executor);
        DummyExecutionListener listener = new DummyExecutionListener(planner);
        // Silences the listener, and it is attached before start so that it sees the whole run.
        listener.verbosity = false;
        planner.addExecutionListener(listener);
        planner.start();
        IGoalDesc goal = problem.getGoal(null);
        // Checked right after start returns, so start is expected to keep acting until the goal
        // holds in MCP's world state.
        assertTrue(goal.evaluate(planner.getCurrent_world_state()));

        // The executor's history, replayed from the start, reaches the goal.
        ActionInstances actions = new ActionInstances(domain, problem, null);
        ConsistentLiteralSet state = problem.getStartState();
        // The history is one printed action per line, in execution order.
        for (String step : executor.getExecutionHistory().split("\n")) {
            ActionInstance action = null;
            // A linear search by printed form that keeps the last match. Each line should name
            // exactly one grounded action.
            for (int i = 0; i < actions.size(); i++) {
                if (actions.get(i).toString().equals(step)) {
                    action = actions.get(i);
                }
            }
            // The step text is the failure message, naming the first step that could not run.
            assertTrue(step, action.isExecutableIn(state));
            // performIn returns the next state, which replaces the current one before the next
            // step.
            state = action.performIn(state);
        }
        assertTrue(goal.evaluate(state));
    }

    @Test
    public void planGraphAndHeuristicsOnASmallCase() throws Exception {
        Domain domain = domain();
        Problem problem = problem(domain);
        ActionInstances actions = new ActionInstances(domain, problem, null);
        ConsistentLiteralSet start = problem.getStartState();
        IGoalDesc goal = problem.getGoal(null);

        // pick-up, then pick-corn, then sell: the goal's literal first appears at level 3.
        PGraph pg = Graphplan.buildPlanGraph(start, goal, actions, 40);
        assertEquals(3, pg.getLastLevel().getLevelNum());
        List<String> firstActions = new ArrayList<String>();
        // Level 1 holds only the actions applicable in the start state, plus the no-op.
        for (Object node : pg.getLevel(1).getActions()) {
            firstActions.add(((PGraphAction) node).getAction().toString());
        }
        assertEquals(List.of("(no-op)", "(pick-up gordon box1)"), firstActions);
        // With a cap of 2, the graph stops at level 1, before the goal literal can appear.
        assertEquals(1, Graphplan.buildPlanGraph(start, goal, actions, 2).getLastLevel().getLevelNum());
        assertEquals(0.25, Heuristics.complexReachabilityHeuristics(start, goal, actions), 1e-9);

        // Applies grounded action 1 to the start state.
        ConsistentLiteralSet holding = actions.get(1).performIn(start);
        // Asks for both the problem goal and grounded action 2's precondition, scored against the
        // state after action 1.
        IGoalDesc both = new ConjunctionGoalDesc(List.of(goal, actions.get(2).getPreCondition()));
        assertEquals(0.125, Heuristics.goalCoverageHeuristics(holding, both), 1e-9);
    }
}

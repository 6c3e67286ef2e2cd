package com.dalvelor.planner;

import com.dalvelor.planner.executor.DummyExecutionListener;
import com.dalvelor.planner.executor.DummyExecutor;
import com.dalvelor.planner.mcp.MCP;
import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.Problem;
import com.dalvelor.planner.pddl.parser.ANTLRDomainBuilder;
import com.dalvelor.planner.pddl.parser.ANTLRProblemBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a PDDL domain and problem (the two arguments), runs MCP with a DummyExecutor until the goal
 * holds and prints the plan that the executor received.
 */
public class PlannerExample
{
	public static void main(String[] args) throws Exception
	{
		Domain domain = new ANTLRDomainBuilder(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)).buildDomain();
		Problem problem = new ANTLRProblemBuilder(domain, new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)).buildProblem();
		DummyExecutor executor = new DummyExecutor();
		MCP planner = new MCP(domain, problem, executor);
		DummyExecutionListener listener = new DummyExecutionListener(planner);
		listener.verbosity = false;
		planner.addExecutionListener(listener);
		planner.start();
		System.out.println("Plan:\n" + executor.getExecutionHistory());
		System.out.println("Final state: " + planner.getCurrent_world_state());
		System.exit(0);
	}
}

/*
 * Builds one NPC's planning setup from a PDDL domain and a problem string, then re-plans in an
 * endless loop. The constructor parses the problem, creates a FuturableExecutor, hands it to a new
 * MCP planner, points the executor back at that planner and attaches a silent
 * FuturableExecutionListener. Each round, start runs the planner, copies the planner's current
 * world state into the shared problem as its new start state, and replaces the planner and
 * listener with fresh ones built on the same executor, domain and problem.
 */
package com.dalvelor.giar.lite.futurable;

import android.util.Log;

import com.dalvelor.planner.mcp.MCP;
import com.dalvelor.planner.pddl.Domain;
import com.dalvelor.planner.pddl.Problem;
import com.dalvelor.planner.pddl.parser.ANTLRProblemBuilder;
import com.dalvelor.planner.pddl.parser.exception.IllDefinedProblemException;
import com.dalvelor.planner.pddl.parser.exception.InvalidPDDLElementException;
import com.dalvelor.planner.pddl.parser.exception.PDDLSyntaxException;
import com.dalvelor.planner.pddl.types.PDDLObject;

import java.io.IOException;
import java.util.Date;

public class GiAR
{

    private Domain domain = null;

    private Problem problem = null;

    private final String npcID;

    /**
     * Both mapMode and self are set to null in the constructor and passed unchanged to every MCP
     * that is built.
     */
    private String mapMode;

    private PDDLObject self;

    private FuturableExecutor fe;

    private MCP planner;

    private FuturableExecutionListener fel;

    /**
     * Sets up GiAR for an NPC from a domain and a PDDL problem string.
     * 
     * @throws IOException
     */
    public GiAR(String npcID, String plannerID, Domain domain, String problemString) throws IOException
    {
        this.npcID = npcID;

        this.domain = domain;

        // On a parse error a message is printed and the error is thrown on as an IOException, so
        // no GiAR is left without a planner.
        try
        {
            // Problem parsing
            ANTLRProblemBuilder probBuilder = new ANTLRProblemBuilder(domain, problemString);
            problem = probBuilder.buildProblem();

            Log.i("GiAR", "[" + MainActivity.prettyPrintDate(new Date()) + "] " +
                    this.npcID + ":\tparsing PDDL problem complete...");

            mapMode = null;

            self = null;

            // The executor must exist before the planner because MCP takes it in its constructor;
            // setPlanner then completes the two-way link.
            fe = new FuturableExecutor(npcID, domain, problem);

            // Planner set-up
            planner = new MCP(domain, problem, fe, mapMode, self);
            fe.setPlanner(planner);
            fel = new FuturableExecutionListener(planner);
            fel.setVerbosity(false);
            planner.addExecutionListener(fel);

            // These four settings are repeated in start for every new planner, so a change here
            // needs the same change there.
            planner.setInitIterations(500);
            planner.setInterruptTimeout(100);
            planner.setRolloutLookahead(5);
            planner.setVerbosityToZero();
        } catch (PDDLSyntaxException e) {
            System.err.println("Syntax errors found in the PDDL file(s).");
            throw new IOException(e);
        } catch (InvalidPDDLElementException e) {
            System.err.println("Invalid semantics in the PDDL file(s): " + e);
            e.printStackTrace();
            throw new IOException(e);
        } catch (IllDefinedProblemException e) {
            System.err.println("Badly defined problem: " + e);
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Never returns: it blocks the calling thread in an endless loop, and an
     * IllDefinedProblemException is only printed before the loop continues.
     */
    public void start()
    {
        // Main loop
        while (true) {
            try {
                planner.start();

                // Now reset the problem to be the planner's current world state...
                problem.setStartState(planner.getCurrent_world_state());

                // The same Problem object is reused, so the next run starts from the state the
                // previous run left behind.
                planner = new MCP(domain, problem, fe, mapMode, self);
                fe.setPlanner(planner);

                // Each new planner gets its own freshly made listener, kept quiet like the first,
                // and the first planner's settings.
                fel = new FuturableExecutionListener(planner);
                fel.setVerbosity(false);
                planner.addExecutionListener(fel);
                planner.setInitIterations(500);
                planner.setInterruptTimeout(100);
                planner.setRolloutLookahead(5);
                planner.setVerbosityToZero();
            } catch (IllDefinedProblemException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns whichever planner the current round uses; start replaces it after each run.
     */
    public MCP getPlanner()
    {
        return planner;
    }

    public Domain getDomain()
    {
        return domain;
    }

    public Problem getProblem()
    {
        return problem;
    }

    private static final void usage()
    {
        System.err.println("--------------------------------\n"
                + "GiAR (General intelligent/incremental Agent Reasoner) usage:\n"
                + "--------------------------------\n\n" + "Coming soon...\n");

        // Ends the whole JVM with status 1 after printing.
        System.exit(1);
    }

}

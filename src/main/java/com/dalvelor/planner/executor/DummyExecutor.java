package com.dalvelor.planner.executor;

import com.dalvelor.planner.IPlanner;
import com.dalvelor.planner.pddl.literals.Literal;

import java.util.List;

public class DummyExecutor implements IExecutor
{
	protected boolean testing = false, syncMode = true, ongoing_execution = false;
	protected String planOut = "";

/**
 *
 * Intantiates a new dummyExecutor.
 *
 */
	public DummyExecutor()
	{
		super();
	}

/**
 * See {@link IExecutor#setPlanner(IPlanner)}
 */
	@Override
	public void setPlanner(IPlanner planner)
	{
		// no-op
	}

/**
 * See {@link IExecutor#isTesting()}
 */
	@Override
	public boolean isTesting()
	{
		return testing;
	}

/**
 * See {@link IExecutor#setTesting(boolean)}
 */
	@Override
	public void setTesting(boolean testing)
	{
		this.testing = testing;

	}
/**
 * See {@link IExecutor#isSyncMode()}
 */
	@Override
	public boolean isSyncMode()
	{
		return syncMode;
	}

/**
 * See {@link IExecutor#setSyncMode(boolean)}
 */
	@Override
	public void setSyncMode(boolean syncMode)
	{
		this.syncMode = syncMode;
	}


/**
 * See {@link IExecutor#isOngoing_execution()}
 */
	@Override
	public boolean isOngoing_execution()
	{
		return ongoing_execution;
	}

/**
 * See {@link IExecutor#getExecutionHistory()}
 */
	@Override
	public String getExecutionHistory()
	{
		return planOut;
	}


/**
 * See {@link IExecutor#execute(String, List)}
 */
	@Override
	 public synchronized void execute(String actionIn, List<Literal> observations) throws InterruptedException
	{
		// actionIn is "<start time>:<grounded action>"
		String[] tmp = actionIn.split(":");
		// Keeps only the text between the first and second colon, e.g. "3:move(a,b)" gives
		// "move(a,b)"; input without a colon throws ArrayIndexOutOfBoundsException.
		String action = tmp[1];
		// A start time of 0 starts a new history and drops the previous plan; a non-numeric time
		// throws NumberFormatException.
		if (Integer.parseInt(tmp[0]) == 0)
			planOut = action;
		else
			planOut += "\n" + action;
		 // Waits at most 10 ms per action and releases the monitor meanwhile, so another execute
		 // call can run.
		 wait(10);
	}
}

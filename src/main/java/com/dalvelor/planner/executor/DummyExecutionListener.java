/*
 * Implements the execution listener by printing the time of each callback to standard output while
 * verbosity is on, and by stopping the planner it was given once the goal is reached.
 */
package com.dalvelor.planner.executor;

import com.dalvelor.frame.event.ActionEvent;
import com.dalvelor.frame.event.DurativeEvent;
import com.dalvelor.frame.time.FrameTime;
import com.dalvelor.planner.IPlanner;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;

public class DummyExecutionListener implements IExecutionListener
{
	protected IPlanner planner;
	/**
	 * Public and also exposed through a getter and setter; defaults to true, so every callback
	 * prints until it is turned off.
	 */
	public boolean verbosity = true;

/**
 *
 * Intantiates a new dummyExecutionListener
 *
 * @param planner
 */
	public DummyExecutionListener(IPlanner planner)
	{
		super();
		// Kept only for goalReached, which calls stop on it, so it must not be null by the time
		// that callback fires.
		this.planner = planner;
	}

/**
 * See {@link IExecutionListener#thinkingStarted(DurativeEvent)}
 */
	@Override
	public void thinkingStarted(DurativeEvent start_event)
	{
		// Start callbacks print the event's start time, while the end callbacks print its end
		// time.
		if (verbosity) System.out.println("*** DummyExecutionListener.thinkingStarted at\t" + start_event.get_start_time().toString());
	}

/**
 * See {@link IExecutionListener#thinkingEnded(DurativeEvent)}
 */
	@Override
	public void thinkingEnded(DurativeEvent end_event)
	{
		if (verbosity) System.out.println("*** DummyExecutionListener.thinkingEnded at\t" + end_event.get_end_time().toString());
	}

/**
 * See {@link IExecutionListener#executionStarted(ActionEvent)}
 */
	@Override
	public void executionStarted(ActionEvent action_event)
	{
		if (verbosity) System.out.println("*** DummyExecutionListener.executionStarted at\t" + action_event.get_start_time().toString());
	}

/**
 * See {@link IExecutionListener#executionEnded(ActionEvent)}
 */
	@Override
	public void executionEnded(ActionEvent action_event)
	{
		if (verbosity) System.out.println("*** DummyExecutionListener.executionEnded at\t" + action_event.get_end_time().toString());
	}

/**
 * See {@link IExecutionListener#beliefsUpdated(FrameTime, ConsistentLiteralSet)}
 */
	@Override
	public void beliefsUpdated(FrameTime time,
			ConsistentLiteralSet updatedBeliefs)
	{
		// The updated belief set is received but not read; only the time is printed.
		if (verbosity) System.out.println("*** DummyExecutionListener.beliefsUpdated at\t" + time.toString());
	}

/**
 * See {@link IExecutionListener#goalReached(FrameTime)}
 */
	@Override
	public void goalReached(FrameTime time)
	{
		if (verbosity)
		{
			System.out.println("*** DummyExecutionListener.goalReached at\t" + time.toString());
			System.out.println("*** DummyExecutionListener is stopping deliberation...");
		}
		// Runs outside the verbosity check, so a quiet listener still stops the planner when the
		// goal is reached.
		planner.stop();
	}

	public boolean isVerbosity()
	{
		return verbosity;
	}

	public void setVerbosity(boolean verbosity)
	{
		this.verbosity = verbosity;
	}

}

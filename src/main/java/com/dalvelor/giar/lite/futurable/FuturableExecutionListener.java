/*
 * Receives execution callbacks from a planner and, beyond what the superclass does, only prints
 * trace lines when thinking ends, beliefs are updated or the goal is reached. Each message is
 * gated by the inherited verbosity flag, which GiAR switches off for every listener it creates.
 */
package com.dalvelor.giar.lite.futurable;

import com.dalvelor.frame.event.DurativeEvent;
import com.dalvelor.frame.time.FrameTime;
import com.dalvelor.planner.IPlanner;
import com.dalvelor.planner.executor.DummyExecutionListener;
import com.dalvelor.planner.executor.IExecutionListener;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;

public class FuturableExecutionListener extends DummyExecutionListener
    implements IExecutionListener
{
	
	private IPlanner _planner;
	
	
	public FuturableExecutionListener (IPlanner target_planner)
	{
		// The same planner is handed to the superclass and also kept in a local field.
		super(target_planner);
		_planner = target_planner;
	}

	@Override
    public void thinkingEnded(DurativeEvent end_event)
	{
		// Nothing is actually stopped here; the method only prints these two lines.
		if (verbosity) {
			System.out.println("*** FuturableGame3ExecutionListener.thinkingEnded at\t" + end_event.get_end_time().toString());
			System.out.println("*** FuturableGame3ExecutionListener is stopping deliberation...");
		}
		
	}
	
	@Override
    public void beliefsUpdated(FrameTime time, ConsistentLiteralSet updatedBeliefs)
	{
		if (verbosity)
		{
			System.out.println("*** FuturableGame3ExecutionListener.beliefsUpdated at\t" + time.toString());
		}
	}
	
    @Override
    public void goalReached(FrameTime time)
    {
        if (verbosity)
        {
            System.out.println("*** FuturableGame3ExecutionListener.goalReached at\t" + time.toString());
        }
    }
	
}

/*
 * Callbacks for a planner run: paired start and end events for thinking and for executing actions,
 * belief updates with their time and literal set, and the time the goal is reached.
 */
package com.dalvelor.planner.executor;

import com.dalvelor.frame.event.ActionEvent;
import com.dalvelor.frame.event.DurativeEvent;
import com.dalvelor.frame.time.FrameTime;
import com.dalvelor.planner.pddl.beliefstate.ConsistentLiteralSet;

public interface IExecutionListener {

	public void thinkingStarted(DurativeEvent start_event);

	public void thinkingEnded(DurativeEvent end_event);

	public void executionStarted(ActionEvent action_event);

	public void executionEnded(ActionEvent action_event);

	public void beliefsUpdated(FrameTime time, ConsistentLiteralSet updatedBeliefs);

	public void goalReached(FrameTime time);
}

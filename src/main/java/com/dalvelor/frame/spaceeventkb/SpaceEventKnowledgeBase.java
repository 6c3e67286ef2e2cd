/*
 * Extends the simple knowledge base with an index of the SpaceInstantEvent objects wrapped by its
 * frames. The constructor registers a listener that, after each frame is added and before each
 * frame is removed, unwraps the frame and, if it holds a SpaceInstantEvent, adds the event to or
 * removes it from a synchronized set. Each such change also stores its time as the last edit time.
 * Callers read the live set and that time through the two getters.
 */
package com.dalvelor.frame.spaceeventkb;

import com.dalvelor.frame.Frame;
import com.dalvelor.frame.knowledgebase.FrameKnowledgeBaseListener;
import com.dalvelor.frame.knowledgebase.SimpleFrameKnowledgeBase;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.ReflectiveObjectFrame;
import com.dalvelor.frame.time.FrameTime;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A knowledge base that keeps track of the space instant events added to and removed from it.
 */
public class SpaceEventKnowledgeBase extends SimpleFrameKnowledgeBase
{
	/**
	 * Synchronized because listener callbacks and readers may touch it from different threads;
	 * duplicates collapse according to SpaceInstantEvent equality, and callers iterating it must
	 * synchronize on the set.
	 */
	Set<SpaceInstantEvent> space_instant_events = Collections.synchronizedSet(new HashSet<SpaceInstantEvent>());

	/**
	 * Replaced with a new FrameTime on every tracked add or remove, never changed in place.
	 */
	FrameTime last_edited_time = new FrameTime();

	public SpaceEventKnowledgeBase()
	{
		super();
		// Frames that are not ReflectiveObjectFrame, or that wrap another kind of object, are
		// ignored, while subclasses such as SpacePercept are tracked.
		this.add_frame_knowledge_base_listener(
			new FrameKnowledgeBaseListener()
			{
				@Override
				public void after_add_frame(long nanoseconds_since_1970, Frame frame)
				{
					if (frame instanceof ReflectiveObjectFrame) {
						ReflectiveObject reflective_object = ((ReflectiveObjectFrame)frame).get_reflective_object();
						if (reflective_object instanceof SpaceInstantEvent) {
							SpaceInstantEvent space_instant_event = (SpaceInstantEvent)reflective_object;
							know_of_add_space_instant_event(nanoseconds_since_1970, space_instant_event);
						}
					}
				}

				@Override
				public void before_remove_frame(long nanoseconds_since_1970, Frame frame)
				{
					if (frame instanceof ReflectiveObjectFrame) {
						ReflectiveObject reflective_object = ((ReflectiveObjectFrame)frame).get_reflective_object();
						if (reflective_object instanceof SpaceInstantEvent) {
							SpaceInstantEvent space_instant_event = (SpaceInstantEvent)reflective_object;
							// Runs before the frame leaves, so the event is still fully available
							// while it is removed from the set.
							know_of_remove_space_instant_event(nanoseconds_since_1970, space_instant_event);
						}
					}
				}
			}
		);
	}

	private void know_of_add_space_instant_event(long nanoseconds_since_1970, SpaceInstantEvent space_instant_event)
	{
		// The time is updated even when the event is already in the set.
		last_edited_time = new FrameTime(nanoseconds_since_1970);

		space_instant_events.add(space_instant_event);
	}

	private void know_of_remove_space_instant_event(long nanoseconds_since_1970, SpaceInstantEvent space_instant_event)
	{
		last_edited_time = new FrameTime(nanoseconds_since_1970);

		space_instant_events.remove(space_instant_event);
	}

	/**
	 * Returns the live synchronized set, not a copy, so callers see later adds and removes.
	 */
	public Set<SpaceInstantEvent> get_space_instant_events()
	{
		return space_instant_events;
	}

	public FrameTime get_last_edited_time()
	{
		return last_edited_time;
	}
}

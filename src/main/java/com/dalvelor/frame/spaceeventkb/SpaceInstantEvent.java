/*
 * Adds a position point and an orientation matrix, held in reflective ObjectFields, to an instant
 * event.
 */
package com.dalvelor.frame.spaceeventkb;

import com.dalvelor.frame.event.InstantEvent;
import com.dalvelor.frame.reflect.field.ObjectField;
import com.dalvelor.frame.time.FrameTime;

public class SpaceInstantEvent extends InstantEvent
{
	public final ObjectField<Frame3DPoint> position = new ObjectField<>(this);
	public final ObjectField<Frame3x3Matrix> orientation = new ObjectField<>(this);

	public SpaceInstantEvent()
	{}

	/**
	 * Runs the superclass init with the time first, then stores position and orientation.
	 */
	public void init(FrameTime time,
	                 Frame3DPoint position,
	                 Frame3x3Matrix orientation)
	{
		super.init(time);
		this.position.set(position);
		this.orientation.set(orientation);
	}

	/**
	 * Passes null for time, position and orientation, so resetting clears the spatial fields along
	 * with the time.
	 */
	@Override
	public void init()
	{
		this.init(null,
		          null,
		          null);
	}

	public void set_position(Frame3DPoint position)
	{
		this.position.set(position);
	}

	public Frame3DPoint get_position()
	{
		return position.get();
	}

	public void set_orientation(Frame3x3Matrix orientation)
	{
		this.orientation.set(orientation);
	}

	public Frame3x3Matrix get_orientation()
	{
		return orientation.get();
	}
}

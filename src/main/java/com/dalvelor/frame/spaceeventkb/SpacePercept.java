/*
 * Tags a space instant event with a percept type string, kept in a reflective StringField next to
 * the inherited time, position and orientation.
 */
package com.dalvelor.frame.spaceeventkb;

import com.dalvelor.frame.reflect.field.StringField;
import com.dalvelor.frame.time.FrameTime;

public class SpacePercept extends SpaceInstantEvent
{
	/**
	 * Set by the four-argument init or set_space_percept_type, and cleared to null by the
	 * no-argument init.
	 */
	public final StringField space_percept_type = new StringField(this);

	public SpacePercept()
	{}

	public void init(String space_percept_type,
	                 FrameTime time,
	                 Frame3DPoint position,
	                 Frame3x3Matrix orientation)
	{
		// Parent fields are set before the type string, reusing the SpaceInstantEvent init order.
		super.init(time, position, orientation);
		this.space_percept_type.set(space_percept_type);
	}

	@Override
	public void init()
	{
		// Delegates to SpaceInstantEvent.init(), which nulls time, position and orientation, then
		// clears the percept type.
		super.init();
		this.space_percept_type.set(null);
	}

	public void set_space_percept_type(String space_percept_type)
	{
		this.space_percept_type.set(space_percept_type);
	}

	public String get_space_percept_type()
	{
		return space_percept_type.get();
	}
}

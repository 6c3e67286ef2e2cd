/*
 * Event at a single point, holding one FrameTime in a reflective field; init(FrameTime) sets that
 * time, while plain init leaves it untouched.
 */
package com.dalvelor.frame.event;

import com.dalvelor.frame.reflect.field.ObjectField;
import com.dalvelor.frame.time.FrameTime;

public class InstantEvent extends Event
{

    public final ObjectField<FrameTime> time = new ObjectField<FrameTime>(this);

    @Override
    public void init()
    {
        super.init();
    }

    public void init(FrameTime time)
    {
        super.init();

        set_time(time);
    }

    public void set_time(FrameTime time)
    {
        this.time.set(time);
    }

    public FrameTime get_time()
    {
        return time.get();
    }
}

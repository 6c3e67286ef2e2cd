/*
 * Durative event subtype whose init override only delegates to DurativeEvent.
 */
package com.dalvelor.frame.event;

import com.dalvelor.frame.time.FrameTime;

public class AudioEvent extends DurativeEvent
{

    @Override
    public void init(FrameTime begin_time, FrameTime end_time)
    {
        super.init(begin_time, end_time);

    }

}

/*
 * Event spanning a period, stored as a Start and an End instant event that each hold one time,
 * plus a set of subevents. Each init(begin_time, end_time) call replaces both instants with new
 * objects carrying the given times, while the time setters change the existing instants in place.
 * Begin time is another name for the start time, forwarded through the start accessors.
 */
package com.dalvelor.frame.event;

import com.dalvelor.frame.reflect.field.ObjectField;
import com.dalvelor.frame.reflect.field.SetField;
import com.dalvelor.frame.time.FrameTime;

public class DurativeEvent extends Event
{
    public final ObjectField<Start> start = new ObjectField<Start>(this);

    public final ObjectField<End> end = new ObjectField<End>(this);

    public final SetField<Event> subevent = new SetField<Event>(this);

    public DurativeEvent()
    {
        super();

        init(null, null);
    }

    public void init(FrameTime begin_time, FrameTime end_time)
    {
        super.init();

        // A null time is allowed; the constructor passes null for both the start and the end.
        Start start = new Start();
        start.init(begin_time);
        this.start.set(start);

        End end = new End();
        end.init(end_time);
        this.end.set(end);
    }

    public Start get_start()
    {
        return start.get();
    }

    public void set_start(Start start)
    {
        this.start.set(start);
    }

    public End get_end()
    {
        return end.get();
    }

    public void set_end(End end)
    {
        this.end.set(end);
    }

    /**
     * After set_start(null), this method and set_start_time throw NullPointerException.
     */
    public FrameTime get_start_time()
    {
        return get_start().get_time();
    }

    public void set_start_time(FrameTime time)
    {
        get_start().set_time(time);
    }

    public FrameTime get_end_time()
    {
        return get_end().get_time();
    }

    public void set_end_time(FrameTime time)
    {
        get_end().set_time(time);
    }

    public void add_subevent(Event subevent)
    {
        this.subevent.add(subevent);
    }

    public void remove_subevent(Event subevent)
    {
        this.subevent.remove(subevent);
    }

    public FrameTime get_begin_time()
    {
        return get_start_time();
    }

    public void set_begin_time(FrameTime begin_time)
    {
        set_start_time(begin_time);
    }

    /**
     * Inner, non-static classes, so each Start or End is tied to the DurativeEvent instance that
     * created it.
     */
    public class Start extends InstantEvent
    {
        @Override
        public void init(FrameTime time)
        {
            super.init(time);
        }
    }

    public class End extends InstantEvent
    {
        @Override
        public void init(FrameTime time)
        {
            super.init(time);
        }
    }
}

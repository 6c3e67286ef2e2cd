/*
 * Durative event that records a named action and a map of named argument values, both held in
 * reflective fields owned by the event.
 */
package com.dalvelor.frame.event;

import com.dalvelor.frame.reflect.field.MapField;
import com.dalvelor.frame.reflect.field.StringField;
import com.dalvelor.frame.time.FrameTime;

import java.util.Map;

public class ActionEvent extends DurativeEvent
{
    public final StringField action_name = new StringField(this);

    public final MapField<String, Object> argument = new MapField<String, Object>(this);

    /**
     * super() already runs the inherited init(null, null) before this class's fields are assigned,
     * so the init call here builds fresh Start and End objects a second time and then sets the
     * name.
     */
    public ActionEvent(String action_name)
    {
        super();

        init(action_name, null, null);
    }

    public void init(String action_name, FrameTime begin_time, FrameTime end_time)
    {
        super.init(begin_time, end_time);

        this.action_name.set(action_name);
    }

    public ActionEvent()
    {
        this(null);
    }

    public void set_action_name(String action_name)
    {
        this.action_name.set(action_name);
    }

    public String get_action_name()
    {
        return action_name.get();
    }

    public void add_argument_value(String argument, Object value)
    {
        this.argument.put(argument, value);
    }

    public Object get_argument_value(String argument)
    {
        return this.argument.get(argument);
    }

    /**
     * Returns the argument field itself, so changes made through the returned map change the
     * event.
     */
    public Map<String, Object> get_argument()
    {
        return argument;
    }
}

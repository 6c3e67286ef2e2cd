/*
 * Base event type; its init only runs ReflectiveObject's init.
 */
package com.dalvelor.frame.event;

import com.dalvelor.frame.reflect.ReflectiveObject;

public class Event extends ReflectiveObject
{
    @Override
    public void init()
    {
        super.init();
    }
}

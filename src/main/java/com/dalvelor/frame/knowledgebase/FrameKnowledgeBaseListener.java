/*
 * Base listener whose eight callbacks are all empty, so a subclass overrides only the ones it
 * needs and inherits no-ops for the rest. Callbacks come in before and after pairs around adding
 * or removing a frame and around adding or removing a value on a frame, each receiving a
 * nanosecond timestamp first, and each may throw FrameRuntimeException to its caller.
 */
package com.dalvelor.frame.knowledgebase;

import com.dalvelor.frame.Frame;
import com.dalvelor.frame.FrameRuntimeException;

public class FrameKnowledgeBaseListener
{
    public void before_add_frame(long nanoseconds_since_1970, Frame frame)
            throws FrameRuntimeException
    {}

    public void after_add_frame(long nanoseconds_since_1970, Frame frame)
            throws FrameRuntimeException
    {}

    public void before_remove_frame(long nanoseconds_since_1970, Frame frame)
            throws FrameRuntimeException
    {}

    public void after_remove_frame(long nanoseconds_since_1970, Frame frame)
            throws FrameRuntimeException
    {}

    public void before_frame_add_value(long nanoseconds_since_1970, Frame frame, Object key_type,
            Object key, Object value) throws FrameRuntimeException
    {}

    public void after_frame_add_value(long nanoseconds_since_1970, Frame frame, Object key_type,
            Object key, Object value) throws FrameRuntimeException
    {}

    public void before_frame_remove_value(long nanoseconds_since_1970, Frame frame,
            Object key_type, Object key, Object value) throws FrameRuntimeException
    {}

    public void after_frame_remove_value(long nanoseconds_since_1970, Frame frame,
            Object key_type, Object key, Object value) throws FrameRuntimeException
    {}
}

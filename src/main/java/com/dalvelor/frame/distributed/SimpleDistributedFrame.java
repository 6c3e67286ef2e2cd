/*
 * A SimpleFrame that is also typed as a DistributedFrame; its constructor only runs the
 * SimpleFrame constructor.
 */
package com.dalvelor.frame.distributed;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.SimpleFrame;

public class SimpleDistributedFrame extends SimpleFrame implements DistributedFrame
{
    public SimpleDistributedFrame() throws FrameRuntimeException
    {
        super();
    }
}

package com.dalvelor.frame.distributed;

import com.dalvelor.frame.Frame;

public interface DistributedFrame extends Frame
{
    // This interface is just a marker right now
}

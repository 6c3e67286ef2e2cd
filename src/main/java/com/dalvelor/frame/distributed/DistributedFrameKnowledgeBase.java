package com.dalvelor.frame.distributed;

import com.dalvelor.frame.knowledgebase.FrameKnowledgeBase;

public interface DistributedFrameKnowledgeBase extends FrameKnowledgeBase
{
    // This interface is just a marker right now.
}

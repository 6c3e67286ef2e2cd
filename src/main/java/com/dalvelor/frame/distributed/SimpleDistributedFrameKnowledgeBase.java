/*
 * Knowledge base that inherits all behaviour from SimpleFrameKnowledgeBase and adds only the
 * DistributedFrameKnowledgeBase type.
 */
package com.dalvelor.frame.distributed;

import com.dalvelor.frame.knowledgebase.SimpleFrameKnowledgeBase;

public class SimpleDistributedFrameKnowledgeBase extends SimpleFrameKnowledgeBase implements
        DistributedFrameKnowledgeBase
{

}

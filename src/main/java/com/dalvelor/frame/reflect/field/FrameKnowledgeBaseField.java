/*
 * An ObjectField holding a FrameKnowledgeBase reference for a ReflectiveObject parent; when built
 * without a value, it starts at null, meaning no knowledge base is set.
 */
package com.dalvelor.frame.reflect.field;

import com.dalvelor.frame.knowledgebase.FrameKnowledgeBase;
import com.dalvelor.frame.reflect.ReflectiveObject;

public class FrameKnowledgeBaseField extends ObjectField<FrameKnowledgeBase> {

	final static FrameKnowledgeBase DEFAULT_VALUE = null;
	
	public FrameKnowledgeBaseField(ReflectiveObject parent, FrameKnowledgeBase value) {
		super(parent, value);
	}

	public FrameKnowledgeBaseField(ReflectiveObject parent) {
        this(parent, DEFAULT_VALUE);
    }

}

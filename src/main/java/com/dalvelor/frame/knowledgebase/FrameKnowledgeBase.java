/*
 * Contract for a serializable store of frames and reflective objects, with add, contains and
 * remove in both overloaded and explicitly named forms. Listeners registered here are
 * FrameKnowledgeBaseListener instances, and the know_of_frame hooks take a frame, a key type, a
 * key, a value and a nanosecond timestamp, matching the before and after value callbacks of that
 * listener. Two knowledge bases can be compared through get_difference, which yields packets, and
 * a whole base can be turned into bytes or a hex string and read back.
 */
package com.dalvelor.frame.knowledgebase;

import com.dalvelor.frame.Frame;
import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.FrameSerializable;
import com.dalvelor.frame.FrameUniqueIdentifier;
import com.dalvelor.frame.reflect.ReflectiveObject;

import java.io.IOException;
import java.util.Iterator;

public interface FrameKnowledgeBase extends FrameSerializable
{
    public void add(Frame frame) throws FrameRuntimeException;

    public void add(ReflectiveObject reflective_object) throws FrameRuntimeException;

    public void add_frame(Frame frame) throws FrameRuntimeException;

    public void add_frame_knowledge_base_listener(FrameKnowledgeBaseListener listener);

    public void add_frame_recursively(Frame frame) throws FrameRuntimeException;

    public void add_reflective_object(ReflectiveObject reflective_object)
            throws FrameRuntimeException;

    public boolean contains(Frame.Element element);

    public boolean contains(Frame frame) throws FrameRuntimeException;

    public boolean contains(ReflectiveObject reflective_object) throws FrameRuntimeException;

    public boolean contains_frame(Frame frame);

    public boolean contains_reflective_object(ReflectiveObject reflective_object)
            throws FrameRuntimeException;

    /**
     * The argument is the other knowledge base; the result is a difference object holding the
     * packets that make up the difference.
     */
    public FrameKnowledgeBaseDifference get_difference(FrameKnowledgeBase difference_knowledge_base);

    public FrameUniqueIdentifier get_unique_id();

    public Iterator<Frame> iterator();

    /**
     * The long parameter counts nanoseconds; a signed long covers roughly 292 years of them.
     */
    public void know_of_frame_after_add_value(Frame frame,
            Object key_type, Object key, Object value, long nanoseconds_since_1970)
            throws FrameRuntimeException;

    public void know_of_frame_after_remove_value(Frame frame, Object key_type, Object key,
            Object value, long nanoseconds_since_1970) throws FrameRuntimeException;

    public void know_of_frame_before_add_value(Frame frame, Object key_type, Object key,
            Object value, long nanoseconds_since_1970) throws FrameRuntimeException;

    public void know_of_frame_before_remove_value(Frame frame, Object key_type, Object key,
            Object value, long nanoseconds_since_1970) throws FrameRuntimeException;

    public void print() throws FrameRuntimeException, IOException;

    public void println() throws FrameRuntimeException, IOException;

    public void remove(Frame frame) throws FrameRuntimeException;

    public void remove(ReflectiveObject reflective_object) throws FrameRuntimeException;

    public void remove_frame(Frame frame) throws FrameRuntimeException;

    public void remove_frame_knowledge_base_listener(FrameKnowledgeBaseListener listener);

    public void remove_reflective_object(ReflectiveObject reflective_object)
            throws FrameRuntimeException;

    /**
     * to_byte_array pairs with from_byte_array, and to_hex_string with from_hex_string, whose
     * parameter is named as a byte array string.
     */
    public byte[] to_byte_array() throws FrameRuntimeException;

    public String to_hex_string() throws FrameRuntimeException;

    public void from_byte_array(byte[] byte_array) throws FrameRuntimeException;

    public void from_hex_string(String byte_array_string) throws FrameRuntimeException;
}

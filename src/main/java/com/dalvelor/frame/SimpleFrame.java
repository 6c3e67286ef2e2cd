/*
 * Holds a frame as a set of (type key, key, value) triples, kept in a map from type key to a map
 * from key to a list of values, with "field" as the type key in every two-argument overload. Adds,
 * removes and sets run under one reentrant lock and report each change to every registered
 * knowledge base both before and after the stored data changes. Elements are accepted only when
 * they are null, one of the listed scalar types or a Frame, after any ReflectiveObject has been
 * swapped for its frame. Scalars can be turned into a hex string through typed packets and back.
 * The frame can be walked as Element objects or printed as a bracketed, column-aligned text form
 * that stops at cycles.
 */
package com.dalvelor.frame;

import com.dalvelor.frame.knowledgebase.FrameKnowledgeBase;
import com.dalvelor.frame.knowledgebase.SimpleFrameKnowledgeBase;
import com.dalvelor.frame.packet.FrameInputStream;
import com.dalvelor.frame.packet.FrameOutputStream;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.primitive.FrameBigDecimalPacket;
import com.dalvelor.frame.packet.primitive.FrameBigIntegerPacket;
import com.dalvelor.frame.packet.primitive.FrameBooleanPacket;
import com.dalvelor.frame.packet.primitive.FrameBytePacket;
import com.dalvelor.frame.packet.primitive.FrameCharPacket;
import com.dalvelor.frame.packet.primitive.FrameDoublePacket;
import com.dalvelor.frame.packet.primitive.FrameFloatPacket;
import com.dalvelor.frame.packet.primitive.FrameIntPacket;
import com.dalvelor.frame.packet.primitive.FrameLongPacket;
import com.dalvelor.frame.packet.primitive.FrameNullPacket;
import com.dalvelor.frame.packet.primitive.FrameRelativeTimePacket;
import com.dalvelor.frame.packet.primitive.FrameShortPacket;
import com.dalvelor.frame.packet.primitive.FrameStringPacket;
import com.dalvelor.frame.packet.primitive.FrameSymbolPacket;
import com.dalvelor.frame.packet.primitive.FrameTimePacket;
import com.dalvelor.frame.packet.primitive.FrameUniqueIdentifierPacket;
import com.dalvelor.frame.reflect.FrameType;
import com.dalvelor.frame.reflect.FrameTypeHandler;
import com.dalvelor.frame.reflect.MetaFrameElement;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.ReflectiveObjectFrame;
import com.dalvelor.frame.reflect.field.ObjectField;
import com.dalvelor.frame.time.FrameRelativeTime;
import com.dalvelor.frame.time.FrameTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SimpleFrame implements Frame
  {
    /**
     * Maps identifiers to frames with weak keys, so an entry disappears once its identifier object
     * is no longer strongly reachable elsewhere; lookups compare identifiers by equals and
     * hashCode.
     */
    static Map<FrameUniqueIdentifier,SimpleFrame> frame_unique_identifier_map = new WeakHashMap<FrameUniqueIdentifier,SimpleFrame>();

    /**
     * Returns null when no frame is registered under the identifier or when its entry has already
     * been dropped.
     */
    public static SimpleFrame get_frame(FrameUniqueIdentifier frame_unique_identifier)
      {
        return frame_unique_identifier_map.get(frame_unique_identifier);
      }

    /**
     * Number of columns that a frame's key lines are indented past the column where the frame
     * starts; print_to_stream_with_context pushes context.get_x() plus this value.
     */
    static int indent_distance = 2;

    /**
     * Encodes one scalar as the hex form of its typed packet, so the string carries both the kind
     * of value and the value itself, and frame_unique_id_string__to_object can rebuild it. The
     * instanceof tests run in order and the first match picks the packet. A Frame, though
     * is_valid_element accepts it, and any other type reach the final branch and throw with the
     * class name.
     */
    public static String object__to_frame_unique_id_string(Object o) throws FrameRuntimeException
      {
        // null is tested first because instanceof is false for null, so it would otherwise reach
        // the error branch, where o.getClass() cannot run on it.
        if (o == null)
          {
            return FrameNullPacket.create().to_hex_string();
          }
        else if (o instanceof Boolean)
          {
            return FrameBooleanPacket.create((Boolean)o).to_hex_string();
          }
        else if (o instanceof Byte)
          {
            return FrameBytePacket.create((Byte)o).to_hex_string();
          }
        else if (o instanceof Short)
          {
            return FrameShortPacket.create((Short)o).to_hex_string();
          }
        else if (o instanceof Integer)
          {
            return FrameIntPacket.create((Integer)o).to_hex_string();
          }
        else if (o instanceof Long)
          {
            return FrameLongPacket.create((Long)o).to_hex_string();
          }
        else if (o instanceof Float)
          {
            return FrameFloatPacket.create((Float)o).to_hex_string();
          }
        else if (o instanceof Double)
          {
            return FrameDoublePacket.create((Double)o).to_hex_string();
          }
        else if (o instanceof FrameTime)
          {
            return FrameTimePacket.create((FrameTime)o).to_hex_string();
          }
        else if (o instanceof FrameRelativeTime)
          {
            return FrameRelativeTimePacket.create((FrameRelativeTime)o).to_hex_string();
          }
        else if (o instanceof FrameUniqueIdentifier)
          {
            return FrameUniqueIdentifierPacket.create((FrameUniqueIdentifier)o).to_hex_string();
          }
        else if (o instanceof Character)
          {
            return FrameCharPacket.create((Character)o).to_hex_string();
          }
        else if (o instanceof String)
          {
            return FrameStringPacket.create((String)o).to_hex_string();
          }
        else if (o instanceof Symbol)
          {
            return FrameSymbolPacket.create((Symbol)o).to_hex_string();
          }
        else if (o instanceof java.math.BigInteger)
          {
            return FrameBigIntegerPacket.create((java.math.BigInteger)o).to_hex_string();
          }
        else if (o instanceof java.math.BigDecimal)
          {
            return FrameBigDecimalPacket.create((java.math.BigDecimal)o).to_hex_string();
          }
        else
          {
            throw new FrameRuntimeException("Object is not valid frame type for converting to unique_id_string.  (" + o.getClass().getName() + ")");
          }
      }

    /**
     * Reverses object__to_frame_unique_id_string: the hex text becomes bytes, one packet is parsed
     * starting at offset 0, and the payload's type code picks the branch that reads its value. The
     * type code chosen at encoding time therefore decides which payload class the value comes back
     * through. A type code not listed here throws.
     */
    public static Object frame_unique_id_string__to_object(String frame_unique_id_string) throws FrameRuntimeException
      {
        byte [] byte_array;
        byte_array = FramePacket.hex_string__to_byte_array(frame_unique_id_string);
        // Parsing starts at offset 0, so the string must hold the packet from its first byte.
        FramePacket frame_packet = FramePacket.create_from_byte_array(byte_array, 0);

        int payload_type;
        payload_type = frame_packet.get_payload().get_payload_type();
        if (payload_type == FramePacketPayload.PAYLOAD_TYPE__NULL)
          {
            // Each branch casts the payload to the class paired with its type code; the cast is
            // what gives access to that payload's typed get_value.
            return ((FrameNullPacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__BOOLEAN)
          {
            return ((FrameBooleanPacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__BYTE)
          {
            return ((FrameBytePacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__SHORT)
          {
            return ((FrameShortPacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__INT)
          {
            return ((FrameIntPacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__LONG)
          {
            return ((FrameLongPacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__FLOAT)
          {
            return ((FrameFloatPacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__DOUBLE)
          {
            return ((FrameDoublePacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__FRAME_TIME)
          {
            return ((FrameTimePacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__FRAME_RELATIVE_TIME)
          {
            return ((FrameRelativeTimePacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__FRAME_UNIQUE_IDENTIFIER)
          {
            return ((FrameUniqueIdentifierPacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__CHAR)
          {
            return ((FrameCharPacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__STRING)
          {
            return ((FrameStringPacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__SYMBOL)
          {
            return ((FrameSymbolPacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__BIG_DECIMAL)
          {
            return ((FrameBigDecimalPacket.Payload)frame_packet.get_payload()).get_value();
          }
        else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__BIG_INTEGER)
          {
            return ((FrameBigIntegerPacket.Payload)frame_packet.get_payload()).get_value();
          }
        else
          {
             throw new FrameRuntimeException("unknown packet payload type");
          }
      }

    /**
     * Gate for every part of a stored triple: add and remove call it after
     * filter_reflective_object, so a ReflectiveObject only ever passes by way of its frame.
     * Anything outside the listed types, such as a List or an arbitrary object, fails.
     */
    public static boolean is_valid_element(Object o)
      {
        return (o == null) ||
               (o instanceof Character) || (o instanceof Boolean) ||
               (o instanceof Byte) || (o instanceof Short) || (o instanceof Integer) || (o instanceof Long) ||
               (o instanceof Float) || (o instanceof Double) || (o instanceof String) || (o instanceof Symbol) ||
               (o instanceof java.math.BigInteger) || (o instanceof java.math.BigDecimal) || (o instanceof FrameTime) || (o instanceof FrameRelativeTime) || (o instanceof FrameUniqueIdentifier) ||
               (o instanceof Frame);
      }

    /**
     * Each frame gets its identifier at construction, before any element can be stored.
     */
    public SimpleFrame() throws FrameRuntimeException
      {
        initialize_unique_id();
      }

    /**
     * Builds a short label from the value stored under ("field", "type"): null gives "Object",
     * otherwise its toString is cut after the last '.' and then after the last '$'. For
     * "a.b.Outer$Inner" the steps give "Outer$Inner" and then "Inner". A name with no '.' is
     * returned whole, so "Outer$Inner" stays as it is. More than one stored type makes get throw.
     */
    public String simple_type_name() throws FrameRuntimeException
      {
        String class_name;
        Object type;
        type = get_type();
        if (type == null)
          {
            class_name = "Object";
          }
        else
          {
            class_name = type.toString();
          }
        int rindex;
        rindex = class_name.lastIndexOf(".");
        if (rindex != -1)
          {
            class_name = class_name.substring(rindex + 1, class_name.length());
            rindex = class_name.lastIndexOf("$");
            if (rindex != -1)
              {
              class_name = class_name.substring(rindex + 1, class_name.length());
              }
          }
        return class_name;
      }

    /**
     * The type is an ordinary element under key "type" with the default "field" type key, so it is
     * added, set and read like any other field.
     */
    public Object get_type() throws FrameRuntimeException
      {
        return get("type");
      }

    /**
     * Assigned once by the constructor; initialize_unique_id leaves a value already present
     * untouched.
     */
    private FrameUniqueIdentifier unique_id;

    private void initialize_unique_id() throws FrameRuntimeException
      {
        if (unique_id == null)
          {
            unique_id = new FrameUniqueIdentifier();
          }
      }

    public FrameUniqueIdentifier get_unique_id() throws FrameRuntimeException
      {
        return unique_id;
      }

    /**
     * Storage for all elements: type key, then key, then the list of values for that pair. Lists
     * keep insertion order and may hold duplicates. Lists emptied by remove stay in place, which
     * is why get, set and printing treat an empty list the same as a missing one.
     */
    HashMap <Object,HashMap<Object,LinkedList<Object>>> type_key_hashmap = new HashMap <Object,HashMap<Object,LinkedList<Object>>>();
    /**
     * Serializes add, remove and set on this frame. Because it is reentrant, a knowledge base
     * callback that runs while it is held can call add or remove on this same frame from the same
     * thread without blocking.
     */
    Lock mutate_value_lock = new ReentrantLock();

    /**
     * Walks every stored element as a SimpleElement: type keys and keys in HashMap order, values
     * in list order. It always works one element ahead: the constructor and each next() call
     * find_next, so next holds the element to hand out and last the one just handed out.
     */
    public class SimpleFrameElementIterator implements Iterator<Frame.Element>
      {
        SimpleFrame simple_frame;
        boolean done;
        Iterator<Map.Entry<Object, HashMap<Object,LinkedList<Object>>>> type_index;
        Object type_key;
        Iterator<Map.Entry<Object, LinkedList<Object>>> key_index;
        Iterator<Object> value_index;
        SimpleElement next;
        SimpleElement last;

        SimpleFrameElementIterator(SimpleFrame this_simple_frame)
          {
            simple_frame = this_simple_frame;
            done = false;
            type_index = null;
            type_key = null;
            key_index = null;
            value_index = null;
            next = null;
            last = null;
            // Prefetches the first element so hasNext is correct before any next() call; on an
            // empty frame this sets done straight away.
            find_next();
          }

        /**
         * Resumes with the values left under the last key (whose element `last` holds) and the key
         * iterator of the current type, then moves on to the remaining types.
         * When nothing is found it sets done and clears every cursor, so later calls return at
         * once.
         */
        private void find_next()
          {
            if (!done)
              {
                next = null;
                // key_index is still null on the constructor's call, which skips the resume step
                // because no type has been entered yet.
                if (key_index != null)
                  {
                    while (value_index.hasNext() && (next == null))
                      {
                        next = new SimpleElement();
                        // No cursor keeps the key of the list being resumed, so it is read back
                        // from last, which next() set just before calling here.
                        next.init(simple_frame, type_key, last.get_key(), value_index.next());
                      }
                    // Keys whose lists are empty yield nothing here, and the loop moves on to the
                    // next key.
                    while (key_index.hasNext() && (next == null))
                      {
                        Map.Entry<Object, LinkedList<Object>> key_entry;
                        key_entry = key_index.next();
                        Object key;
                        key = key_entry.getKey();
                        LinkedList<Object> value_list;
                        value_list = key_entry.getValue();
                        value_index = value_list.iterator();
                        while (value_index.hasNext() && (next == null))
                          {
                            Object value;
                            value = value_index.next();
                            next = new SimpleElement();
                            next.init(simple_frame, type_key, key, value);
                          }
                      }
                  }
                // Created on the first call only; later calls keep the same cursor, so a type key
                // already walked is not visited again.
                if (type_index == null)
                  {
                    type_index = type_key_hashmap.entrySet().iterator();
                  }
                // Each loop also tests next == null, so scanning stops right after one element is
                // built and the cursors stay parked on it for the following call.
                while (type_index.hasNext() && (next == null))
                  {
                    Map.Entry<Object, HashMap<Object,LinkedList<Object>>> type_entry;
                    type_entry = type_index.next();

                    type_key = type_entry.getKey();

                    HashMap<Object,LinkedList<Object>> type_entry_key_hashmap;
                    type_entry_key_hashmap = type_entry.getValue();
                    Set<Map.Entry<Object,LinkedList<Object>>> type_entry_key_hashmap_entries;
                    type_entry_key_hashmap_entries = type_entry_key_hashmap.entrySet();
                    key_index = type_entry_key_hashmap_entries.iterator();
                    // A type key whose keys all hold empty lists is passed over in the same way.
                    while (key_index.hasNext() && (next == null))
                      {
                        Map.Entry<Object, LinkedList<Object>> key_entry;
                        key_entry = key_index.next();
                        Object key;
                        key = key_entry.getKey();
                        LinkedList<Object> value_list;
                        value_list = key_entry.getValue();
                        value_index = value_list.iterator();
                        while (value_index.hasNext() && (next == null))
                          {
                            Object value;
                            value = value_index.next();
                            next = new SimpleElement();
                            next.init(simple_frame, type_key, key, value);
                          }
                      }
                  }
                if (next == null)
                  {
                    done = true;
                    type_index = null;
                    type_key = null;
                    key_index = null;
                    value_index = null;
                  }
              }
          }

        /**
         * done is set exactly when find_next finds nothing, so once that happens this stays false.
         */
        public boolean hasNext()
          {
            return !done && (next != null);
          }

        /**
         * Hands out the prefetched element and prefetches the following one before returning, so
         * the underlying cursors are already one step ahead of the caller.
         */
        public SimpleElement next()
          {
            if (next == null)
              {
                throw new NoSuchElementException();
              }
            last = next;
            find_next();
            return last;
          }

        /**
         * Removes the last returned triple through SimpleFrame.remove, so the lock and the
         * knowledge base callbacks apply as for any removal; that call drops the first value equal
         * to it under the same type key and key. Clearing last makes a second remove without a new
         * next() throw.
         */
        public void remove()
          {
            if (last == null)
              {
                throw new RuntimeException("must call next() before removing element.");
              }
            simple_frame.remove(last.get_type_key(), last.get_key(), last.get_value());
            last = null;
          }
      }

    /**
     * Each call starts a fresh walk over the frame's current contents.
     */
    public SimpleFrameElementIterator iterator() throws FrameRuntimeException
      {
        return new SimpleFrameElementIterator(this);
      }

    /**
     * Drains a fresh iterator into a new list, so the returned list is separate from the frame's
     * storage and later adds or removes do not change its length.
     */
    public List<Element> elements() throws FrameRuntimeException
      {
        List<Element> element_list = new LinkedList<Element>();
        Iterator<Element> index = iterator();
        while (index.hasNext())
          {
            element_list.add(index.next());
          }
        return element_list;
      }

    /**
     * Knowledge bases this frame reports changes to; membership changes only through
     * know_of_add_to_knowledge_base and know_of_remove_from_knowledge_base, which hold
     * knowledge_base_set_lock.
     */
    HashSet<FrameKnowledgeBase> knowledge_base_set = new HashSet<FrameKnowledgeBase>();
    Lock knowledge_base_set_lock = new ReentrantLock();

    /**
     * Tells each registered knowledge base, in set order, that a triple is about to be added. It
     * receives the arguments exactly as passed to add, before filter_reflective_object runs. An
     * exception from any knowledge base ends the loop and propagates out of add, so nothing is
     * stored.
     */
    private void report_before_add_value(Object type_key, Object key, Object value, long nanoseconds_since_1970) throws FrameRuntimeException
      {
        Iterator<FrameKnowledgeBase> knowledge_base_iterator;
        FrameKnowledgeBase knowledge_base;
        knowledge_base_iterator = knowledge_base_set.iterator();
        while (knowledge_base_iterator.hasNext())
          {
            knowledge_base = knowledge_base_iterator.next();
            knowledge_base.know_of_frame_before_add_value(this, type_key, key, value, nanoseconds_since_1970);
          }
      }

    /**
     * Same loop for the moment after storing, carrying the second timestamp taken once the triple
     * is in the lists.
     */
    private void report_after_add_value(Object type_key, Object key, Object value, long nanoseconds_since_1970) throws FrameRuntimeException
      {
        Iterator<FrameKnowledgeBase> knowledge_base_iterator;
        FrameKnowledgeBase knowledge_base;
        knowledge_base_iterator = knowledge_base_set.iterator();
        while (knowledge_base_iterator.hasNext())
          {
            knowledge_base = knowledge_base_iterator.next();
            knowledge_base.know_of_frame_after_add_value(this, type_key, key, value, nanoseconds_since_1970);
          }
      }

    /**
     * Before-remove notice; like the add path it receives the arguments as passed to remove,
     * before filtering.
     */
    private void report_before_remove_value(Object type_key, Object key, Object value, long nanoseconds_since_1970) throws FrameRuntimeException
      {
        Iterator<FrameKnowledgeBase> knowledge_base_iterator;
        FrameKnowledgeBase knowledge_base;
        knowledge_base_iterator = knowledge_base_set.iterator();
        while (knowledge_base_iterator.hasNext())
          {
            knowledge_base = knowledge_base_iterator.next();
            knowledge_base.know_of_frame_before_remove_value(this, type_key, key, value, nanoseconds_since_1970);
          }
      }

    /**
     * After-remove notice, reached only when the value was found and taken out.
     */
    private void report_after_remove_value(Object type_key, Object key, Object value, long nanoseconds_since_1970) throws FrameRuntimeException
      {
        Iterator<FrameKnowledgeBase> knowledge_base_iterator;
        FrameKnowledgeBase knowledge_base;
        knowledge_base_iterator = knowledge_base_set.iterator();
        while (knowledge_base_iterator.hasNext())
          {
            knowledge_base = knowledge_base_iterator.next();
            knowledge_base.know_of_frame_after_remove_value(this, type_key, key, value, nanoseconds_since_1970);
          }
      }

    /**
     * Stores one triple with no lock and no callbacks; add and set reach it through
     * add_thread_unsafe while holding mutate_value_lock. ReflectiveObjects are replaced by their
     * frames first, then all three parts are validated, then any missing inner map or list is
     * created and the value appended. Adding the same triple twice stores it twice.
     */
    private void add_without_callbacks_thread_unsafe(Object type_key, Object key, Object value) throws FrameRuntimeException
      {
        type_key = filter_reflective_object(type_key);
        key = filter_reflective_object(key);
        value = filter_reflective_object(value);
        // null passes is_valid_element, so the getClass calls in these messages only ever run on
        // non-null objects.
        if (!is_valid_element(type_key))
          {
            throw new FrameRuntimeException("Invalid type (" + type_key.getClass().getName() + ") of type_key element added (" + type_key + ")");
          }
        else if (!is_valid_element(key))
          {
            throw new FrameRuntimeException("Invalid type (" + key.getClass().getName() + ") of key element added (" + key + ")");
          }
        else if (!is_valid_element(value))
          {
            throw new FrameRuntimeException("Invalid type (" + value.getClass().getName() + ") of value element added (" + value + ")");
          }

        HashMap<Object,LinkedList<Object>> key_hashmap;
        LinkedList<Object> value_list;
        key_hashmap = type_key_hashmap.get(type_key);
        // A new type key needs both its key map and its first value list; for a known type key
        // only the list may be missing.
        if (key_hashmap == null)
          {
            key_hashmap = new HashMap<Object,LinkedList<Object>>();
            type_key_hashmap.put(type_key, key_hashmap);
            value_list = new LinkedList<Object>();
            key_hashmap.put(key, value_list);
          }
        else
          {
            value_list = key_hashmap.get(key);
            if (value_list == null)
              {
                value_list = new LinkedList<Object>();
                key_hashmap.put(key, value_list);
              }
          }
        value_list.add(value);
      }

    /**
     * Orders one add as: timestamp, before callbacks, store, second timestamp, after callbacks. If
     * a before callback throws, nothing is stored. If validation in the store step throws, the
     * before callbacks have already run and the after callbacks do not.
     */
    private void add_thread_unsafe(Object type_key, Object key, Object value) throws FrameRuntimeException
      {
        long before_nanoseconds_since_1970 = FrameTime.nanoseconds_since_1970();
        report_before_add_value(type_key, key, value, before_nanoseconds_since_1970);
        add_without_callbacks_thread_unsafe(type_key, key, value);
        long after_nanoseconds_since_1970 = FrameTime.nanoseconds_since_1970();
        report_after_add_value(type_key, key, value, after_nanoseconds_since_1970);
      }

    /**
     * Holds mutate_value_lock across the callbacks and the store together, so no other add, remove
     * or set on this frame interleaves; finally releases it even when a callback or validation
     * throws.
     */
    public void add(Object type_key, Object key, Object value) throws FrameRuntimeException
      {
        mutate_value_lock.lock();
        try
          {
            add_thread_unsafe(type_key, key, value);
          }
        finally
          {
            mutate_value_lock.unlock();
          }
      }

    /**
     * add("name", "x") stores the triple ("field", "name", "x").
     */
    public void add(Object key, Object value) throws FrameRuntimeException
      {
        add("field", key, value);
      }

    /**
     * Returns the frame behind a ReflectiveObject and leaves every other argument, null included,
     * as it is, so a ReflectiveObject and its frame name the same stored element.
     */
    static private Object filter_reflective_object(Object it)
      {
        if (it instanceof ReflectiveObject)
          {
            ReflectiveObject reflective_object;
            reflective_object = (ReflectiveObject)it;
            it = reflective_object.get_reflective_object_frame();
          }
        return it;
      }

    /**
     * Uses the same filtering, validation and container lookup as the add path, then takes out one
     * occurrence: LinkedList.remove(Object) drops the first element equal to value, so with values
     * [a, b, a] removing a leaves [b, a]. When the value is absent it throws, putting this frame's
     * printed form into the message.
     */
    private void remove_without_callbacks_thread_unsafe(Object type_key, Object key, Object value) throws FrameRuntimeException
      {
        type_key = filter_reflective_object(type_key);
        key = filter_reflective_object(key);
        value = filter_reflective_object(value);
        if (!is_valid_element(type_key))
          {
            throw new FrameRuntimeException("Invalid type (" + type_key.getClass().getName() + ") of type_key element added (" + type_key + ")");
          }
        else if (!is_valid_element(key))
          {
            throw new FrameRuntimeException("Invalid type (" + key.getClass().getName() + ") of key element added (" + key + ")");
          }
        else if (!is_valid_element(value))
          {
            throw new FrameRuntimeException("Invalid type (" + value.getClass().getName() + ") of value element added (" + value + ")");
          }
        HashMap<Object,LinkedList<Object>> key_hashmap;
        LinkedList<Object> value_list;
        key_hashmap = type_key_hashmap.get(type_key);
        if (key_hashmap == null)
          {
            key_hashmap = new HashMap<Object,LinkedList<Object>>();
            type_key_hashmap.put(type_key, key_hashmap);
            value_list = new LinkedList<Object>();
            key_hashmap.put(key, value_list);
          }
        else
          {
            value_list = key_hashmap.get(key);
            if (value_list == null)
              {
                value_list = new LinkedList<Object>();
                key_hashmap.put(key, value_list);
              }
          }
        // Both checks compare with equals, so an equal but distinct object removes the stored one.
        if (value_list.contains(value))
          {
            value_list.remove(value);
          }
        else
          {
            throw new FrameRuntimeException("Frame does not contain value to remove (" + type_key + " " + key + " " + value+"): " + this);
          }
      }

    /**
     * Same ordering as add_thread_unsafe; a value that is not present makes the store step throw
     * after the before callbacks have already run.
     */
    private void remove_thread_unsafe(Object type_key, Object key, Object value) throws FrameRuntimeException
      {
        long before_nanoseconds_since_1970 = FrameTime.nanoseconds_since_1970();
        report_before_remove_value(type_key, key, value, before_nanoseconds_since_1970);
        remove_without_callbacks_thread_unsafe(type_key, key, value);
        long after_nanoseconds_since_1970 = FrameTime.nanoseconds_since_1970();
        report_after_remove_value(type_key, key, value, after_nanoseconds_since_1970);
      }

    /**
     * Holds mutate_value_lock across the callbacks and the removal, released in finally.
     */
    public void remove(Object type_key, Object key, Object value) throws FrameRuntimeException
      {
        mutate_value_lock.lock();
        try
          {
            remove_thread_unsafe(type_key, key, value);
          }
        finally
          {
            mutate_value_lock.unlock();
          }
      }

    public void remove(Object key, Object value) throws FrameRuntimeException
      {
        remove("field", key, value);
      }

    /**
     * Looks up a triple by equals after the same ReflectiveObject filtering as add, with no lock
     * and no validation, and gives false when the type key or key was never stored.
     */
    public boolean contains(Object type_key, Object key, Object value)
      {
        boolean result;
        result = false;
        type_key = filter_reflective_object(type_key);
        key = filter_reflective_object(key);
        value = filter_reflective_object(value);
        HashMap<Object,LinkedList<Object>> key_hashmap;
        key_hashmap = type_key_hashmap.get(type_key);
        if (key_hashmap != null)
          {
            LinkedList<Object> value_list;
            value_list = key_hashmap.get(key);
            if (value_list != null)
              {
                result = value_list.contains(value);
              }
          }
        return result;
      }

    public boolean contains(Object key, Object value)
      {
        return contains("field", key, value);
      }

    /**
     * Returns the frame's own value list for the pair, not a copy, or null when either key was
     * never used; a list emptied by remove comes back empty rather than null. Keys are used as
     * given, without ReflectiveObject filtering. Changing the returned list changes the frame with
     * no lock and no callbacks.
     */
    public List<Object> get_elements(Object type_key, Object key)
      {
        HashMap<Object,LinkedList<Object>> key_hashmap;
        key_hashmap = type_key_hashmap.get(type_key);
        return (key_hashmap == null) ? null : key_hashmap.get(key);
      }

    public List<Object> get_elements(Object key)
      {
        return get_elements("field", key);
      }

    /**
     * Never returns null: a missing type key or key yields an iterator over a new empty list, and
     * otherwise the iterator runs over the stored list itself.
     */
    public Iterator<Object> get_iterator(Object type_key, Object key)
      {
        Iterator it;
        HashMap<Object,LinkedList<Object>> key_hashmap;
        key_hashmap = type_key_hashmap.get(type_key);
        if (key_hashmap == null)
            {
            it = (new LinkedList<Object>()).iterator();
          }
        else
          {
            LinkedList<Object> value_list;
            value_list = key_hashmap.get(key);
            if (value_list == null)
                {
                it = (new LinkedList<Object>()).iterator();
              }
            else
              {
                it = value_list.iterator();
              }
          }
        return it;
      }

    public Iterator<Object> get_iterator(Object key)
      {
        return get_iterator("field", key);
      }

    /**
     * Replaces the single value for a pair. With no values (a missing or emptied list) it just
     * adds. With one value it removes it and adds the new one, so knowledge bases see
     * before-remove, after-remove, before-add and after-add in that order. With two or more it
     * throws and changes nothing. The lock spans both steps, so no other mutation lands between
     * the removal and the add.
     */
    public void set(Object type_key, Object key, Object value) throws FrameRuntimeException
      {
        mutate_value_lock.lock();
        try
          {
            List<Object> old_value_list;
            old_value_list = get_elements(type_key, key);
            if ((old_value_list == null) || (old_value_list.size() == 0))
              {
                add_thread_unsafe(type_key, key, value);
              }
            else if (old_value_list.size() == 1)
              {
                Object old_value;
                old_value = old_value_list.get(0);
                remove_thread_unsafe(type_key, key, old_value);
                add_thread_unsafe(type_key, key, value);
              }
            else
              {
                throw new FrameRuntimeException("Cannot set when more than one value exists.");
              }
          }
        finally
          {
            mutate_value_lock.unlock();
          }
      }

    /**
     * set("name", 3) leaves 3 as the only value under ("field", "name").
     */
    public void set(Object key, Object value) throws FrameRuntimeException
      {
        set("field", key, value);
      }

    /**
     * Gives the only value for the pair, null when there is none, and throws when there are two or
     * more: after add("tag", "a") and add("tag", "b"), get("tag") throws. A stored null value and
     * an absent key both give null; contains or get_elements tells them apart.
     */
    private Object raw_get(Object type_key, Object key) throws FrameRuntimeException
      {
        Object result;
        List<Object> value_list;
        type_key = filter_reflective_object(type_key);
        key = filter_reflective_object(key);
        value_list = get_elements(type_key, key);
        if ((value_list == null) || (value_list.size() == 0))
          {
            result = null;
          }
        else if (value_list.size() > 1)
          {
            throw new FrameRuntimeException("Attempted to get more than one value");
          }
        else
          {
            result = value_list.get(0);
          }
        return result;
      }

    /**
     * Passes straight through to raw_get, including its null and multiple-value rules.
     */
    public Object get(Object type_key, Object key) throws FrameRuntimeException
      {
        return raw_get(type_key, key);
      }

    public Object get(Object key) throws FrameRuntimeException
      {
        return get("field", key);
      }

    /**
     * Describes one triple as a ReflectiveObject whose four ObjectField members hold the owning
     * frame, the type key, the key and the value. init does not check whether the frame actually
     * holds the triple.
     */
    public static class SimpleElement extends ReflectiveObject implements Element
      {
        public final ObjectField<SimpleFrame> frame = new ObjectField<SimpleFrame>(this);
        public final ObjectField<Object> type_key = new ObjectField<Object>(this);
        public final ObjectField<Object> key = new ObjectField<Object>(this);
        public final ObjectField<Object> value = new ObjectField<Object>(this);

        public SimpleElement()
          {
          }
        /**
         * Normalises arguments before storing them: a ReflectiveObject frame is replaced by its
         * frame, a SimpleFrame is kept, and anything else throws IllegalArgumentException. Key and
         * value are filtered the same way, while the type key is stored as given.
         */
        public void init(Frame frame_object, Object type_key, Object key_object, Object value_object)
          {
            SimpleFrame simple_frame;
            if (frame_object instanceof ReflectiveObject)
              {
                ReflectiveObject frame_reflective_object;
                frame_reflective_object = (ReflectiveObject)frame_object;
                simple_frame = frame_reflective_object.get_reflective_object_frame();
              }
            else if (frame_object instanceof SimpleFrame)
              {
                simple_frame = (SimpleFrame)frame_object;
              }
            else
              {
                throw new IllegalArgumentException("frame_object must be ReflectiveObject or SimpleFrame");
              }
            if (key_object instanceof ReflectiveObject)
              {
                ReflectiveObject key_reflective_object;
                key_reflective_object = (ReflectiveObject)key_object;
                key_object = key_reflective_object.get_reflective_object_frame();
              }
            if (value_object instanceof ReflectiveObject)
              {
                ReflectiveObject value_reflective_object;
                value_reflective_object = (ReflectiveObject)value_object;
                value_object = value_reflective_object.get_reflective_object_frame();
              }
            frame.set(simple_frame);
            this.type_key.set(type_key);
            key.set(key_object);
            value.set(value_object);
          }
        /**
         * Uses "field" as the type key, as the frame's two-argument methods do.
         */
        public void init(Frame frame_object, Object key_object, Object value_object)
          {
            init(frame_object, "field", key_object, value_object);
          }
        public Frame get_frame()
          {
            return frame.get();
          }
        public Object get_type_key()
          {
            return type_key.get();
          }
        public Object get_key()
          {
            return key.get();
          }
        public Object get_value()
          {
            return value.get();
          }

        /**
         * Writes one scalar's text form as bytes in the platform default charset. Strings are
         * double-quoted with a backslash before each inner double quote, so He said "hi" becomes
         * "He said \"hi\"". FrameTokenizable values give their own token, characters are wrapped
         * in single quotes, and anything else uses toString. String is tested before
         * FrameTokenizable, so the quoting rule wins for strings.
         */
        static void serialize_primitive_to_stream(Object object, OutputStream os) throws IOException
          {
            String string;
            if (object instanceof String)
              {
                string = "\"" + ((String)object).replace("\"", "\\\"") + "\"";
              }
            else if (object instanceof FrameTokenizable)
              {
                FrameTokenizable fts = (FrameTokenizable)object;
                string = fts.as_string_token();
              }
            else if (object instanceof Character)
              {
                string = "'" + object + "'";
              }
            else
              {
                string = object.toString();
              }
            os.write(string.getBytes());
          }

        public void write_to_stream(FrameOutputStream os) throws FrameRuntimeException, IOException
          {
            throw new RuntimeException("not yet implemented.  need to implement based on packets.");
          }
        public void read_from_stream(FrameInputStream input_stream) throws FrameRuntimeException, IOException
          {
            throw new RuntimeException("not yet implemented.  need to implement based on packets.");
          }

        /**
         * Adapts a plain OutputStream by wrapping it and flushing the wrapper afterwards, so
         * whatever the wrapper holds reaches os before this returns.
         */
        public void write_to_stream(OutputStream os) throws FrameRuntimeException, IOException
          {
            FrameOutputStream frame_output_stream;
            frame_output_stream = new FrameOutputStream(os);
            write_to_stream(frame_output_stream);
            frame_output_stream.flush();
          }
        /**
         * Adapts a plain InputStream by wrapping it; the wrapper is left open.
         */
        public void read_from_stream(InputStream is) throws FrameRuntimeException, IOException
          {
            FrameInputStream frame_input_stream;
            frame_input_stream = new FrameInputStream(is);
            read_from_stream(frame_input_stream);
          }
      }

    /**
     * Builds an element for any triple on this frame, with no check that the frame holds it.
     */
    public SimpleElement get_knowledge_element(Object type_key, Object key, Object value)
      {
        SimpleElement element;
        element = new SimpleElement();
        element.init(this, type_key, key, value);
        return element;
      }

    public SimpleElement get_knowledge_element(Object key, Object value)
      {
        SimpleElement element;
        element = new SimpleElement();
        element.init(this, "field", key, value);
        return element;
      }

    /**
     * Builds a MetaFrameElement initialised with this frame and the given triple; the two-argument
     * form uses "field".
     */
    public MetaFrameElement get_meta_knowledge_element(Object type_key, Object key, Object value)
      {
        MetaFrameElement element = new MetaFrameElement();
        element.init(this, type_key, key, value);
        return element;
      }

    public MetaFrameElement get_meta_knowledge_element(Object key, Object value)
      {
        MetaFrameElement element = new MetaFrameElement();
        element.init(this, "field", key, value);
        return element;
      }

    /**
     * Replays every stored triple to one knowledge base as an after-add notice, all with the same
     * timestamp, so that knowledge base learns the frame's present contents. It takes neither lock
     * and does not touch knowledge_base_set. Values under one key arrive in list order; type keys
     * and keys arrive in HashMap order.
     */
    public void inform_knowledge_base_of_add(FrameKnowledgeBase knowledge_base, long nanoseconds_since_1970) throws FrameRuntimeException
      {
        Set<Map.Entry<Object, HashMap<Object,LinkedList<Object>>>> type_key_entries = type_key_hashmap.entrySet();
        Iterator<Map.Entry<Object, HashMap<Object,LinkedList<Object>>>> type_index;
        type_index = type_key_entries.iterator();
        while (type_index.hasNext())
          {
            Map.Entry<Object, HashMap<Object,LinkedList<Object>>> type_entry;
            type_entry = type_index.next();
            final Object type_entry_key;
            type_entry_key = type_entry.getKey();
            HashMap<Object,LinkedList<Object>> type_entry_key_hashmap;
            type_entry_key_hashmap = type_entry.getValue();
            Set<Map.Entry<Object,LinkedList<Object>>> type_entry_key_hashmap_entries;
            type_entry_key_hashmap_entries = type_entry_key_hashmap.entrySet();
            Iterator<Map.Entry<Object,LinkedList<Object>>> key_index;
            key_index = type_entry_key_hashmap_entries.iterator();
            while (key_index.hasNext())
              {
                Map.Entry<Object, LinkedList<Object>> key_entry;
                key_entry = key_index.next();
                Object key;
                key = key_entry.getKey();
                LinkedList<Object> value_list;
                value_list = key_entry.getValue();
                Iterator<Object> value_iterator;
                value_iterator = value_list.iterator();
                while (value_iterator.hasNext())
                  {
                    Object value;
                    value = value_iterator.next();
                    // Only the after-add callback is sent; no before-add notice precedes it.
                    knowledge_base.know_of_frame_after_add_value(this, type_entry_key, key, value, nanoseconds_since_1970);
                  }
              }
          }
      }

    /**
     * Counterpart for withdrawal: each stored triple is reported once as a before-remove notice
     * with the given timestamp, and the frame's contents stay as they are.
     */
    public void inform_knowledge_base_of_remove(FrameKnowledgeBase knowledge_base, long nanoseconds_since_1970) throws FrameRuntimeException
      {
        Set<Map.Entry<Object, HashMap<Object,LinkedList<Object>>>> type_key_entries = type_key_hashmap.entrySet();
        Iterator<Map.Entry<Object, HashMap<Object,LinkedList<Object>>>> type_index;
        type_index = type_key_entries.iterator();
        while (type_index.hasNext())
          {
            Map.Entry<Object, HashMap<Object,LinkedList<Object>>> type_entry;
            type_entry = type_index.next();
            final Object type_entry_key;
            type_entry_key = type_entry.getKey();
            HashMap<Object,LinkedList<Object>> type_entry_key_hashmap;
            type_entry_key_hashmap = type_entry.getValue();
            Set<Map.Entry<Object,LinkedList<Object>>> type_entry_key_hashmap_entries;
            type_entry_key_hashmap_entries = type_entry_key_hashmap.entrySet();
            Iterator<Map.Entry<Object,LinkedList<Object>>> key_index;
            key_index = type_entry_key_hashmap_entries.iterator();
            while (key_index.hasNext())
              {
                Map.Entry<Object, LinkedList<Object>> key_entry;
                key_entry = key_index.next();
                Object key;
                key = key_entry.getKey();
                LinkedList<Object> value_list;
                value_list = key_entry.getValue();
                Iterator<Object> value_iterator;
                value_iterator = value_list.iterator();
                while (value_iterator.hasNext())
                  {
                    Object value;
                    value = value_iterator.next();
                    knowledge_base.know_of_frame_before_remove_value(this, type_entry_key, key, value, nanoseconds_since_1970);
                  }
              }
          }
      }

    /**
     * Registers a knowledge base for this frame's change notices. Registering one already present
     * throws, as judged by the HashSet's equals and hashCode. The check and the insert run under
     * knowledge_base_set_lock, so two threads cannot both pass the check for the same knowledge
     * base.
     */
    public void know_of_add_to_knowledge_base(FrameKnowledgeBase knowledge_base, long nanoseconds_since_1970) throws FrameRuntimeException
      {
        knowledge_base_set_lock.lock();
        try
          {
            if (knowledge_base_set.contains(knowledge_base))
              {
                throw new FrameRuntimeException("Frame already in KnowledgeBase");
              }
            knowledge_base_set.add(knowledge_base);
          }
        finally
          {
            knowledge_base_set_lock.unlock();
          }
      }

    /**
     * Unregisters a knowledge base and throws when it is not registered; the check and the removal
     * run under the same lock.
     */
    public void know_of_remove_from_knowledge_base(SimpleFrameKnowledgeBase knowledge_base, long nanoseconds_since_1970) throws FrameRuntimeException
      {
        knowledge_base_set_lock.lock();
        try
          {
            if (!knowledge_base_set.contains(knowledge_base))
              {
                throw new FrameRuntimeException("Frame not in KnowledgeBase");
              }
            knowledge_base_set.remove(knowledge_base);
          }
        finally
          {
            knowledge_base_set_lock.unlock();
          }
      }

    /**
     * Prints the frame as "[Type", then one line per key, then "]", with key lines indented one
     * step past the column where the frame starts. A frame already visited in this context prints
     * the context's marker instead, which ends cycles such as a frame holding itself as a value. A
     * first pass measures widths over all entries and a second pass prints with that padding.
     */
    public void print_to_stream_with_context(FramePrintContext context) throws IOException
      {
        if (!context.have_visited_frame(this))
          {
            // Marked before any value is printed, so a nested reference back to this frame is
            // caught by have_visited_frame.
            context.know_visited_frame(this);

            Set<Map.Entry<Object, HashMap<Object,LinkedList<Object>>>> type_key_entries = type_key_hashmap.entrySet();

            // all_variable_type_keys stays true only while every type key is "field"; in that case
            // type keys are left out of the output and only keys are aligned.
            boolean all_variable_type_keys = true;
            int max_type_key_length = 0;
            int max_key_length = 0;
            Iterator<Map.Entry<Object, HashMap<Object,LinkedList<Object>>>> type_index;

            // A registered FrameType can take over printing. This only happens when this frame is
            // a ReflectiveObjectFrame whose object's class is exactly the type's Java class.
            // getDeclaredMethod only finds a method declared on that class itself, not an
            // inherited one.
            // A type that get_type can't give, such as one with two values, prints with the
            // fallback label below.
            Object type_object = null;
            try
              {
                // A FrameRuntimeException from get_type, such as one raised by two stored types,
                // is ignored and leaves type_object null.
                type_object = get_type();
              }
            catch (FrameRuntimeException e)
              {
              }
            if (type_object != null)
              {
                String type_string = type_object.toString();
                FrameType frame_type = FrameTypeHandler.try_lookup_type(type_string);
                if (frame_type != null)
                  {
                    if (this instanceof ReflectiveObjectFrame)
                      {
                        ReflectiveObjectFrame reflective_object_frame = (ReflectiveObjectFrame)this;
                        ReflectiveObject reflective_object = reflective_object_frame.get_reflective_object();
                        Class<?> java_class = frame_type.get_java_class();
                        // A mismatch, including a type that reports no Java class, throws
                        // FrameRuntimeException instead of printing anything.
                        if (java_class != reflective_object.getClass())
                          {
                            throw new FrameRuntimeException("FrameType.java_class != reflective_object.getClass()");
                          }
                        else if (java_class != null)
                          {
                            Method method = null;
                            try
                              {
                                method = java_class.getDeclaredMethod("print_to_stream_with_context", FramePrintContext.class);
                              }
                            catch (NoSuchMethodException exception)
                              {
                              }
                            if (method != null)
                              {
                                try
                                  {
                                    // Returning right after the custom printer runs skips the
                                    // generic layout entirely; the frame stays marked as visited.
                                    method.invoke(reflective_object, context);
                                    return;
                                  }
                                catch (IllegalArgumentException exception)
                                  {
                                    throw new FrameRuntimeException(exception.toString());
                                  }
                                catch (IllegalAccessException exception)
                                  {
                                    throw new FrameRuntimeException(exception.toString());
                                  }
                                catch (InvocationTargetException exception)
                                  {
                                    // An exception thrown inside the custom printer is not passed
                                    // on; the already-visited marker is printed in its place and
                                    // printing of this frame ends.
                                    context.print_already_visited();
                                    return;
                                  }
                              }
                          }
                      }
                  }
              }

            // Kept as the label when simple_type_name throws, for example when the frame holds two
            // values for "type".
            String type = "<FrameException>";
            try
              {
                type = simple_type_name();
              }
            catch (FrameRuntimeException e)
              {
              }

            // First pass, measuring only. Strings count two extra for their quotes, Symbols their
            // text length, and every other kind a fixed 8. With keys "name" and "id" the lengths
            // are 6 and 4, so max_key_length becomes 6. The ("field", "type") entry is measured
            // too even though it is not printed.
            type_index = type_key_entries.iterator();
            while (type_index.hasNext())
              {
                Map.Entry<Object, HashMap<Object,LinkedList<Object>>> type_entry;
                type_entry = type_index.next();

                final Object type_entry_key;
                type_entry_key = type_entry.getKey();

                HashMap<Object,LinkedList<Object>> type_entry_key_hashmap;
                type_entry_key_hashmap = type_entry.getValue();
                Set<Map.Entry<Object,LinkedList<Object>>> type_entry_key_hashmap_entries;
                type_entry_key_hashmap_entries = type_entry_key_hashmap.entrySet();
                Iterator<Map.Entry<Object,LinkedList<Object>>> key_index;
                key_index = type_entry_key_hashmap_entries.iterator();
                while (key_index.hasNext())
                  {
                    Map.Entry<Object, LinkedList<Object>> key_entry;
                    key_entry = key_index.next();
                    Object key;
                    key = key_entry.getKey();

                    int type_key_length;
                    if (type_entry_key instanceof String)
                      {
                        type_key_length = ((String)type_entry_key).length()+2;
                      }
                    else if (type_entry_key instanceof Symbol)
                      {
                        type_key_length = ((Symbol)type_entry_key).get_string().length();
                      }
                    else
                      {
                        type_key_length = 8;
                      }
                    if (max_type_key_length < type_key_length) {
                      max_type_key_length = type_key_length;
                    }

                    int key_length;
                    if (key instanceof String)
                      {
                        key_length = ((String)key).length()+2;
                      }
                    else if (key instanceof Symbol)
                      {
                        key_length = ((Symbol)key).get_string().length();
                      }
                    else
                      {
                        key_length = 8;
                      }
                    if (max_key_length < key_length) {
                      max_key_length = key_length;
                    }

                    // The only effect of this test is clearing all_variable_type_keys for any type
                    // key other than "field".
                    if (type_entry_key.equals("field"))
                      {
                        if (key.equals("type"))
                          {
                            // pass
                          }
                        else
                          {
                            // pass
                          }
                      }
                    else
                      {
                        all_variable_type_keys = false;
                      }
                  }
              }

            // print_indent uses the indent pushed here for every key line of this frame; nested
            // frames printed as values push their own from the column they start at. finally pops
            // it even when printing throws.
            context.push_indent(context.get_x() + indent_distance);
            try
              {
                context.print_string("[");
                context.print_string(type);

                type_index = type_key_entries.iterator();
                while (type_index.hasNext())
                  {
                    Map.Entry<Object, HashMap<Object,LinkedList<Object>>> type_entry;
                    type_entry = type_index.next();

                    final Object type_entry_key;
                    type_entry_key = type_entry.getKey();

                    HashMap<Object,LinkedList<Object>> type_entry_key_hashmap;
                    type_entry_key_hashmap = type_entry.getValue();
                    Set<Map.Entry<Object,LinkedList<Object>>> type_entry_key_hashmap_entries;
                    type_entry_key_hashmap_entries = type_entry_key_hashmap.entrySet();
                    Iterator<Map.Entry<Object,LinkedList<Object>>> key_hashmap_entries_iterator;
                    key_hashmap_entries_iterator = type_entry_key_hashmap_entries.iterator();
                    while (key_hashmap_entries_iterator.hasNext())
                      {
                        Map.Entry<Object, LinkedList<Object>> key_entry;
                        key_entry = key_hashmap_entries_iterator.next();
                        Object key;
                        key = key_entry.getKey();

                        // Recomputes this entry's widths with the same rules as the first pass, so
                        // the padding below subtracts like from like.
                        int type_key_length;
                        if (type_entry_key instanceof String)
                          {
                            type_key_length = ((String)type_entry_key).length()+2;
                          }
                        else if (type_entry_key instanceof Symbol)
                          {
                            type_key_length = ((Symbol)type_entry_key).get_string().length();
                          }
                        else
                          {
                            type_key_length = 8;
                          }
                        int key_length;
                        if (key instanceof String)
                          {
                            key_length = ((String)key).length()+2;
                          }
                        else if (key instanceof Symbol)
                          {
                            key_length = ((Symbol)key).get_string().length();
                          }
                        else
                          {
                            key_length = 8;
                          }

                        // The type entry is skipped because it already appears as the label after
                        // "[".
                        if (type_entry_key.equals("field"))
                          {
                            if (key.equals("type"))
                              {
                                continue;
                              }
                          }
                        LinkedList<Object> value_list;
                        value_list = key_entry.getValue();

                        // Keys whose lists were emptied by remove produce no output.
                        if ((value_list != null) && (value_list.size() != 0))
                          {
                            context.print_string(" ");
                            Object value;
                            // A single value prints on its own; two or more print as the whole
                            // list object through print_object.
                            if (value_list.size() == 1)
                              {
                                value = value_list.element();
                              }
                            else
                              {
                                value = value_list;
                              }


                            // Padding uses the first pass's widths: with max_key_length 6, key
                            // "id" (length 4) gets 6 - 4 + 1 = 3 spaces and "name" gets 1, so both
                            // values start in the same column.
                            if (all_variable_type_keys)
                              {
                                context.print_string("\n");
                                context.print_indent();
                                try
                                  {
                                    context.print_object(key);
                                  }
                                catch (FrameRuntimeException e)
                                  {
                                    // Errors from print_object are written inline after a newline
                                    // rather than thrown, so one element that fails to print does
                                    // not stop the rest of the frame.
                                    context.print_string("\n" + e);
                                  }
                                context.print_space(max_key_length - key_length + 1);
                              }
                            else
                              {
                                // With mixed type keys, each line shows the type key's toString
                                // padded to the widest type key, then the key padded as in the
                                // other branch.
                                context.print_string("\n");
                                context.print_indent();
                                context.print_string(type_entry_key.toString());
                                context.print_space(max_type_key_length - type_key_length + 1);
                                try
                                  {
                                    context.print_object(key);
                                  }
                                catch (FrameRuntimeException e)
                                  {
                                    context.print_string("\n" + e);
                                  }
                                context.print_space(max_key_length - key_length + 1);
                              }
                            try
                              {
                                context.print_object(value);
                              }
                            catch (FrameRuntimeException e)
                              {
                                context.print_string("\n" + e);
                              }
                          }
                      }
                  }

                context.print_string("]");
              }
            finally
              {
                context.pop_indent();
              }
          }
        else
          {
            // A repeat visit prints only the context's marker, so a cyclic frame is printed once
            // in full.
            context.print_already_visited();
          }
      }

    public void write_to_stream(FrameOutputStream os) throws FrameRuntimeException, IOException
      {
        throw new RuntimeException("not yet implemented.  need to implement based on packets.");
      }
    public void read_from_stream(FrameInputStream input_stream) throws FrameRuntimeException, IOException
      {
        throw new RuntimeException("not yet implemented.  need to implement based on packets.");
      }

    /**
     * Wraps the raw stream, hands it to the FrameOutputStream overload, then flushes the wrapper
     * so its output reaches os.
     */
    public void write_to_stream(OutputStream os) throws FrameRuntimeException, IOException
      {
        FrameOutputStream frame_output_stream;
        frame_output_stream = new FrameOutputStream(os);
        write_to_stream(frame_output_stream);
        frame_output_stream.flush();
      }
    public void read_from_stream(InputStream is) throws FrameRuntimeException, IOException
      {
        FrameInputStream frame_input_stream;
        frame_input_stream = new FrameInputStream(is);
        read_from_stream(frame_input_stream);
      }
    /**
     * Each call makes a new print context, so visited tracking and indentation start fresh for
     * every top-level print.
     */
    public void print_to_stream(OutputStream os) throws IOException
      {
        FramePrintContext context = new FramePrintContext(os);
        print_to_stream_with_context(context);
      }
    public void print() throws FrameRuntimeException, IOException
      {
        print_to_stream(System.out);
      }
    /**
     * Writes the frame to System.out and then a line separator.
     */
    public void println() throws FrameRuntimeException, IOException
      {
        print();
        System.out.println();
      }
    /**
     * Renders the frame into memory through print_to_stream and decodes the bytes with the
     * platform default charset. Any IOException is rethrown wrapped in a RuntimeException.
     * remove's not-found message embeds this text form.
     */
    public String toString()
      {
        ByteArrayOutputStream os;
        os = new ByteArrayOutputStream();
        try
          {
            print_to_stream(os);
          }
        catch (IOException e)
          {
            throw new RuntimeException("should not ever get here: "+e.toString());
          }
        return new String(os.toByteArray());
      }
  }

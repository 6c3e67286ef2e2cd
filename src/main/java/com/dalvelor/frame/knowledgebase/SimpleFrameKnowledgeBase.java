package com.dalvelor.frame.knowledgebase;

import com.dalvelor.frame.Frame;
import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.FrameUniqueIdentifier;
import com.dalvelor.frame.SimpleFrame;
import com.dalvelor.frame.knowledgebase.packet.FrameKnowledgeBasePacket;
import com.dalvelor.frame.packet.FrameInputStream;
import com.dalvelor.frame.packet.FrameOutputStream;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.packet.FrameAddSlotValuePacket;
import com.dalvelor.frame.reflect.packet.FrameKnowledgeBaseAddFramePacket;
import com.dalvelor.frame.reflect.packet.FrameKnowledgeBaseRemoveFramePacket;
import com.dalvelor.frame.reflect.packet.FrameRemoveSlotValuePacket;
import com.dalvelor.frame.time.FrameTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of the FrameKnowledgeBase interface which provides sensible
 * default behavior and makes it easy to contain Frames.
 *
 * Frames are added and removed through explicit add and remove operations. If
 * a Frame is not in the FrameKnowledgeBase then the FrameKnowledgeBase does not
 * know of any value that is added to it and thus it does not keep track
 * of the state of the Frame in any direction.
 */
public class SimpleFrameKnowledgeBase implements FrameKnowledgeBase {

    // Unique identifier associated with this FrameKnowledgeBase.
    FrameUniqueIdentifier unique_id = new FrameUniqueIdentifier();

    // Frames in the FrameKnowledgeBase.
    Set<Frame> frame_set = Collections.synchronizedSet(new HashSet<Frame>());

    // Lock for serializing access to the FrameKnowledgeBase.
    Lock frame_set_lock = new ReentrantLock();

    // Listeners for changes to slot values in Frames in the
    // FrameKnowledgeBase.
    // Each loop over them walks a snapshot, so a listener may be registered or removed meanwhile.
    Set<FrameKnowledgeBaseListener> frame_knowledge_base_listeners =
        new CopyOnWriteArraySet<FrameKnowledgeBaseListener>();

    // Return unique identifier associated with this FrameKnowledgeBase.
    @Override
    public FrameUniqueIdentifier get_unique_id() { return unique_id; }

    // Iterator over Frames in FrameKnowledgeBase.
    @Override
    public Iterator<Frame> iterator() {
        // The iterator walks the live synchronized set. Following Collections.synchronizedSet,
        // iteration is not atomic. Callers that iterate while other threads add or remove need to
        // hold the set's monitor.
        return frame_set.iterator();
    }

    // Enumerate Frames in FrameKnowledgeBase.
    public Set<Frame> elements() {
        // This returns the live set, not a copy. Changes made through it bypass the duplicate
        // checks, the listeners and the Frame notifications.
        return frame_set;
    }

    // Add Frame to FrameKnowledgeBase.
    public void add_frame_thread_unsafe(Frame frame)
        throws FrameRuntimeException {

        // The duplicate check comes before any listener event, so adding a Frame twice throws
        // without notifying anyone. Callers are expected to hold frame_set_lock, as add_frame
        // does.
        if (this.contains(frame))
            throw new FrameRuntimeException("KnowledgeBase already contains Frame");

        // Listeners see before_add_frame before the Frame is in the set. If a listener throws
        // here, the Frame is not added.
        long nanoseconds_since_1970 = FrameTime.nanoseconds_since_1970();
        for (FrameKnowledgeBaseListener listener : frame_knowledge_base_listeners) {
            listener.before_add_frame(nanoseconds_since_1970, frame);
        }
        frame_set.add(frame);
        // A fresh time stamp is taken after insertion. The same value goes to after_add_frame and
        // to the Frame's own notification, so both report one instant.
        nanoseconds_since_1970 = FrameTime.nanoseconds_since_1970();
        for (FrameKnowledgeBaseListener listener : frame_knowledge_base_listeners) {
            listener.after_add_frame(nanoseconds_since_1970, frame);
        }

        // Notify Frame that it has been added.
        this.know_of_frame_add(frame, nanoseconds_since_1970);
    }

    // Add Frame to FrameKnowledgeBase.
    @Override
    public void add_frame(Frame frame)
        throws FrameRuntimeException {

        frame_set_lock.lock();
        try {
            add_frame_thread_unsafe(frame);
        } finally {
            frame_set_lock.unlock();
        }
    }

    // Add Frame to FrameKnowledgeBase.
    @Override
    public void add(Frame frame)
        throws FrameRuntimeException {
        add_frame(frame);
    }

    // Add Frame and all of its values to the FrameKnowledgeBase.
    @Override
    public void add_frame_recursively(Frame frame)
        throws FrameRuntimeException {

        // Add Frame. A Frame already present is not walked again, so Frames that refer to
        // each other end the recursion.
        if (this.contains_frame(frame)) {
            return;
        }
        this.add_frame(frame);

        // Add all of the Frame values.
        for (Frame.Element element : frame.elements()) {
            Object type_key = element.get_type_key();
            if (type_key instanceof Frame) {
                Frame object_frame = (Frame)type_key;
                this.add_frame_recursively(object_frame);
            }
            Object key = element.get_key();
            if (key instanceof Frame) {
                Frame object_frame = (Frame)key;
                this.add_frame_recursively(object_frame);
            }
            Object value = element.get_value();
            if (value instanceof Frame) {
                Frame object_frame = (Frame)value;
                this.add_frame_recursively(object_frame);
            }
        }
    }

    // Remove Frame from FrameKnowledgeBase. Assumes lock is held.
    // Does not loop over the Frame removing all of the slot, type, key
    // values in the Frames in the FrameKnowledgeBase.
    public void remove_frame_thread_unsafe(Frame frame)
        throws FrameRuntimeException {

        // Listeners hear before and after the Frame leaves the set; the Frame itself is notified
        // last. Removing a Frame that is not present throws.
        if (!this.contains(frame))
            throw new FrameRuntimeException("KnowledgeBase does not contain Frame");

        long nanoseconds_since_1970 = FrameTime.nanoseconds_since_1970();
        for (FrameKnowledgeBaseListener listener : frame_knowledge_base_listeners) {
            listener.before_remove_frame(nanoseconds_since_1970, frame);
        }
        frame_set.remove(frame);
        nanoseconds_since_1970 = FrameTime.nanoseconds_since_1970();
        for (FrameKnowledgeBaseListener listener : frame_knowledge_base_listeners) {
            listener.after_remove_frame(nanoseconds_since_1970, frame);
        }

        // Notify Frame that it has been removed.
        this.know_of_frame_remove(frame, nanoseconds_since_1970);
    }

    // Remove Frame from FrameKnowledgeBase. Does not loop over the
    // Frame removing all of the slot, type, key values in the Frames
    // in the FrameKnowledgeBase.
    @Override
    public void remove_frame(Frame frame)
        throws FrameRuntimeException {

        frame_set_lock.lock();
        try {
            remove_frame_thread_unsafe(frame);
        } finally {
            frame_set_lock.unlock();
        }
    }

    // Remove Frame from FrameKnowledgeBase. Does not loop over the
    // Frame removing all of the slot, type, key values in the Frames
    // in the FrameKnowledgeBase.
    @Override
    public void remove(Frame frame)
        throws FrameRuntimeException {
        remove_frame(frame);
    }

    // Test if Frame is in the FrameKnowledgeBase.
    @Override
    public boolean contains_frame(Frame frame) {
        return frame_set.contains(frame);
    }

    // Test if Frame is in the FrameKnowledgeBase.
    @Override
    public boolean contains(Frame frame)
        throws FrameRuntimeException {
        return this.contains_frame(frame);
    }

    // Test if the Element's Frame is in the FrameKnowledgeBase and holds
    // the Element's type key, key and value.
    @Override
    public boolean contains(Frame.Element element) {
        Frame frame = element.get_frame();
        Object type_key = element.get_type_key();
        Object key = element.get_key();
        Object value = element.get_value();
        // Short-circuits, so the Frame's own contents are queried only when the Frame is in this
        // base.
        return this.contains(frame) && frame.contains(type_key, key, value);
    }

    // Raise fire events when new Frame added to FrameKnowledgeBase.
    private void know_of_frame_add(Frame frame, long nanoseconds_since_1970)
        throws FrameRuntimeException {

        Boolean debug = false;
        if (debug) {
            System.out.println(nanoseconds_since_1970 + " frame_add: " + frame.get_unique_id());
        }

        // Notify Frame that it has been added to the KnowledgeBase.
        frame.inform_knowledge_base_of_add(this, nanoseconds_since_1970);

        // Permit Frame to act on adding itself to the KnowledgeBase.
        frame.know_of_add_to_knowledge_base(this, nanoseconds_since_1970);
    }

    // Raise fire events when Frame removed from FrameKnowledgeBase.
    private void know_of_frame_remove(Frame frame, long nanoseconds_since_1970)
        throws FrameRuntimeException {

        Boolean debug = false;
        if (debug) {
            System.out.println(nanoseconds_since_1970 + " frame_remove: " + frame.get_unique_id());
        }

        // Notify Frame that it has been removed from the KnowledgeBase.
        frame.inform_knowledge_base_of_remove(this, nanoseconds_since_1970);

        // Permit Frame to act on removing itself from the KnowledgeBase.
        frame.know_of_remove_from_knowledge_base(this, nanoseconds_since_1970);
    }

    // Raise fire events when slot value added to Frame.
    // FrameKnowledgeBase is used to monitor changes to slot values in Frames.
    @Override
    public void know_of_frame_before_add_value(Frame frame,
                                               Object key_type,
                                               Object key,
                                               Object value,
                                               long nanoseconds_since_1970)
        throws FrameRuntimeException {

        boolean debug = false;

        if (debug) {
            if (value instanceof Frame) {
                Frame value_frame = (Frame)value;
                System.out.println(nanoseconds_since_1970 + " before_add: " + frame.get_unique_id() + " "
                                   + key_type + " " + key + " "
                                   + value_frame.get_unique_id());
            } else {
                System.out.println(nanoseconds_since_1970 + " before_add: " + frame.get_unique_id() + " "
                                   + key_type + " " + key + " "
                                   + value);

            }
        }

        for (FrameKnowledgeBaseListener listener : frame_knowledge_base_listeners) {
            listener.before_frame_add_value(nanoseconds_since_1970, frame, key_type, key, value);
        }
    }

    // Raise fire events when slot value added to Frame.
    // FrameKnowledgeBase is used to monitor changes to slot values in Frames.
    @Override
    public void know_of_frame_after_add_value(Frame frame,
                                              Object key_type,
                                              Object key,
                                              Object value,
                                              long nanoseconds_since_1970)
        throws FrameRuntimeException {

        boolean debug = false;

        if (debug) {
            if (value instanceof Frame) {
                Frame value_frame = (Frame)value;
                System.out.println(nanoseconds_since_1970 + " after_add: " + frame.get_unique_id() + " "
                                   + key_type + " " + key + " "
                                   + value_frame.get_unique_id());
            } else {
                System.out.println(nanoseconds_since_1970 + " after_add: " + frame.get_unique_id() + " "
                                   + key_type + " " + key + " "
                                   + value);
            }
        }

        for (FrameKnowledgeBaseListener listener : frame_knowledge_base_listeners) {
            listener.after_frame_add_value(nanoseconds_since_1970, frame, key_type, key, value);
        }
    }

    // Raise fire events when before slot value removed from Frame.
    // FrameKnowledgeBase is used to monitor changes to slot values in Frames.
    @Override
    public void know_of_frame_before_remove_value(Frame frame,
                                                  Object key_type,
                                                  Object key,
                                                  Object value,
                                                  long nanoseconds_since_1970)
        throws FrameRuntimeException {

        boolean debug = false;

        if (debug) {
            if (value instanceof Frame) {
                Frame value_frame = (Frame)value;
                System.out.println(nanoseconds_since_1970 + " before_remove: " + frame.get_unique_id() + " "
                                   + key_type + " " + key + " "
                                   + value_frame.get_unique_id());
            } else {
                System.out.println(nanoseconds_since_1970 + " before_remove: " + frame.get_unique_id() + " "
                                   + key_type + " " + key + " "
                                   + value);
            }
        }

        for (FrameKnowledgeBaseListener listener : frame_knowledge_base_listeners) {
            listener.before_frame_remove_value(nanoseconds_since_1970, frame, key_type, key, value);
        }
    }

    // Raise fire events when slot value removed from Frame.
    // FrameKnowledgeBase is used to monitor changes to slot values in Frames.
    @Override
    public void know_of_frame_after_remove_value(Frame frame,
                                                 Object key_type,
                                                 Object key,
                                                 Object value,
                                                 long nanoseconds_since_1970)
        throws FrameRuntimeException {

        boolean debug = false;

        if (debug) {
            if (value instanceof Frame) {
                Frame value_frame = (Frame)value;
                System.out.println(nanoseconds_since_1970 + " after_remove: " + frame.get_unique_id() + " "
                                   + key_type + " " + key + " "
                                   + value_frame.get_unique_id());
            } else {
                System.out.println(nanoseconds_since_1970 + " after_remove: " + frame.get_unique_id() + " "
                                   + key_type + " " + key + " "
                                   + value);
            }
        }

        for (FrameKnowledgeBaseListener listener : frame_knowledge_base_listeners) {
            listener.after_frame_remove_value(nanoseconds_since_1970, frame, key_type, key, value);
        }
    }

    // Write state of FrameKnowledgeBase to stream.
    @Override
    public void write_to_stream(FrameOutputStream out)
        throws FrameRuntimeException, IOException {
        // The whole base is written as one FrameKnowledgeBasePacket that carries the hex form of
        // to_byte_array(), stamped with the current time.
        byte[] output_byte_array = FrameKnowledgeBasePacket.create(new FrameTime(), this.to_hex_string()).to_bytes();
        out.write(output_byte_array);
        out.flush();
    }

    // Read state of FrameKnowledgeBase from stream.
    @Override
    public void read_from_stream(FrameInputStream in)
        throws FrameRuntimeException, IOException {
        // Exactly one packet is read. Its contents are merged into this base, and existing Frames
        // are not cleared first.
        FramePacket frame_packet = FramePacket.read_from_stream(in);
        int payload_type = frame_packet.get_payload().get_payload_type();
        // Payload type 6 is a FrameKnowledgeBasePacket.
        if (payload_type != 6) {
            // The payload cast below is reached only for type 6.
            throw new FrameRuntimeException("wrong packet type read from stream (" + payload_type + ")");
        }
        FrameKnowledgeBasePacket.Payload payload = (FrameKnowledgeBasePacket.Payload)frame_packet.get_payload();
        String hex_string = payload.get_hex_string();
        this.from_hex_string(hex_string);
    }

    // Write state of FrameKnowledgeBase to stream.
    @Override
    public void write_to_stream(OutputStream out)
        throws FrameRuntimeException, IOException {
        // The wrapper is flushed but not closed, so out stays open for the caller.
        FrameOutputStream frame_output_stream = new FrameOutputStream(out);
        this.write_to_stream(frame_output_stream);
        frame_output_stream.flush();
    }

    // Read state of FrameKnowledgeBase from stream.
    @Override
    public void read_from_stream(InputStream in)
        throws FrameRuntimeException, IOException {
        // A new FrameInputStream is made on every call.
        FrameInputStream frame_input_stream = new FrameInputStream(in);
        this.read_from_stream(frame_input_stream);
    }

    // Print FrameKnowledgeBase to stream.
    public void print_to_stream(OutputStream out)
        throws FrameRuntimeException, IOException {

        // We serialize a FrameKnowledgeBase as a Frame by simply putting
        // all of the individual Frames into one Frame.
        SimpleFrame print_frame = new SimpleFrame();
        // type is stored with set, while each Frame is stored with add under the repeated key
        // frame, so one key holds every Frame.
        print_frame.set("type", "KnowledgeBase");
        Iterator<Frame> frame_iterator = frame_set.iterator();
        while (frame_iterator.hasNext()) {
            Frame frame = frame_iterator.next();
            print_frame.add("frame", frame);
        }

        print_frame.print_to_stream(out);
    }

    // Print FrameKnowledgeBase.
    @Override
    public void print() throws FrameRuntimeException, IOException {
        this.print_to_stream(System.out);
    }

    // Print FrameKnowledgeBase to System.out.
    @Override
    public void println() throws FrameRuntimeException, IOException {
        this.print();
        // This ends the printed base with a line break on System.out.
        System.out.println("");
    }

    // Print FrameKnowledgeBase to String.
    @Override
    public String toString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            this.print_to_stream(out);
        } catch (IOException e) {
            // ByteArrayOutputStream does not throw IOException, so this branch is not expected to
            // run.
            throw new RuntimeException("should never get here: " + e.toString());
        } catch (FrameRuntimeException e) {
            throw new RuntimeException("received frame exception: " + e.toString());
        }
        // The bytes are decoded with the platform default charset.
        return new String(out.toByteArray());
    }

    // Add a FrameKnowledgeBaseListener.
    @Override
    public void add_frame_knowledge_base_listener(FrameKnowledgeBaseListener frame_knowledge_base_listener) {
        // Listeners sit in a set, so registering one twice has no extra effect.
        frame_knowledge_base_listeners.add(frame_knowledge_base_listener);
    }

    // Remove a FrameKnowledgeBaseListener.
    @Override
    public void remove_frame_knowledge_base_listener(FrameKnowledgeBaseListener frame_knowledge_base_listener) {
        // Removing a listener that was never registered does nothing.
        frame_knowledge_base_listeners.remove(frame_knowledge_base_listener);
    }

    // Add an object implemented using the ReflectiveObject interface.
    @Override
    public void add_reflective_object(ReflectiveObject reflective_object)
        throws FrameRuntimeException {
        // This delegates to add_frame on the object's Frame, so the duplicate rule and all events
        // apply.
        this.add_frame(reflective_object.get_reflective_object_frame());
    }

    // Add an object implemented using the ReflectiveObject interface.
    @Override
    public void add(ReflectiveObject reflective_object)
        throws FrameRuntimeException {
        this.add_reflective_object(reflective_object);
    }

    // Remove an object implemented using the ReflectiveObject interface.
    @Override
    public void remove_reflective_object(ReflectiveObject reflective_object)
        throws FrameRuntimeException {
        // This throws when the object's Frame is not in the base, as for remove_frame.
        this.remove_frame(reflective_object.get_reflective_object_frame());
    }

    // Remove an object implemented using the ReflectiveObject interface.
    @Override
    public void remove(ReflectiveObject reflective_object)
        throws FrameRuntimeException {
        this.remove_reflective_object(reflective_object);
    }

    // Check to see if a object is in the FrameKnowledgeBase.
    @Override
    public boolean contains_reflective_object(ReflectiveObject reflective_object)
        throws FrameRuntimeException {
        return this.contains_frame(reflective_object.get_reflective_object_frame());
    }

    // Check to see if a object is in the FrameKnowledgeBase.
    @Override
    public boolean contains(ReflectiveObject reflective_object)
        throws FrameRuntimeException {
        return this.contains_reflective_object(reflective_object);
    }

    // Convert reference to an object (either a Frame or a simple type) into
    // a hex string.
    private static String frame_object__to_hex_string_reference(Object object)
        throws FrameRuntimeException {
        // A Frame is written as a reference to its unique id rather than by its contents. Any
        // other object is encoded directly.
        return object instanceof Frame
            ? SimpleFrame.object__to_frame_unique_id_string(((Frame)object).get_unique_id())
            : SimpleFrame.object__to_frame_unique_id_string(object);
    }

    // Convert a hex string reference into a reference to an object (either a
    // Frame or a simple type).
    private static Object hex_string_reference__to_frame_object(Map<FrameUniqueIdentifier, Frame> frame_map,
                                                                String hex_string)
        throws FrameRuntimeException {
        // A decoded FrameUniqueIdentifier stands for a Frame and is swapped for a Frame object;
        // every other decoded value is returned unchanged as a plain slot value.
        Object object = SimpleFrame.frame_unique_id_string__to_object(hex_string);
        if (object instanceof FrameUniqueIdentifier) {
            // This frame may not have been resolved if the slot is loading a
            // cycle, etc.
            Frame resolved_frame = (Frame)frame_map.get((FrameUniqueIdentifier)object);
            // A slot can name a Frame before that Frame's add packet is read, for example in a
            // cycle. A blank SimpleFrame is registered under the id so that every later reference,
            // including the add packet itself, resolves to this same object.
            if (resolved_frame == null) {
                resolved_frame = new SimpleFrame();
                frame_map.put(((FrameUniqueIdentifier)object), resolved_frame);
            }
            object = resolved_frame;
        }
        return object;
    }

    // Convert to a byte array.
    @Override
    public byte[] to_byte_array()
        throws FrameRuntimeException {

        int total_byte_length = 0;
        LinkedList<FramePacket> frame_add_packets = new LinkedList<FramePacket>();
        LinkedList<FramePacket> frame_slot_value_add_packets = new LinkedList<FramePacket>();

        // The lock is held while packets are built and copied, so add_frame and remove_frame
        // cannot change the set between sizing and copying.
        frame_set_lock.lock();
        try {
            // Create a packet for each frame that adds it to the KnowledgeBase
            // and a packet for each slot value of the frame that is added too.

            // Provide a consistent time for all frames and their slot values.
            FrameTime time = new FrameTime();
            // All frame-add packets go out before any slot-value packet. On reload every Frame is
            // therefore in the base before a value is added to it. Two frames with two slots each
            // give the order add, add, slot, slot, slot, slot.
            for (Frame frame : frame_set) {
                // Add frame.
                String frame_hex_string_reference = frame_object__to_hex_string_reference(frame);
                // The reference string is built a second time here. It is the same value as
                // frame_hex_string_reference.
                FramePacket frame_add_packet =
                    FrameKnowledgeBaseAddFramePacket.create(time,
                                                            frame_object__to_hex_string_reference(frame));
                frame_add_packets.add(frame_add_packet);
                total_byte_length += frame_add_packet.get_length();
                // Each slot value becomes one packet that names its Frame by id, with type key,
                // key and value encoded by reference.
                for (Frame.Element element : frame.elements()) {
                    String type_key_string = frame_object__to_hex_string_reference(element.get_type_key());
                    String key_string = frame_object__to_hex_string_reference(element.get_key());
                    String value_string =  frame_object__to_hex_string_reference(element.get_value());
                    FramePacket frame_add_slot_value_packet =
                        FrameAddSlotValuePacket.create(time,
                                                       frame_hex_string_reference,
                                                       type_key_string,
                                                       key_string,
                                                       value_string);
                    frame_slot_value_add_packets.add(frame_add_slot_value_packet);
                    total_byte_length += frame_add_slot_value_packet.get_length();
                }
            }

            // The array is sized from the summed get_length values, so each packet's to_bytes()
            // must return exactly get_length bytes. Otherwise arraycopy overruns the array or
            // leaves a zero-filled tail.
            byte[] byte_array = new byte[total_byte_length];
            int byte_array_index = 0;
            for (FramePacket frame_packet : frame_add_packets) {
                // Convert packet to byte array.
                byte[] packet_byte_array = frame_packet.to_bytes();
                System.arraycopy(packet_byte_array, 0,
                                 byte_array, byte_array_index,
                                 packet_byte_array.length);
                byte_array_index += packet_byte_array.length;
            }
            for (FramePacket frame_packet : frame_slot_value_add_packets) {
                // Convert packet to byte array.
                byte[] packet_byte_array = frame_packet.to_bytes();
                System.arraycopy(packet_byte_array, 0,
                                 byte_array, byte_array_index,
                                 packet_byte_array.length);
                byte_array_index += packet_byte_array.length;
            }

            // This assert only runs when the JVM has assertions enabled.
            assert byte_array_index == byte_array.length;

            return byte_array;
        } finally {
            frame_set_lock.unlock();
        }
    }

    // Convert to a hex string.
    @Override
    public String to_hex_string()
        throws FrameRuntimeException {
        // The hex string wraps the full packet byte array and holds the same content.
        return FramePacket.byte_array__to_hex_string(this.to_byte_array());
    }

    // Convert from a byte array.
    @Override
    public void from_byte_array(byte[] byte_array)
        throws FrameRuntimeException {
        // Ids resolve only within this one byte array because the map is local to the call. Frames
        // already in the base are never matched, so each load builds new Frame objects.
        Map<FrameUniqueIdentifier, Frame> frame_map = new HashMap<FrameUniqueIdentifier, Frame>();
        FrameStream frame_stream = new FrameStream();
        try {
            frame_stream.write(byte_array);
        } catch (IOException e) {
            // Should never get here.
            throw new RuntimeException("raw FrameStream should never throw IOException");
        }
        try {
            for (;;) {
                // A null result means no complete packet is left, and the loop ends there.
                FramePacket frame_packet = FramePacket.try_read_from_stream(frame_stream);
                if (frame_packet == null) {
                    break;
                }
                // Packets are applied in stream order as they are read. Any packet that throws
                // leaves earlier packets applied. add_frame also throws if the Frame is already
                // present, and remove_frame throws if it is absent.
                byte payload_type = frame_packet.get_payload().get_payload_type();
                if (payload_type == FramePacketPayload.PAYLOAD_TYPE__FRAME_KNOWLEDGE_BASE_ADD_FRAME) {
                    FrameKnowledgeBaseAddFramePacket.Payload payload =
                        (FrameKnowledgeBaseAddFramePacket.Payload)frame_packet.get_payload();
                    Frame frame = (Frame)hex_string_reference__to_frame_object(frame_map, payload.get_frame_unique_identifier());
                    this.add_frame(frame);
                } else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__FRAME_KNOWLEDGE_BASE_REMOVE_FRAME) {
                    FrameKnowledgeBaseRemoveFramePacket.Payload payload =
                        (FrameKnowledgeBaseRemoveFramePacket.Payload)frame_packet.get_payload();
                    Frame frame = (Frame)hex_string_reference__to_frame_object(frame_map, payload.get_frame_unique_identifier());
                    this.remove_frame(frame);
                } else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__FRAME_ADD_SLOT_VALUE) {
                    FrameAddSlotValuePacket.Payload payload =
                        (FrameAddSlotValuePacket.Payload)frame_packet.get_payload();
                    Frame frame = (Frame)hex_string_reference__to_frame_object(frame_map, payload.get_frame_unique_identifier());
                    Object type_key = hex_string_reference__to_frame_object(frame_map, payload.get_type_key_unique_identifier());
                    Object key = hex_string_reference__to_frame_object(frame_map, payload.get_key_unique_identifier());
                    Object value = hex_string_reference__to_frame_object(frame_map, payload.get_value_unique_identifier());
                    frame.add(type_key, key, value);
                } else if (payload_type == FramePacketPayload.PAYLOAD_TYPE__FRAME_REMOVE_SLOT_VALUE) {
                    FrameRemoveSlotValuePacket.Payload payload =
                        (FrameRemoveSlotValuePacket.Payload)frame_packet.get_payload();
                    Frame frame = (Frame)hex_string_reference__to_frame_object(frame_map, payload.get_frame_unique_identifier());
                    Object type_key = hex_string_reference__to_frame_object(frame_map, payload.get_type_key_unique_identifier());
                    Object key = hex_string_reference__to_frame_object(frame_map, payload.get_key_unique_identifier());
                    Object value = hex_string_reference__to_frame_object(frame_map, payload.get_value_unique_identifier());
                    frame.remove(type_key, key, value);
                } else {
                    // Cast to int so the type prints as a number.
                    throw new FrameRuntimeException("unknown packet type when loading SimpleFrameKnowledgeBase ("  + (int)payload_type + ")");
                }
            }
        } catch (IOException e) {
            throw new FrameRuntimeException(e.toString());
        }
    }

    // Convert from a hex string.
    @Override
    public void from_hex_string(String hex_string)
        throws FrameRuntimeException {
        // The hex string is decoded to bytes and then applied exactly as from_byte_array would
        // apply them.
        byte[] byte_array = FramePacket.hex_string__to_byte_array(hex_string);
        this.from_byte_array(byte_array);
    }

    // Get the difference between two FrameKnowledgeBases.
    @Override
    public FrameKnowledgeBaseDifference get_difference(FrameKnowledgeBase frame_knowledge_base) {
        SimpleFrameKnowledgeBaseDifference difference = new SimpleFrameKnowledgeBaseDifference();
        difference.init();
        LinkedList<FramePacket> frame_slot_value_remove_packets = new LinkedList<FramePacket>();
        LinkedList<FramePacket> frame_remove_packets = new LinkedList<FramePacket>();
        LinkedList<FramePacket> frame_add_packets = new LinkedList<FramePacket>();
        LinkedList<FramePacket> frame_slot_value_add_packets = new LinkedList<FramePacket>();

        this.frame_set_lock.lock();
        try {
            // Add all of the add and remove slot value packets for Frames are held
            // in both FrameKnowledgeBases but have values that differ.
            // Add all of the add and remove Frame packets for Frames that are only
            // in one of the FrameKnowledgeBases.

            // Build up a set of all of the frames that are removed in this from the
            // other FrameKnowledgeBase.
            FrameTime time = new FrameTime();
            // The packets turn this base into frame_knowledge_base. A Frame only here yields a
            // remove-frame packet plus a remove-slot-value packet for each of its values. A Frame
            // only there yields an add-frame packet plus its add-slot-value packets. A Frame in
            // both yields packets only for the values held by one side.
            for (Frame frame : frame_set) {
                String frame_hex_string_reference = null;
                if (!frame_knowledge_base.contains(frame)) {
                    // This frame was removed from frame_knowledge_base.
                    frame_hex_string_reference = frame_object__to_hex_string_reference(frame);
                    FramePacket frame_remove_packet =
                        FrameKnowledgeBaseRemoveFramePacket.create(time,
                                                                   frame_object__to_hex_string_reference(frame));
                    frame_remove_packets.add(frame_remove_packet);
                    for (Frame.Element element : frame.elements()) {
                        // Remove all slot value pairs in this Frame.
                        String type_key_string = frame_object__to_hex_string_reference(element.get_type_key());
                        String key_string = frame_object__to_hex_string_reference(element.get_key());
                        String value_string =  frame_object__to_hex_string_reference(element.get_value());
                        FramePacket frame_remove_slot_value_packet =
                            FrameRemoveSlotValuePacket.create(time,
                                                              frame_hex_string_reference,
                                                              type_key_string,
                                                              key_string,
                                                              value_string);
                        frame_slot_value_remove_packets.add(frame_remove_slot_value_packet);
                    }

                } else {
                    // The frame is in the KnowledgeBase but some of the slots have
                    // have values which have been deleted.
                    for (Frame.Element element : frame.elements()) {
                        // The Element belongs to this base's Frame. The test asks whether the
                        // other base holds the same Frame with the same type key, key and value.
                        if (!frame_knowledge_base.contains(element)) {
                            if (frame_hex_string_reference == null) {
                                frame_hex_string_reference = frame_object__to_hex_string_reference(frame);
                            }
                            String type_key_string = frame_object__to_hex_string_reference(element.get_type_key());
                            String key_string = frame_object__to_hex_string_reference(element.get_key());
                            String value_string =  frame_object__to_hex_string_reference(element.get_value());
                            FramePacket frame_remove_slot_value_packet =
                                FrameRemoveSlotValuePacket.create(time,
                                                                  frame_hex_string_reference,
                                                                  type_key_string,
                                                                  key_string,
                                                                  value_string);
                            frame_slot_value_remove_packets.add(frame_remove_slot_value_packet);
                        }
                    }
                }
            }

            // This check runs after the first loop, so the removal packets for a base of another
            // type are built before the exception is raised.
            if (!(frame_knowledge_base instanceof SimpleFrameKnowledgeBase)) {
                throw new FrameRuntimeException("differences of SimpleFrameKnowledgeBases only supported right now.");
            }

            SimpleFrameKnowledgeBase simple_frame_knowledge_base = (SimpleFrameKnowledgeBase)frame_knowledge_base;
            for (Frame frame : simple_frame_knowledge_base.frame_set) {
                // The reference is computed lazily, so Frames with no changed values never build
                // one.
                String frame_hex_string_reference = null;
                if (!this.contains(frame)) {
                    // This frame was added to frame_knowledge_base.
                    frame_hex_string_reference = frame_object__to_hex_string_reference(frame);
                    FramePacket frame_add_packet =
                        FrameKnowledgeBaseAddFramePacket.create(time,
                                                                frame_object__to_hex_string_reference(frame));
                    frame_add_packets.add(frame_add_packet);
                    for (Frame.Element element : frame.elements()) {
                        String type_key_string = frame_object__to_hex_string_reference(element.get_type_key());
                        String key_string = frame_object__to_hex_string_reference(element.get_key());
                        String value_string =  frame_object__to_hex_string_reference(element.get_value());
                        FramePacket frame_add_slot_value_packet =
                            FrameAddSlotValuePacket.create(time,
                                                           frame_hex_string_reference,
                                                           type_key_string,
                                                           key_string,
                                                           value_string);
                        frame_slot_value_add_packets.add(frame_add_slot_value_packet);
                    }
                } else {
                    // The frame is in the KnowledgeBase but some of the slots have
                    // values have been added.
                    for (Frame.Element element : frame.elements()) {
                        // Mirrors the check above in reverse: values held by the other base's
                        // Frame that this base lacks.
                        if (!this.contains(element)) {
                            if (frame_hex_string_reference == null) {
                                frame_hex_string_reference = frame_object__to_hex_string_reference(frame);
                            }
                            String type_key_string = frame_object__to_hex_string_reference(element.get_type_key());
                            String key_string = frame_object__to_hex_string_reference(element.get_key());
                            String value_string =  frame_object__to_hex_string_reference(element.get_value());
                            FramePacket frame_add_slot_value_packet =
                                FrameAddSlotValuePacket.create(time,
                                                               frame_hex_string_reference,
                                                               type_key_string,
                                                               key_string,
                                                               value_string);
                            frame_slot_value_add_packets.add(frame_add_slot_value_packet);
                        }
                    }
                }
            }

        } finally {
            this.frame_set_lock.unlock();
        }

        // Sort out the add and remove Frame and slot value packets in a sensible ordering.
        // First do all the removes followed by all the adds.
        for (FramePacket packet : frame_slot_value_remove_packets) {
            difference.add_packet(packet);
        }
        for (FramePacket packet : frame_remove_packets) {
            difference.add_packet(packet);
        }
        for (FramePacket packet : frame_add_packets) {
            difference.add_packet(packet);
        }
        for (FramePacket packet : frame_slot_value_add_packets) {
            difference.add_packet(packet);
        }

        return difference;
    }

    // Compare to FrameKnowledgeBases. Two FrameKnowledgeBases are equal if
    // there are no differences between them. A difference involves all
    // Frames and slot values.
    @Override
    public boolean equals(Object that) {
        boolean equal = false;
        if ((that != null) && (that instanceof FrameKnowledgeBase)) {
            FrameKnowledgeBase frame_knowledge_base = (FrameKnowledgeBase)that;
            // get_difference throws FrameRuntimeException when that is a FrameKnowledgeBase of
            // another class, so this method throws rather than returning false. Frames are matched
            // through the set's own contains, so both bases must hold equal Frame objects to
            // compare equal.
            FrameKnowledgeBaseDifference difference = this.get_difference(frame_knowledge_base);
            if (difference.get_packets().size() == 0) {
                equal = true;
            }
        }
        return equal;
    }
}

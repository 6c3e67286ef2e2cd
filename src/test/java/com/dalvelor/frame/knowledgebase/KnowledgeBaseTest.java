/*
 * Exercises a SimpleFrameKnowledgeBase end to end: its listener callbacks, a hex-string save and
 * reload, a difference against another base, and recursive adds. A single listener appends each
 * event to a list, so the assertion checks both which callbacks fire and their order. The
 * difference is written to bytes and read back, and then its packet payload types are compared in
 * order with the original's.
 */
package com.dalvelor.frame.knowledgebase;

import static org.junit.Assert.assertEquals;

import com.dalvelor.frame.Frame;
import com.dalvelor.frame.SimpleFrame;
import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.packet.FramePacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KnowledgeBaseTest {

    /**
     * Collects the payload type byte of each packet in order, so two packet lists can be compared
     * by kind and sequence.
     */
    private static List<Byte> payload_types(List<FramePacket> packets) {
        List<Byte> types = new ArrayList<Byte>();
        for (FramePacket packet : packets) {
            types.add(packet.get_payload().get_payload_type());
        }
        return types;
    }

    @Test
    public void baseIsHeardSavedReloadedAndDiffed() {
        final List<String> heard = new ArrayList<String>();
        SimpleFrameKnowledgeBase base = new SimpleFrameKnowledgeBase();
        base.add_frame_knowledge_base_listener(new FrameKnowledgeBaseListener() {
            @Override public void after_add_frame(long time, Frame frame) { heard.add("add " + frame.get("name")); }
            @Override public void after_frame_add_value(long time, Frame frame, Object key_type, Object key, Object value) { heard.add(key + "=" + value); }
            @Override public void before_remove_frame(long time, Frame frame) { heard.add("before remove " + frame.get("name")); }
            @Override public void after_remove_frame(long time, Frame frame) { heard.add("after remove " + frame.get("name")); }
        });
        SimpleFrame john = new SimpleFrame();
        john.add("name", "John");
        SimpleFrame irene = new SimpleFrame();
        irene.add("name", "Irene");
        // Adding a frame reports the frame first and then each value it already holds, giving "add
        // John" then "name=John".
        base.add_frame(john);
        base.add_frame(irene);
        // A value added to a frame already in the base is reported as well, as money=20.
        john.add("money", 20);
        // Removal is reported twice, once before and once after.
        base.remove_frame(irene);
        assertEquals(List.of("add John", "name=John", "add Irene", "name=Irene", "money=20", "before remove Irene", "after remove Irene"), heard);

        // A Symbol value checks that symbols survive the hex round trip as Symbols rather than as
        // strings.
        john.add("plot", new Symbol("south plot"));
        SimpleFrameKnowledgeBase reloaded = new SimpleFrameKnowledgeBase();
        // irene was removed above, so the saved base holds only john and the reload yields one
        // frame.
        reloaded.from_hex_string(base.to_hex_string());
        Frame copy = reloaded.elements().iterator().next();
        assertEquals(1, reloaded.elements().size());
        assertEquals("John", copy.get("name"));
        assertEquals(20, copy.get("money"));
        assertEquals(new Symbol("south plot"), copy.get("plot"));

        // The difference that turns base into other removes john's values and john, then adds
        // gordon and his value; irene is the same in both.
        SimpleFrame gordon = new SimpleFrame();
        gordon.add("name", "Gordon");
        // irene goes back into base, so both bases hold her and the difference leaves her out.
        base.add_frame(irene);
        SimpleFrameKnowledgeBase other = new SimpleFrameKnowledgeBase();
        other.add_frame(irene);
        other.add_frame(gordon);
        SimpleFrameKnowledgeBaseDifference difference = (SimpleFrameKnowledgeBaseDifference) base.get_difference(other);
        SimpleFrameKnowledgeBaseDifference read_back = new SimpleFrameKnowledgeBaseDifference();
        // The empty difference is initialised before it is filled from bytes.
        read_back.init();
        read_back.from_byte_array(difference.to_byte_array());
        // The six payload types must come back in this exact order after the byte-array round
        // trip.
        assertEquals(List.of((byte) 5, (byte) 5, (byte) 5, (byte) 3, (byte) 2, (byte) 4), payload_types(read_back.get_packets()));
        // The read-back packets match the original difference kind for kind, so no packet is lost
        // or reordered.
        assertEquals(payload_types(difference.get_packets()), payload_types(read_back.get_packets()));

        // Frames that refer to each other are each added once.
        gordon.add("friend", irene);
        irene.add("friend", gordon);
        SimpleFrameKnowledgeBase friends = new SimpleFrameKnowledgeBase();
        // gordon and irene refer to each other, so the recursive add must stop at frames it has
        // seen; it ends with exactly 2.
        friends.add_frame_recursively(gordon);
        assertEquals(2, friends.elements().size());
    }
}

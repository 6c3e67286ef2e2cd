/*
 * Ordered list of frame packets that can be flattened to one byte array, rebuilt from such an
 * array, or shown as a frame. init must run first, since the list stays null until then and every
 * other method uses it.
 */
package com.dalvelor.frame.knowledgebase;

import com.dalvelor.frame.Frame;
import com.dalvelor.frame.SimpleFrame;
import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FrameStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class SimpleFrameKnowledgeBaseDifference implements FrameKnowledgeBaseDifference
{
    LinkedList<FramePacket> packets;

    @Override
    public void init()
    {
        packets = new LinkedList<FramePacket>();
    }

    @Override
    public void add_packet(FramePacket packet)
    {
        packets.addLast(packet);
    }

    @Override
    public void remove_packet(FramePacket packet)
    {
        // Removes only the first packet equal to the argument; a packet that is not present leaves
        // the list unchanged.
        packets.remove(packet);
    }

    @Override
    public List<FramePacket> get_packets()
    {
        // Returns the live list, not a copy.
        return packets;
    }

    public byte[] to_byte_array()
    {
        // The first pass sizes the array from each packet's get_length, and the second copies each
        // packet's to_bytes output in order, so packets of 5 and 7 bytes fill offsets 0 to 4 and 5
        // to 11. An empty list gives a zero-length array.
        int total_byte_length = 0;
        for (FramePacket packet : packets)
        {
            total_byte_length += packet.get_length();
        }

        byte[] byte_array = new byte[total_byte_length];

        int byte_array_index = 0;
        for (FramePacket packet : packets)
        {
            byte[] packet_byte_array = packet.to_bytes();
            System.arraycopy(packet_byte_array, 0, byte_array, byte_array_index,
                    packet_byte_array.length);
            byte_array_index += packet_byte_array.length;
        }

        assert (byte_array_index == byte_array.length);

        return byte_array;
    }

    public void from_byte_array(byte[] byte_array)
    {
        FrameStream frame_stream = new FrameStream();
        try
        {
            frame_stream.write(byte_array);
        }
        catch (IOException e2)
        {
            // This should never happen with a raw FrameStream; it's a bug if it does.
            throw new RuntimeException("raw FrameStream should never throw IOException: " + e2);
        }

        try
        {
            FramePacket frame_packet;
            // Reads packets until try_read_from_stream returns null and appends them after any
            // packets already present, without clearing the list.
            while ((frame_packet = FramePacket.try_read_from_stream(frame_stream)) != null)
            {
                add_packet(frame_packet);
            }
        }
        catch (IOException e)
        {
            // frame_stream is an internal memory stream and does not actually throw IOException,
            // so this should never happen.
            e.printStackTrace();
        }
    }

    public Frame get_as_frame()
    {
        Frame frame = new SimpleFrame();

        frame.add("type", new Symbol("SimpleFrameKnowledgeBaseDifference"));

        int index = 0;
        for (FramePacket packet : packets)
        {
            // Each packet is stored under the key "packets" with its list index, 0, 1 and so on,
            // which keeps the packet order.
            frame.add("packets", new Integer(index), packet);
            ++index;
        }

        return frame;
    }

    @Override
    public String toString()
    {
        return get_as_frame().toString();
    }

}

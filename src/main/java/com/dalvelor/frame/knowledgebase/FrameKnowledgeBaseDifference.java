package com.dalvelor.frame.knowledgebase;

import com.dalvelor.frame.packet.FramePacket;

import java.util.List;

public interface FrameKnowledgeBaseDifference
{
    /**
     * Adds a packet to this difference. This does not check if it is "legal" to add a new packet,
     * so it is the job of the caller to make sure things are OK.
     */
    public void add_packet(FramePacket packet);

    public void remove_packet(FramePacket packet);

    /**
     * Note that the (indexed) order of the packets must be maintained.
     */
    public List<FramePacket> get_packets();

    /**
     * SimpleFrameKnowledgeBaseDifference creates its packet list only here.
     */
    public void init();
}

package com.dalvelor.tyche.packet;

import com.dalvelor.frame.packet.FramePacketPayload;

/**
 * Declares no fields of its own, so any payload data comes from subclasses.
 */
public class TychePacketPayload extends FramePacketPayload {
	/* Dummy class. Refer to TycheLoginPacketPayload for sub-class implementation example. */
}

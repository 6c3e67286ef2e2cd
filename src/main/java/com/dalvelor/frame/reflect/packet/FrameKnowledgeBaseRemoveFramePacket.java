/*
 * Builds and reads the remove-frame packet by extending the add-frame payload and replacing only
 * its type tag, so get_frame_unique_identifier and the byte layout are inherited. Parsing goes
 * through the add payload's parser, which re-initialises to the add type, then once more here to
 * the remove type.
 */
package com.dalvelor.frame.reflect.packet;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.time.FrameTime;

/**
 * Packet that removes one frame from a knowledge base; the same layout as the add-frame packet.
 */
public class FrameKnowledgeBaseRemoveFramePacket extends FramePacket {

	public static FrameKnowledgeBaseRemoveFramePacket create(FrameTime time, String frame_unique_identifier) throws FrameRuntimeException {
		Payload payload = new Payload();
		payload.init(time, frame_unique_identifier);
		return new FrameKnowledgeBaseRemoveFramePacket(payload);
	}

	private FrameKnowledgeBaseRemoveFramePacket(FramePacketPayload payload) throws FrameRuntimeException {
		super(payload);
	}

	public static class Payload extends FrameKnowledgeBaseAddFramePacket.Payload {

		@Override
		public void init(FrameTime time, String frame_unique_identifier) {
			super.init(time, frame_unique_identifier);
			// Called after super.init, which sets the add-frame type, so the remove type is the
			// one kept.
			this.payload_type.set(PAYLOAD_TYPE__FRAME_KNOWLEDGE_BASE_REMOVE_FRAME);
		}

		public static Payload create_typed_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException {
			FrameKnowledgeBaseAddFramePacket.Payload read = FrameKnowledgeBaseAddFramePacket.Payload.create_typed_from_byte_array(byte_array, offset);
			Payload payload = new Payload();
			payload.init(read.get_time(), read.get_frame_unique_identifier());
			return payload;
		}
	}

}

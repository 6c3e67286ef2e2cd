/*
 * Builds and reads the packet that adds a frame to a knowledge base. It reuses
 * FrameKnowledgeBasePacket's payload, whose hex string field carries the frame identifier. init
 * replaces the payload type after the parent's init. create_typed_from_byte_array parses with the
 * parent payload and copies the time and identifier into a new add payload.
 */
package com.dalvelor.frame.reflect.packet;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.knowledgebase.packet.FrameKnowledgeBasePacket;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.time.FrameTime;

/**
 * Packet that adds one frame to a knowledge base. It carries a time and the frame's identifier
 * string, laid out as a FrameKnowledgeBasePacket.
 */
public class FrameKnowledgeBaseAddFramePacket extends FramePacket {

	public static FrameKnowledgeBaseAddFramePacket create(FrameTime time, String frame_unique_identifier) throws FrameRuntimeException {
		Payload payload = new Payload();
		payload.init(time, frame_unique_identifier);
		return new FrameKnowledgeBaseAddFramePacket(payload);
	}

	private FrameKnowledgeBaseAddFramePacket(FramePacketPayload payload) throws FrameRuntimeException {
		super(payload);
	}

	public static class Payload extends FrameKnowledgeBasePacket.Payload {

		@Override
		public void init(FrameTime time, String frame_unique_identifier) {
			super.init(time, frame_unique_identifier);
			this.payload_type.set(PAYLOAD_TYPE__FRAME_KNOWLEDGE_BASE_ADD_FRAME);
		}

		/**
		 * Only the parent's hex string, under a name that says what it holds here.
		 */
		public String get_frame_unique_identifier() { return get_hex_string(); }

		public static Payload create_typed_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException {
			FrameKnowledgeBasePacket.Payload read = FrameKnowledgeBasePacket.Payload.create_typed_from_byte_array(byte_array, offset);
			Payload payload = new Payload();
			// Re-initialising sets this packet's own type, whatever type was read from the bytes.
			payload.init(read.get_time(), read.get_hex_string());
			return payload;
		}
	}

}

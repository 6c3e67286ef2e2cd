/*
 * Builds and reads the add-slot-value packet by reusing the remove packet's payload and changing
 * only its type tag. create fills a Payload and wraps it in a packet. create_typed_from_byte_array
 * lets the remove payload parse the bytes, then copies the time and the four identifiers into a
 * new add payload, so the packet carries the add type.
 */
package com.dalvelor.frame.reflect.packet;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.time.FrameTime;

/**
 * Packet that adds one slot value; the same layout as FrameRemoveSlotValuePacket: a time and the
 * frame, type key, key and value identifier strings.
 */
public class FrameAddSlotValuePacket extends FramePacket {

	public static FrameAddSlotValuePacket create(
			FrameTime time, 
			String frame_unique_identifier, 
			String type_key_unique_identifier, 
			String key_unique_identifier, 
			String value_unique_identifier) throws FrameRuntimeException {
		Payload payload = new Payload();
		payload.init(time, frame_unique_identifier, type_key_unique_identifier, key_unique_identifier, value_unique_identifier);
		return new FrameAddSlotValuePacket(payload);
	}

	private FrameAddSlotValuePacket(FramePacketPayload payload) throws FrameRuntimeException {
		super(payload);
	}

	public static class Payload extends FrameRemoveSlotValuePacket.Payload {

		@Override
		public void init(
				FrameTime time, 
				String frame_unique_identifier, 
				String type_key_unique_identifier, 
				String key_unique_identifier, 
				String value_unique_identifier)
		{
			super.init(time, frame_unique_identifier, type_key_unique_identifier, key_unique_identifier, value_unique_identifier);
			// Set after super.init so this type is the one left, even if the parent's init stores
			// its own.
			this.payload_type.set(PAYLOAD_TYPE__FRAME_ADD_SLOT_VALUE);
		}

		public static Payload create_typed_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException {
			// The parent parser reads the shared layout; re-initialising a fresh Payload with its
			// fields gives the add type instead of the one read.
			FrameRemoveSlotValuePacket.Payload read = FrameRemoveSlotValuePacket.Payload.create_typed_from_byte_array(byte_array, offset);
			Payload payload = new Payload();
			payload.init(read.get_time(), read.get_frame_unique_identifier(), read.get_type_key_unique_identifier(),
					read.get_key_unique_identifier(), read.get_value_unique_identifier());
			return payload;
		}
	}

}

/*
 * Carries a time value and a string as a packet payload. create fills a new Payload through init,
 * which also sets the payload type, and passes it to the FramePacket constructor. Writing encodes
 * the time and then the string into one buffer sized by get_length. Reading skips the packet
 * header and decodes the same two fields in that order before calling init.
 */
package com.dalvelor.frame.knowledgebase.packet;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.FrameTimeField;
import com.dalvelor.frame.reflect.field.StringField;
import com.dalvelor.frame.time.FrameTime;

import java.io.IOException;

public class FrameKnowledgeBasePacket extends FramePacket
{
	/**
	 * Serialized as the time field followed by the hex string; write_to_stream and
	 * create_typed_from_byte_array must keep this same order.
	 */
	public static class Payload extends FramePacketPayload
	{
		public final FrameTimeField time = new FrameTimeField(this);
		public final StringField hex_string = new StringField(this);

		/**
		 * Exposes the typed reader under the base payload type, so a caller that needs a generic
		 * payload factory still gets a Payload.
		 */
		public static FramePacketPayload create_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException
		{
			return create_typed_from_byte_array(byte_array, offset);
		}

		public void init(FrameTime time,
		                 String    hex_string)
		{
			super.init(PAYLOAD_TYPE__FRAME_KNOWLEDGE_BASE);

			this.time.set(time);
			this.hex_string.set(hex_string);
		}
		public FrameTime get_time()
		{
			return this.time.get();
		}
		public String get_hex_string()
		{
			return this.hex_string.get();
		}
	
		/**
		 * This is the sum of the two encoded sizes. write_to_stream allocates exactly this many
		 * bytes, so it must match what the two write helpers produce.
		 */
		public int get_length()
		{
			return FramePacket.frame_time__get_byte_length(this.time.get()) +
			       FramePacket.string__get_byte_length(this.hex_string.get());
		}
	
		public void write_to_stream(FrameStream stream) throws IOException
		{
			int byte_array_offset = 0;
	
			try {
				// The buffer is filled completely before the single stream write. Each helper
				// returns the bytes it wrote, and the assert, checked only when assertions are
				// enabled, confirms they add up to get_length. An encoding failure is printed and
				// nothing reaches the stream, while an IOException from the stream still
				// propagates.
				byte[] byte_array = new byte[this.get_length()];
				byte_array_offset += FramePacket.frame_time__write_to_byte_array(byte_array, byte_array_offset, this.time.get());
				byte_array_offset += FramePacket.string__write_to_byte_array(byte_array, byte_array_offset, this.hex_string.get());
	
				assert(byte_array_offset == byte_array.length);
				stream.write(byte_array);
			}
			catch (FrameRuntimeException e)
			{
				e.printStackTrace();
			}
		}
	
		/**
		 * offset is where the whole packet starts, and the header reports how far in the payload
		 * begins. Each read helper returns its byte count and hands the value back through a
		 * one-element array. A failure is rethrown with the name of the field that could not be
		 * read.
		 */
		public static Payload create_typed_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException
		{
			int payload_offset = offset;
	
			payload_offset += FramePacketHeader.packet_bytes__get_payload_offset(byte_array, offset);
	
			int byte_array_offset = payload_offset;
			int byte_array_length;
	
			FrameTime[] time = { null };
	
			try
			{
				 byte_array_length = FramePacket.frame_time__read_from_byte_array(byte_array, byte_array_offset, time);
			}
			catch(FrameRuntimeException e)
			{
				throw new FrameRuntimeException("could not read time for creating new Payload\n" + e.toString());
			}
	
			byte_array_offset += byte_array_length;
	
			String[] hex_string = { null };
	
			try
			{
				byte_array_length = FramePacket.string__read_from_byte_array(byte_array, byte_array_offset, hex_string);
			}
			catch(FrameRuntimeException e)
			{
				throw new FrameRuntimeException("could not read hex_string for creating new Payload\n" + e.toString());
			}
	
			byte_array_offset += byte_array_length;
	
			FrameKnowledgeBasePacket.Payload payload = new FrameKnowledgeBasePacket.Payload();
	
			payload.init(time[0], hex_string[0]);
	
			return payload;
		}
	}

	public static FrameKnowledgeBasePacket create(
		FrameTime time, String hex_string) throws
			FrameRuntimeException
	{
		FrameKnowledgeBasePacket.Payload payload = new FrameKnowledgeBasePacket.Payload();
		payload.init(time, hex_string);
		return new FrameKnowledgeBasePacket(payload);
	}

	private FrameKnowledgeBasePacket(FramePacketHeader header, FramePacketPayload payload) throws FrameRuntimeException
	{
		super(header, payload);
	}

	private FrameKnowledgeBasePacket(FramePacketPayload payload) throws FrameRuntimeException
	{
		super(payload);
	}
}

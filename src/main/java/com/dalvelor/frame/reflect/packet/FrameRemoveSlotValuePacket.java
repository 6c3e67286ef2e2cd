/*
 * Carries a request to remove one value from a slot, identified by a time and four string
 * identifiers (frame, type key, key, value), as a packet payload that can be written to bytes and
 * rebuilt from them. create builds a Payload through init and wraps it in a packet.
 * write_to_stream serialises the fields into one buffer sized by get_length.
 * create_typed_from_byte_array steps past the packet header in a received byte array and reads the
 * same fields back one after another.
 */
package com.dalvelor.frame.reflect.packet;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.FrameTimeField;
import com.dalvelor.frame.reflect.field.StringField;
import com.dalvelor.frame.time.FrameTime;

import java.io.IOException;

public class FrameRemoveSlotValuePacket extends FramePacket {

	/**
	 * The payload is fully initialised before the packet constructor sees it, and the
	 * single-argument constructor is used, so no header is passed in here.
	 */
	public static FrameRemoveSlotValuePacket create(
			FrameTime time, 
			String frame_unique_identifier, 
			String type_key_unique_identifier, 
			String key_unique_identifier, 
			String value_unique_identifier) throws FrameRuntimeException {
		Payload payload = new Payload();
		payload.init(time, frame_unique_identifier, type_key_unique_identifier, key_unique_identifier, value_unique_identifier);
		return new FrameRemoveSlotValuePacket(payload);
	}

	private FrameRemoveSlotValuePacket(FramePacketHeader header, FramePacketPayload payload) throws FrameRuntimeException {
		super(header, payload);
	}

	private FrameRemoveSlotValuePacket(FramePacketPayload payload) throws FrameRuntimeException {
		super(payload);
	}

	/**
	 * get_length, write_to_stream and create_typed_from_byte_array must all handle the fields in the
	 * same order: time, frame, type key, key, value. Reordering any one of them breaks the byte
	 * layout.
	 */
	public static class Payload extends FramePacketPayload {
		/**
		 * Each field is created with this payload as its owner; init is where this class sets
		 * them, and the get_ methods below read their current values.
		 */
		public final FrameTimeField time = new FrameTimeField(this);
		public final StringField frame_unique_identifier = new StringField(this);
		public final StringField type_key_unique_identifier = new StringField(this);
		public final StringField key_unique_identifier = new StringField(this);
		public final StringField value_unique_identifier = new StringField(this);

		/**
		 * Generic factory entry point that hands back the typed payload from
		 * create_typed_from_byte_array as a FramePacketPayload.
		 */
		public static FramePacketPayload create_from_byte_array(
				byte[] byte_array, 
				int offset) throws FrameRuntimeException
		{
			return create_typed_from_byte_array(byte_array, offset);
		}

		public void init(
				FrameTime time, 
				String frame_unique_identifier, 
				String type_key_unique_identifier, 
				String key_unique_identifier, 
				String value_unique_identifier)
		{
			// The type code goes to the base payload before the fields are set.
			// create_typed_from_byte_array never reads or checks it, and the payload it rebuilds gets
			// it again through this init.
			super.init(PAYLOAD_TYPE__FRAME_REMOVE_SLOT_VALUE);
			this.time.set(time);
			this.frame_unique_identifier.set(frame_unique_identifier);
			this.type_key_unique_identifier.set(type_key_unique_identifier);
			this.key_unique_identifier.set(key_unique_identifier);
			this.value_unique_identifier.set(value_unique_identifier);
		}

		public FrameTime get_time() { return time.get(); }
		public String get_frame_unique_identifier() { return frame_unique_identifier.get(); }
		public String get_type_key_unique_identifier() { return type_key_unique_identifier.get(); }
		public String get_key_unique_identifier() { return key_unique_identifier.get(); }
		public String get_value_unique_identifier() { return value_unique_identifier.get(); }

		/**
		 * Byte count of the serialised payload, summed from each field's own length helper.
		 * write_to_stream allocates exactly this many bytes, so a field added here must also be
		 * written there.
		 */
		@Override
		public int get_length() {
			return 
				frame_time__get_byte_length (time.get()) +
				string__get_byte_length (frame_unique_identifier.get()) +
				string__get_byte_length (type_key_unique_identifier.get()) +
				string__get_byte_length (key_unique_identifier.get()) +
				string__get_byte_length (value_unique_identifier.get())
				;
		}

		@Override
		public void write_to_stream(FrameStream stream) throws IOException {
			// offset tracks how far the buffer has been filled. Each write helper returns the
			// number of bytes it wrote, which moves offset to the start of the next field.
			int offset = 0;
			try {
				byte[] byte_array = new byte[get_length()];
				offset += frame_time__write_to_byte_array (byte_array, offset, time.get());
				offset += string__write_to_byte_array (byte_array, offset, frame_unique_identifier.get());
				offset += string__write_to_byte_array (byte_array, offset, type_key_unique_identifier.get());
				offset += string__write_to_byte_array (byte_array, offset, key_unique_identifier.get());
				offset += string__write_to_byte_array (byte_array, offset, value_unique_identifier.get());
				// With Java assertions enabled, this checks that the writes filled the buffer
				// exactly as get_length predicted; with assertions off, a mismatch is not caught
				// here.
				assert(offset==byte_array.length);
				stream.write(byte_array);
			} catch (FrameRuntimeException e){
				throw e;
			}
		}

		public static Payload create_typed_from_byte_array(
				byte[] byte_array,
				int offset) throws FrameRuntimeException
		{
			// offset points at the start of the whole packet; adding the header's payload offset
			// skips the header so that reading begins at the first payload byte.
			int payload_offset = offset += FramePacketHeader.packet_bytes__get_payload_offset (byte_array, offset);
			// Each read helper returns the number of bytes it consumed and hands the decoded value
			// back through a one-element array.
			FrameTime[] time = new FrameTime[1];
			int time_length;
			// A failed read is rethrown as a new exception whose message names the field and
			// appends the original exception's text; the original is not attached as a cause.
			try { time_length = frame_time__read_from_byte_array (byte_array, payload_offset, time); }
			catch (FrameRuntimeException e) { throw new FrameRuntimeException ("could not read time for creating new Payload\n" + e.toString()); }
			// Each field begins where the previous one ended. For example, if the payload starts
			// at 20 and the time takes 12 bytes, the frame identifier is read from 32, and its own
			// length then sets where the type key starts.
			int frame_unique_identifier_offset = payload_offset + time_length;
			String[] frame_unique_identifier = new String[1];
			int frame_unique_identifier_length;
			try { frame_unique_identifier_length = string__read_from_byte_array (byte_array, frame_unique_identifier_offset, frame_unique_identifier); }
			catch (FrameRuntimeException e) { throw new FrameRuntimeException ("could not read frame_unique_identifier for creating new Payload\n" + e.toString()); }
			int type_key_offset = frame_unique_identifier_offset + frame_unique_identifier_length;
			String[] type_key_unique_identifier = new String[1];
			int type_key_length;
			try { type_key_length = string__read_from_byte_array (byte_array, type_key_offset, type_key_unique_identifier); }
			catch (FrameRuntimeException e) { throw new FrameRuntimeException ("could not read type_key_unique_identifier for creating new Payload\n" + e.toString()); }
			int key_offset = type_key_offset + type_key_length;
			String[] key_unique_identifier = new String[1];
			int key_length;
			try { key_length = string__read_from_byte_array (byte_array, key_offset, key_unique_identifier); }
			catch (FrameRuntimeException e) { throw new FrameRuntimeException ("could not read key_unique_identifier for creating new Payload\n" + e.toString()); }
			int value_offset = key_offset + key_length;
			String[] value_unique_identifier = new String[1];
			int value_length;
			try { value_length = string__read_from_byte_array (byte_array, value_offset, value_unique_identifier); }
			catch (FrameRuntimeException e) { throw new FrameRuntimeException ("could not read value_unique_identifier for creating new Payload\n" + e.toString()); }

			int end_offset = value_offset + value_length;

			// The decoded values go through the normal init, so the rebuilt payload is set up the
			// same way as one made by create.
			Payload payload = new Payload();
			payload.init(time[0], frame_unique_identifier[0], type_key_unique_identifier[0], key_unique_identifier[0], value_unique_identifier[0]);  
			return payload; 
		}


	}

}

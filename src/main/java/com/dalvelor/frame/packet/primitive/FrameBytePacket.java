/*
 * Carries a single byte as a frame packet. The nested Payload holds it in a ByteField and relies
 * on FramePacket for its encoded size, its writing and its reading. create initializes a Payload
 * and wraps it through the constructor that takes only a payload. create_typed_from_byte_array
 * starts at a packet's header, moves by the header's payload offset and decodes one byte value.
 */
package com.dalvelor.frame.packet.primitive;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.ByteField;

import java.io.IOException;

public class FrameBytePacket extends FramePacket {

	public static FrameBytePacket create(final byte value)
		throws FrameRuntimeException {

		Payload payload = new Payload();
		payload.init(value);
		return new FrameBytePacket(payload);
	}

	/**
	 * Takes an explicit header along with the payload. create uses the payload-only constructor
	 * instead.
	 */
	private FrameBytePacket(final FramePacketHeader header, final FramePacketPayload payload)
		throws FrameRuntimeException {

		super(header, payload);
	}

	private FrameBytePacket(final FramePacketPayload payload)
		throws FrameRuntimeException {

		super(payload);
	}

	public static class Payload extends FramePacketPayload {

		/**
		 * Same result as create_typed_from_byte_array, typed as the base payload class.
		 */
		public static FramePacketPayload create_from_byte_array(final byte[] byte_array, final int offset)
			throws FrameRuntimeException {

			return Payload.create_typed_from_byte_array(byte_array, offset);
		}

		/**
		 * Tags the payload with the byte type before it stores the value. Call it first.
		 */
		@Override public void init(final byte value) {
			super.init(PAYLOAD_TYPE__BYTE);

			this.value.set(value);
		}

		public byte get_value() {
			// Unboxes the Byte that the field returns.
			return this.value.get().byteValue();
		}

		@Override public int get_length() {
			return FramePacket.byte__get_byte_length(this.value.get().byteValue());
		}

		@Override public void write_to_stream(final FrameStream stream)
			throws IOException {

			// Starts at zero because only payload bytes go into the array. The encoder's byte
			// count should make it equal the array length.
			int offset = 0;

			try {
				byte[] byte_array = new byte[this.get_length()];

				offset += FramePacket.byte__write_to_byte_array(byte_array, offset, this.value.get().byteValue());

				assert offset == byte_array.length;

				stream.write( byte_array );
			}
			catch(FrameRuntimeException e) {
				e.printStackTrace();
			}
		}

		public final ByteField value = new ByteField(this);

		public static Payload create_typed_from_byte_array(final byte[] byte_array, final int offset)
			throws FrameRuntimeException {

			int byte_array_index = offset;
			// Adds the header's payload offset to the packet start given by offset to reach the
			// encoded byte.
			byte_array_index += FramePacketHeader.packet_bytes__get_payload_offset(byte_array, byte_array_index);

			final byte[] value_output = new byte[1];

			try {
				byte_array_index += FramePacket.byte__read_from_byte_array(byte_array, byte_array_index, value_output);
			}
			catch (FrameRuntimeException e) {
				// Wraps the reader's failure, keeping its text in the new message.
				throw new FrameRuntimeException("could not read value for creating new Payload\n" + e.toString());
			}

			// Built only once the read has succeeded.
			Payload payload = new Payload();
			payload.init(value_output[0]);

			return payload;
		}
	}
}

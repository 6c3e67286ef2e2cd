/*
 * Carries a single float as a frame packet. The nested Payload holds it in a FloatField, and
 * FramePacket supplies its size, its encoding and its decoding. create builds and initializes a
 * Payload and wraps it through the constructor that takes only a payload.
 * create_typed_from_byte_array starts at a packet's header, adds the header's payload offset and
 * decodes one float from there.
 */
package com.dalvelor.frame.packet.primitive;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.FloatField;

import java.io.IOException;

public class FrameFloatPacket extends FramePacket {

	public static FrameFloatPacket create(final float value)
		throws FrameRuntimeException {

		Payload payload = new Payload();
		payload.init(value);
		return new FrameFloatPacket(payload);
	}

	/**
	 * Takes an explicit header along with the payload and passes both to FramePacket. create uses
	 * the payload-only constructor.
	 */
	private FrameFloatPacket(final FramePacketHeader header, final FramePacketPayload payload)
		throws FrameRuntimeException {

		super(header, payload);
	}

	private FrameFloatPacket(final FramePacketPayload payload)
		throws FrameRuntimeException {

		super(payload);
	}

	public static class Payload extends FramePacketPayload {

		/**
		 * Same decoding as create_typed_from_byte_array, typed as the base payload class.
		 */
		public static FramePacketPayload create_from_byte_array(final byte[] byte_array, final int offset)
			throws FrameRuntimeException {

			return Payload.create_typed_from_byte_array(byte_array, offset);
		}

		/**
		 * Tags the payload with the float type before it stores the value. Must run first.
		 */
		public void init(final float value) {
			super.init(PAYLOAD_TYPE__FLOAT);

			this.value.set(value);
		}

		public float get_value() {
			// Unboxes the Float that the field holds.
			return this.value.get().floatValue();
		}

		@Override public int get_length() {
			return FramePacket.float__get_byte_length(this.value.get().floatValue());
		}

		@Override public void write_to_stream(final FrameStream stream)
			throws IOException {

			// Position inside an array that holds only the payload, advanced by the encoder's
			// returned byte count.
			int offset = 0;

			try {
				byte[] byte_array = new byte[this.get_length()];

				offset += FramePacket.float__write_to_byte_array(byte_array, offset, this.value.get().floatValue());

				assert offset == byte_array.length;

				stream.write( byte_array );
			}
			catch(FrameRuntimeException e) {
				e.printStackTrace();
			}
		}

		public final FloatField value = new FloatField(this);

		public static Payload create_typed_from_byte_array(final byte[] byte_array, final int offset)
			throws FrameRuntimeException {

			int byte_array_index = offset;
			// offset marks the packet start, and the header's payload offset leads to the encoded
			// float.
			byte_array_index += FramePacketHeader.packet_bytes__get_payload_offset(byte_array, byte_array_index);

			// The reader fills this one-element array and returns the number of bytes it read.
			final float[] value_output = new float[1];

			try {
				byte_array_index += FramePacket.float__read_from_byte_array(byte_array, byte_array_index, value_output);
			}
			catch (FrameRuntimeException e) {
				throw new FrameRuntimeException("could not read value for creating new Payload\n" + e.toString());
			}

			// Reached only when the decode succeeded. init then applies the type tag and the
			// value.
			Payload payload = new Payload();
			payload.init(value_output[0]);

			return payload;
		}
	}
}

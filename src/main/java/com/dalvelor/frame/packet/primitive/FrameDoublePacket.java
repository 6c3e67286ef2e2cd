/*
 * Carries a single double as a frame packet. The nested Payload keeps the value in a DoubleField
 * and uses FramePacket to size it, write it into an exact-length array and read it back. create
 * initializes a Payload and passes it to the constructor that takes only a payload.
 * create_typed_from_byte_array expects offset at a packet's header and moves to the payload before
 * decoding.
 */
package com.dalvelor.frame.packet.primitive;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.DoubleField;

import java.io.IOException;

public class FrameDoublePacket extends FramePacket {

	public static FrameDoublePacket create(final double value)
		throws FrameRuntimeException {

		Payload payload = new Payload();
		payload.init(value);
		return new FrameDoublePacket(payload);
	}

	/**
	 * Forwards both a header and the payload to the base class. create uses the payload-only form.
	 */
	private FrameDoublePacket(final FramePacketHeader header, final FramePacketPayload payload)
		throws FrameRuntimeException {

		super(header, payload);
	}

	private FrameDoublePacket(final FramePacketPayload payload)
		throws FrameRuntimeException {

		super(payload);
	}

	public static class Payload extends FramePacketPayload {

		/**
		 * Delegates to create_typed_from_byte_array, returning the base payload type.
		 */
		public static FramePacketPayload create_from_byte_array(final byte[] byte_array, final int offset)
			throws FrameRuntimeException {

			return Payload.create_typed_from_byte_array(byte_array, offset);
		}

		/**
		 * Records the double payload type before it stores the value. Call it before reading or
		 * writing.
		 */
		public void init(final double value) {
			super.init(PAYLOAD_TYPE__DOUBLE);

			this.value.set(value);
		}

		public double get_value() {
			// Unboxes the Double that the field returns.
			return this.value.get().doubleValue();
		}

		@Override public int get_length() {
			return FramePacket.double__get_byte_length(this.value.get().doubleValue());
		}

		@Override public void write_to_stream(final FrameStream stream)
			throws IOException {

			// Starts at zero for a payload-only array and advances by the byte count the encoder
			// returns.
			int offset = 0;

			try {
				byte[] byte_array = new byte[this.get_length()];

				offset += FramePacket.double__write_to_byte_array(byte_array, offset, this.value.get().doubleValue());

				// Checked only with assertions enabled. It means get_length and the encoder must
				// agree.
				assert offset == byte_array.length;

				stream.write( byte_array );
			}
			catch(FrameRuntimeException e) {
				e.printStackTrace();
			}
		}

		public final DoubleField value = new DoubleField(this);

		public static Payload create_typed_from_byte_array(final byte[] byte_array, final int offset)
			throws FrameRuntimeException {

			int byte_array_index = offset;
			// Skips the header by adding the payload offset to the packet start given by offset.
			byte_array_index += FramePacketHeader.packet_bytes__get_payload_offset(byte_array, byte_array_index);

			final double[] value_output = new double[1];

			try {
				byte_array_index += FramePacket.double__read_from_byte_array(byte_array, byte_array_index, value_output);
			}
			catch (FrameRuntimeException e) {
				// The field is named in the new message, and the cause survives only as text.
				throw new FrameRuntimeException("could not read value for creating new Payload\n" + e.toString());
			}

			// Built only after the value was read without error.
			Payload payload = new Payload();
			payload.init(value_output[0]);

			return payload;
		}
	}
}

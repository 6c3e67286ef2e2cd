/*
 * Wraps one BigDecimal as a frame packet. The nested Payload holds the value and encodes it, and
 * the outer class ties that payload to a FramePacket. create builds and initializes a Payload and
 * hands it to the constructor that takes only a payload. Payload.get_length asks FramePacket for
 * the encoded size of the value, write_to_stream fills an array of exactly that size, and
 * create_typed_from_byte_array skips a packet header and decodes the value back.
 */
package com.dalvelor.frame.packet.primitive;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.BigDecimalField;

import java.io.IOException;
import java.math.BigDecimal;

public class FrameBigDecimalPacket extends FramePacket {

	public static FrameBigDecimalPacket create(final BigDecimal value)
		throws FrameRuntimeException {

		Payload payload = new Payload();
		payload.init(value);
		return new FrameBigDecimalPacket(payload);
	}

	/**
	 * Passes a given header together with the payload to the base class. create uses the
	 * payload-only constructor below instead.
	 */
	private FrameBigDecimalPacket(final FramePacketHeader header, final FramePacketPayload payload)
		throws FrameRuntimeException {

		super(header, payload);
	}

	private FrameBigDecimalPacket(final FramePacketPayload payload)
		throws FrameRuntimeException {

		super(payload);
	}

	public static class Payload extends FramePacketPayload {

		/**
		 * Reads like create_typed_from_byte_array, but returns the result typed as the base
		 * payload class.
		 */
		public static FramePacketPayload create_from_byte_array(final byte[] byte_array, final int offset)
			throws FrameRuntimeException {

			return Payload.create_typed_from_byte_array(byte_array, offset);
		}

		/**
		 * Tags the payload with the big-decimal type before it stores the value. Must run before
		 * get_length or write_to_stream.
		 */
		public void init(final BigDecimal value)
			throws FrameRuntimeException {

			super.init(PAYLOAD_TYPE__BIG_DECIMAL);

			this.value.set(value);
		}

		public BigDecimal get_value()
			throws FrameRuntimeException {

			return this.value.get();
		}

		@Override public int get_length()
			throws FrameRuntimeException {

			return FramePacket.big_decimal__get_byte_length(this.value.get());
		}

		@Override public void write_to_stream(final FrameStream stream)
			throws IOException {

			// Write position, advanced by the number of bytes the encoder reports. With a single
			// field it should end equal to the array length.
			int offset = 0;

			try {
				byte[] byte_array = new byte[this.get_length()];

				offset += FramePacket.big_decimal__write_to_byte_array(byte_array, offset, this.value.get());

				assert offset == byte_array.length;

				stream.write( byte_array );
			}
			catch(FrameRuntimeException e) {
				throw e;
			}
		}

		public final BigDecimalField value = new BigDecimalField(this);

		public static Payload create_typed_from_byte_array(final byte[] byte_array, final int offset)
			throws FrameRuntimeException {

			int byte_array_index = offset;
			// offset marks the start of the packet, and adding the header's payload offset moves
			// the index to the encoded value.
			byte_array_index += FramePacketHeader.packet_bytes__get_payload_offset(byte_array, byte_array_index);

			final BigDecimal[] value_output = new BigDecimal[1];

			try {
				byte_array_index += FramePacket.big_decimal__read_from_byte_array(byte_array, byte_array_index, value_output);
			}
			catch (FrameRuntimeException e) {
				// The cause is kept only as its toString text inside the new message.
				throw new FrameRuntimeException("could not read value for creating new Payload\n" + e.toString());
			}

			// Built only after a successful read, so a decode failure yields no Payload.
			Payload payload = new Payload();
			payload.init(value_output[0]);

			return payload;
		}
	}
}

/*
 * Wraps one BigInteger as a frame packet. The nested Payload stores the value in a field, reports
 * its encoded size and writes it. create initializes a Payload and passes it to the base class
 * through the constructor that takes only a payload. create_typed_from_byte_array does the
 * reverse: it starts at a packet's header, jumps to the payload and decodes a single BigInteger.
 */
package com.dalvelor.frame.packet.primitive;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.BigIntegerField;

import java.io.IOException;
import java.math.BigInteger;

public class FrameBigIntegerPacket extends FramePacket {

	public static FrameBigIntegerPacket create(final BigInteger value)
		throws FrameRuntimeException {

		Payload payload = new Payload();
		payload.init(value);
		return new FrameBigIntegerPacket(payload);
	}

	/**
	 * Forwards an explicit header together with the payload to FramePacket. create goes through
	 * the payload-only form.
	 */
	private FrameBigIntegerPacket(final FramePacketHeader header, final FramePacketPayload payload)
		throws FrameRuntimeException {

		super(header, payload);
	}

	private FrameBigIntegerPacket(final FramePacketPayload payload)
		throws FrameRuntimeException {

		super(payload);
	}

	public static class Payload extends FramePacketPayload {

		/**
		 * Same decoding as create_typed_from_byte_array, returned under the base payload type.
		 */
		public static FramePacketPayload create_from_byte_array(final byte[] byte_array, final int offset)
			throws FrameRuntimeException {

			return Payload.create_typed_from_byte_array(byte_array, offset);
		}

		/**
		 * Records the big-integer payload type first, then stores the value. Call it before the
		 * value is read or written.
		 */
		public void init(final BigInteger value)
			throws FrameRuntimeException {

			super.init(PAYLOAD_TYPE__BIG_INTEGER);

			this.value.set(value);
		}

		public BigInteger get_value()
			throws FrameRuntimeException {

			return this.value.get();
		}

		@Override public int get_length()
			throws FrameRuntimeException {

			// The size comes entirely from FramePacket's encoding of the current value, so it can
			// change whenever the value changes.
			return FramePacket.big_integer__get_byte_length(this.value.get());
		}

		@Override public void write_to_stream(final FrameStream stream)
			throws IOException {

			// Starts at zero because the array holds only this payload. The encoder's returned
			// byte count should bring it to the full array length.
			int offset = 0;

			try {
				byte[] byte_array = new byte[this.get_length()];

				offset += FramePacket.big_integer__write_to_byte_array(byte_array, offset, this.value.get());

				assert offset == byte_array.length;

				stream.write( byte_array );
			}
			catch(FrameRuntimeException e) {
				throw e;
			}
		}

		public final BigIntegerField value = new BigIntegerField(this);

		public static Payload create_typed_from_byte_array(final byte[] byte_array, final int offset)
			throws FrameRuntimeException {

			int byte_array_index = offset;
			// Skips the header: the payload offset is relative to the packet start given by
			// offset.
			byte_array_index += FramePacketHeader.packet_bytes__get_payload_offset(byte_array, byte_array_index);

			final BigInteger[] value_output = new BigInteger[1];

			try {
				byte_array_index += FramePacket.big_integer__read_from_byte_array(byte_array, byte_array_index, value_output);
			}
			catch (FrameRuntimeException e) {
				// The field name is in the new message, and the underlying cause appears only as
				// text.
				throw new FrameRuntimeException("could not read value for creating new Payload\n" + e.toString());
			}

			// Created only after a successful read, then initialized with the decoded value.
			Payload payload = new Payload();
			payload.init(value_output[0]);

			return payload;
		}
	}
}

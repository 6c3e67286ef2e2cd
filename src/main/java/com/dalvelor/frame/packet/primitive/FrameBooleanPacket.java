/*
 * Carries a single boolean as a frame packet. The nested Payload keeps the value in a
 * BooleanField, sizes and encodes it through FramePacket, and rebuilds itself from packet bytes.
 * create builds and initializes a Payload and hands it to the constructor that takes only a
 * payload. Reading starts at a packet's header and moves past it to the payload before decoding
 * the one value.
 */
package com.dalvelor.frame.packet.primitive;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.BooleanField;

import java.io.IOException;

public class FrameBooleanPacket extends FramePacket {

	public static FrameBooleanPacket create(final boolean value)
		throws FrameRuntimeException {

		Payload payload = new Payload();
		payload.init(value);
		return new FrameBooleanPacket(payload);
	}

	/**
	 * Accepts a header together with the payload and passes both to FramePacket. create uses the
	 * payload-only constructor.
	 */
	private FrameBooleanPacket(final FramePacketHeader header, final FramePacketPayload payload)
		throws FrameRuntimeException {

		super(header, payload);
	}

	private FrameBooleanPacket(final FramePacketPayload payload)
		throws FrameRuntimeException {

		super(payload);
	}

	public static class Payload extends FramePacketPayload {

		/**
		 * Delegates to create_typed_from_byte_array and returns the result as the base payload
		 * type.
		 */
		public static FramePacketPayload create_from_byte_array(final byte[] byte_array, final int offset)
			throws FrameRuntimeException {

			return Payload.create_typed_from_byte_array(byte_array, offset);
		}

		/**
		 * Sets the boolean payload type, calls assure_frame_initialized, and only then stores the
		 * value. Must run before get_value, get_length or write_to_stream.
		 */
		public void init(final boolean value)
			throws FrameRuntimeException {

			super.init(PAYLOAD_TYPE__BOOLEAN);

			assure_frame_initialized();

			this.value.set(value);
		}

		public boolean get_value()
			throws FrameRuntimeException {

			// The field returns a boxed Boolean, which is unboxed here.
			return this.value.get().booleanValue();
		}

		@Override public int get_length()
			throws FrameRuntimeException {

			return FramePacket.boolean__get_byte_length(this.value.get().booleanValue());
		}

		@Override public void write_to_stream(final FrameStream stream)
			throws IOException {

			// Write position inside a payload-only array, advanced by the count the encoder
			// returns.
			int offset = 0;

			try {
				byte[] byte_array = new byte[this.get_length()];

				offset += FramePacket.boolean__write_to_byte_array(byte_array, offset, this.value.get().booleanValue());

				// Checked only with assertions enabled. It confirms that get_length and the
				// encoder agree on the size.
				assert offset == byte_array.length;

				stream.write( byte_array );
			}
			catch(FrameRuntimeException e) {
				e.printStackTrace();
			}
		}

		public final BooleanField value = new BooleanField(this);

		public static Payload create_typed_from_byte_array(final byte[] byte_array, final int offset)
			throws FrameRuntimeException {

			int byte_array_index = offset;
			// offset is the packet start, and the header supplies the distance to the payload.
			byte_array_index += FramePacketHeader.packet_bytes__get_payload_offset(byte_array, byte_array_index);

			// One-element array that the reader fills in place of a return value. Its return value
			// is the number of bytes consumed.
			final boolean[] value_output = new boolean[1];

			try {
				byte_array_index += FramePacket.boolean__read_from_byte_array(byte_array, byte_array_index, value_output);
			}
			catch (FrameRuntimeException e) {
				throw new FrameRuntimeException("could not read value for creating new Payload\n" + e.toString());
			}

			// Reached only when the read succeeded. init then applies the type tag and the value.
			Payload payload = new Payload();
			payload.init(value_output[0]);

			return payload;
		}
	}
}

/*
 * Carries a login record made of a time and a UUID, with the UUID split into its high and low
 * 64-bit halves across two long fields. init fills the fields, get_length sizes the encoding from
 * their current values, and write_to_stream serializes the time, the high half and the low half in
 * that order. create_typed_from_byte_array skips the packet header, reads the same three fields
 * back in the same order, then builds a fresh payload through init.
 */
package com.dalvelor.tyche.packet;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.FrameTimeField;
import com.dalvelor.frame.reflect.field.LongField;
import com.dalvelor.frame.time.FrameTime;

import java.io.IOException;
import java.util.UUID;

public class TycheLoginPacketPayload extends FramePacketPayload {
	public final FrameTimeField  time = new FrameTimeField (this);
	public final LongField      hi_long = new LongField     (this);
	public final LongField      lo_long = new LongField     (this);

    /**
     * Delegates to create_typed_from_byte_array, which reads the layout that write_to_stream writes.
     */
    public static FramePacketPayload create_from_byte_array(
		final byte byte_array[],
		final int payload_offset
	) throws FrameRuntimeException {
        return create_typed_from_byte_array(byte_array, payload_offset);
    }

    public void init(
        final FrameTime time,
		final UUID uuid
	) {
        // Tags the payload with its login type before the fields are set; a null uuid fails at
        // getMostSignificantBits, while the time check runs only when assertions are enabled.
        super.init(PAYLOAD_TYPE__TYCHE__LOGIN);
        assert(time != null);

        this.time.set(time);
		this.hi_long.set(uuid.getMostSignificantBits());
		this.lo_long.set(uuid.getLeastSignificantBits());
    }

    public FrameTime get_time() {
        return this.time.get();
    }

	public UUID get_uuid() {
		// Reassembles the UUID from the two halves, so get_uuid returns a value equal to the one
		// passed to init.
		return new UUID(
			this.hi_long.get(),
			this.lo_long.get()
		);
	}

	@Override
	public int get_length() {
		// Each helper reports the encoded size of the current value, so this must be called after
		// init; write_to_stream allocates exactly this many bytes.
		int length = 0;
        length += FramePacket.frame_time__get_byte_length(this.time.get());
        length += FramePacket.long__get_byte_length(this.hi_long.get());
        length += FramePacket.long__get_byte_length(this.lo_long.get());
		return length;
	}

	@Override
    public void write_to_stream(FrameStream stream) throws IOException {
		int byte_array_index = 0;

		try {
			final byte byte_array[] = new byte[this.get_length()];

			// Write order must match the read order in create_typed_from_byte_array: time, hi_long,
			// lo_long.
			byte_array_index += FramePacket.frame_time__write_to_byte_array(
				byte_array,
				byte_array_index,
				this.time.get()
			);
			byte_array_index += FramePacket.long__write_to_byte_array(
				byte_array,
				byte_array_index,
				this.hi_long.get()
			);
			byte_array_index += FramePacket.long__write_to_byte_array(
				byte_array,
				byte_array_index,
				this.lo_long.get()
			);

			// Each write helper returns the number of bytes it wrote, so a fully filled buffer
			// leaves the index equal to the length from get_length.
			assert(byte_array_index == byte_array.length);

			stream.write(byte_array);
		} catch (FrameRuntimeException e) {
			e.printStackTrace();
		}
    }

	public static TycheLoginPacketPayload create_typed_from_byte_array(
		final byte byte_array[],
		final int byte_array_offset
	) throws FrameRuntimeException {
		// byte_array_offset marks the start of the packet header, and the header's payload offset
		// is added to it to reach the first field.
		int byte_array_index = byte_array_offset;

		{
			final int offset = FramePacketHeader.packet_bytes__get_payload_offset(
				byte_array,
				byte_array_index
			);

			byte_array_index += offset;
		}

		// Each read helper returns the number of bytes it consumed and passes the value out
		// through a one-element array.
		FrameTime time[] = new FrameTime[1];
        try {
            byte_array_index += FramePacket.frame_time__read_from_byte_array(byte_array, byte_array_index, time);
        } catch (FrameRuntimeException e) {
            throw new FrameRuntimeException(
                "could not read time for creating new LogFramePacketPayload\n"
                + e.toString());
        }

		
		long hi_long[] = new long[1];
        try {
            byte_array_index += FramePacket.long__read_from_byte_array(byte_array, byte_array_index, hi_long);
        } catch (FrameRuntimeException e) {
            throw new FrameRuntimeException(
                "could not read hi_long for creating new TycheLoginPacketPayload\n"
                + e.toString());
        }

		long lo_long[] = new long[1];
        try {
            byte_array_index += FramePacket.long__read_from_byte_array(byte_array, byte_array_index, lo_long);
        } catch (FrameRuntimeException e) {
            throw new FrameRuntimeException(
                "could not read file_name for creating new LogFramePacketPayload\n"
                + e.toString());
        }

		TycheLoginPacketPayload payload = new TycheLoginPacketPayload();
		// Builds through init so the payload type is set the same way as for an outgoing packet.
		payload.init(time[0], new UUID(hi_long[0], lo_long[0]));

		return payload;
	}

}

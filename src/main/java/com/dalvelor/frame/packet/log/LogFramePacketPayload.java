/*
 * Carries one log record (a FrameTime, a class name, a file name, a line number and a message) as
 * a packet payload and converts it to and from bytes. The values live in five field objects that
 * are owned by this payload, and init fills all of them after tagging the payload with the log
 * type. get_length adds up the encoded size of each field, so write_to_stream can allocate one
 * exact array, fill it field by field and hand it to the stream in a single write.
 * create_typed_from_byte_array skips a packet header and then reads the same five fields in the
 * same order.
 */
package com.dalvelor.frame.packet.log;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.FrameTimeField;
import com.dalvelor.frame.reflect.field.IntField;
import com.dalvelor.frame.reflect.field.StringField;
import com.dalvelor.frame.time.FrameTime;

import java.io.IOException;

public class LogFramePacketPayload extends FramePacketPayload {

	/**
	 * Same as create_typed_from_byte_array, but typed as the base payload class.
	 */
	public static FramePacketPayload create_from_byte_array(final byte[] byte_array, final int offset)
		throws FrameRuntimeException {

		// Any FrameRuntimeException from the typed reader propagates unchanged to the caller.
		return LogFramePacketPayload.create_typed_from_byte_array(byte_array, offset);
	}

	/**
	 * Must run before any getter, get_length or write_to_stream, because the fields are set only
	 * here. The base init records the log payload type first. The null checks run only when the
	 * JVM has assertions enabled, so in normal runs a null argument goes to the field setters
	 * unchecked.
	 */
	public void init(final FrameTime time, final String class_name, final String file_name, final int line_number, final String message) {
		super.init(PAYLOAD_TYPE__LOG);

		assert time != null;
		assert class_name != null;
		assert file_name != null;
		assert message != null;

		this.time.set(time);
		this.class_name.set(class_name);
		this.file_name.set(file_name);
		this.line_number.set(line_number);
		this.message.set(message);
	}

	public FrameTime get_time() {
		return this.time.get();
	}
	public String get_class_name() {
		return this.class_name.get();
	}
	public String get_file_name() {
		return this.file_name.get();
	}
	public int get_line_number() {
		return this.line_number.get();
	}
	public String get_message() {
		return this.message.get();
	}

	/**
	 * The payload size in bytes is the sum of each field's encoded length as FramePacket computes
	 * it, so the strings make it vary from one record to the next. It must match what the writes
	 * in write_to_stream consume, and the assertion there checks this.
	 */
	@Override public int get_length() {
		return
			FramePacket.frame_time__get_byte_length(this.time.get()) +
			FramePacket.string__get_byte_length(this.class_name.get()) +
			FramePacket.string__get_byte_length(this.file_name.get()) +
			FramePacket.int__get_byte_length(this.line_number.get()) +
			FramePacket.string__get_byte_length(this.message.get());
	}

	@Override public void write_to_stream(final FrameStream stream)
		throws IOException {

		// Running write position. Each FramePacket write returns the number of bytes it produced,
		// which moves the index to the start of the next field. For example, if the time takes 8
		// bytes and class_name takes 12, file_name is written at index 20.
		int byte_array_index = 0;

		try {
			// Sized from get_length so the whole payload reaches the stream in one write. Only
			// payload bytes are produced here, with no header in front of them.
			byte[] byte_array = new byte[this.get_length()];

			// Keep this order identical to the reads in create_typed_from_byte_array. Each write
			// returns its byte count, so a swap shifts every later field.
			byte_array_index += FramePacket.frame_time__write_to_byte_array(byte_array, byte_array_index, this.time.get());
			byte_array_index += FramePacket.string__write_to_byte_array(byte_array, byte_array_index, this.class_name.get());
			byte_array_index += FramePacket.string__write_to_byte_array(byte_array, byte_array_index, this.file_name.get());
			byte_array_index += FramePacket.int__write_to_byte_array(byte_array, byte_array_index, this.line_number.get());
			byte_array_index += FramePacket.string__write_to_byte_array(byte_array, byte_array_index, this.message.get());

			// Checked only with assertions enabled. A mismatch means get_length and the writes
			// disagree about the size of some field.
			assert byte_array_index == byte_array.length;

			stream.write(byte_array);
		}
		catch(FrameRuntimeException e) {
			throw e;
		}
	}

	/**
	 * Holders for the five record values. Each is built with this payload as its owner, and init
	 * sets them all.
	 */
	public final FrameTimeField time = new FrameTimeField(this);
	public final StringField class_name = new StringField(this);
	public final StringField file_name = new StringField(this);
	public final IntField line_number = new IntField(this);
	public final StringField message = new StringField(this);

	/**
	 * Parses a log payload from the bytes of a whole packet: offset points at the packet's header,
	 * not at the payload. Each read stores its value in a one-element array and returns the number
	 * of bytes it consumed, so the fields must be decoded in exactly the order they were written.
	 * A failed read is rethrown as a new FrameRuntimeException that names the field and appends
	 * the cause's toString.
	 */
	public static LogFramePacketPayload create_typed_from_byte_array(final byte[] byte_array, final int offset)
		throws FrameRuntimeException {

		int byte_array_index = offset;
		// The returned value is used as a distance from the packet start, so it is added to offset
		// rather than assigned.
		byte_array_index += FramePacketHeader.packet_bytes__get_payload_offset(byte_array, byte_array_index);

		final FrameTime[] time_output = new FrameTime[1];
		try {
			byte_array_index += FramePacket.frame_time__read_from_byte_array(byte_array, byte_array_index, time_output);
		}
		catch(FrameRuntimeException e) {
			throw new FrameRuntimeException("could not read time for creating new LogFramePacketPayload\n" + e.toString());
		}

		final String[] class_name_output = new String[1];
		try {
			byte_array_index += FramePacket.string__read_from_byte_array(byte_array, byte_array_index, class_name_output);
		}
		catch(FrameRuntimeException e) {
			throw new FrameRuntimeException("could not read class_name for creating new LogFramePacketPayload\n" + e.toString());
		}

		final String[] file_name_output = new String[1];
		try {
			byte_array_index += FramePacket.string__read_from_byte_array(byte_array, byte_array_index, file_name_output);
		}
		catch(FrameRuntimeException e) {
			throw new FrameRuntimeException("could not read file_name for creating new LogFramePacketPayload\n" + e.toString());
		}

		final int[] line_number_output = new int[1];
		try {
			byte_array_index += FramePacket.int__read_from_byte_array(byte_array, byte_array_index, line_number_output);
		}
		catch(FrameRuntimeException e) {
			throw new FrameRuntimeException("could not read line_number for creating new LogFramePacketPayload\n" + e.toString());
		}

		final String[] message_output = new String[1];
		try {
			byte_array_index += FramePacket.string__read_from_byte_array(byte_array, byte_array_index, message_output);
		}
		catch(FrameRuntimeException e) {
			throw new FrameRuntimeException("could not read message for creating new LogFramePacketPayload\n" + e.toString());
		}

		// The payload is built only after all five reads succeed, so a failed read leaves no
		// partly filled object. init also sets the log payload type.
		LogFramePacketPayload payload = new LogFramePacketPayload();
		payload.init(time_output[0], class_name_output[0], file_name_output[0], line_number_output[0], message_output[0]);

		return payload;
	}
}

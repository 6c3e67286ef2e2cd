/*
 * Wraps one header and one payload as a packet and serializes it to and from a FrameStream, plus a
 * set of static big-endian encoders that payload code can use to read and write fields in byte
 * arrays. Each encoder family has a size method, a reader that stores its result in element 0 of a
 * one-slot array and a writer, and both reader and writer return the number of bytes they used so
 * callers can add it to a running offset. Strings are stored as a 4-byte length followed by the
 * bytes, and Symbol, BigInteger and BigDecimal reuse that string form. Time and identifier types
 * reuse the 8-byte long form. Reading a packet from a stream goes from raw packet bytes to a
 * header and payload, then to a new packet, polling until one arrives.
 */
package com.dalvelor.frame.packet;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.FrameUniqueIdentifier;
import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.packet.log.LogFramePacketPayload;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.field.ObjectField;
import com.dalvelor.frame.time.FrameRelativeTime;
import com.dalvelor.frame.time.FrameTime;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;

public class FramePacket extends ReflectiveObject {
	public FramePacket(
		FramePacketHeader header,
		FramePacketPayload payload
	) throws FrameRuntimeException {
		// This check runs only when the JVM has assertions enabled; otherwise a header whose
		// payload length disagrees with the payload is accepted without complaint.
		assert header.get_payload_length() == payload.get_length();
		
		// The header and payload field initializers run before this constructor body, so both
		// ObjectFields already exist when set is called here.
		this.header.set(header);
		this.payload.set(payload);
	}
	
	public FramePacket(
		FramePacketPayload payload
	) throws FrameRuntimeException {
		// The header is built from the payload's own type and length, so the length assertion in
		// the other constructor holds by construction.
		this(
			new FramePacketHeader(
				payload.get_payload_type(),
				payload.get_length()
			),
			payload
		);
	}
	
	public final ObjectField<FramePacketHeader> header = new ObjectField<FramePacketHeader>(this);
	
	public FramePacketHeader get_header() {
		return header.get();
	}
	
	public final ObjectField<FramePacketPayload> payload = new ObjectField<FramePacketPayload>(this);
	
	public FramePacketPayload get_payload() {
		return payload.get();
	}
	
	public int get_length(
	) throws FrameRuntimeException {
		// The sum is header length, payload length and one more.
		final int get_length = header.get().get_length();
		return get_length + payload.get().get_length() + 1;
	}
	
	public void write_to_stream(
		final FrameStream stream
	) throws IOException {
		// Order matters: header first, then payload, then the end-of-packet marker, which is the
		// layout the stream reader expects.
		header.get().write_to_stream(stream);
		payload.get().write_to_stream(stream);
		
		FramePacketHeader.write_end_of_packet_to_stream(stream);
	}
	
	public byte[] to_bytes() {
		final FrameStream frame_stream = new FrameStream();
		try {
			write_to_stream(frame_stream);
		} catch (IOException e) {
			// The IOException is rethrown as an unchecked RuntimeException, so callers of to_bytes
			// need no throws clause but still see the failure.
			throw new RuntimeException("should not get IOException here.  " + e.toString());
		}
		return frame_stream.to_bytes();
	}
	
	public String to_hex_string(
	) {
		// Produces two uppercase hex digits per byte, with no separators.
		return FramePacket.byte_array__to_hex_string(to_bytes());
	}
	
	public static FramePacket create_log_packet(
		final FrameTime time,
		final String class_name,
		final String file_name,
		final int line_number,
		final String message
	) throws FrameRuntimeException {
		// The payload must be initialized before it is wrapped, because the wrapping constructor
		// reads its type and length to build the header.
		final LogFramePacketPayload payload = new LogFramePacketPayload();
		payload.init(
			time,
			class_name,
			file_name,
			line_number,
			message
		);
		
		return new FramePacket(payload);
	}

	public static char int__to_one_digit_hex(final int value) {
		// Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F'; for example 11 gives 'A' + 1 = 'B'.
		// Anything outside 0..15 throws.
		if ((value >= 0) && (value <= 9)) {
			return (char)(((int)'0') + value - 0);
		} else if ((value >= 10) && (value <= 15)) {
			return (char)(((int)'A') + value - 10);
		} else {
			throw new RuntimeException("value out of range for conversion to one digit hex");
		}
	}
	
	public static int int__from_one_digit_hex(
		final char hex
	) {
		// Accepts only '0'..'9' and uppercase 'A'..'F'; a lowercase digit such as 'b' falls
		// through and throws.
		if ((hex >= '0') && (hex <= '9')) {
			return (((int)hex) - (int)'0') + 0;
		} else if ((hex >= 'A') && (hex <= 'F')) {
			return (((int)hex) - (int)'A') + 10;
		} else {
			throw new RuntimeException("hex is out of range.");
		}
	}
	
	public static String byte_array__to_hex_string(final byte[] byte_array) {
		StringBuilder string_builder = new StringBuilder();
		for (int i = 0;  i < byte_array.length; i++) {
			// The byte widens to a sign-extended int, but the 0xF0 mask drops the extra bits: byte
			// -1 is 0xFFFFFFFF, masked to 0xF0 and shifted to 15, so it prints as "FF".
			final int digit_one_value = (byte_array[i] & 0xF0) >> 4;
			final int digit_two_value = byte_array[i] & 0x0F;
			final char digit_one = int__to_one_digit_hex(digit_one_value);
			final char digit_two = int__to_one_digit_hex(digit_two_value);
			string_builder.append(Character.toString(digit_one) + Character.toString(digit_two));
		}
		return string_builder.toString();
	}
	
	public static byte[] hex_string__to_byte_array(final String hex_string) throws FrameRuntimeException {
		// An odd-length string cannot split into digit pairs, so it is rejected before any
		// allocation.
		if ((hex_string.length() & 0x1) != 0x0) {
			throw new FrameRuntimeException("hex_string must be of even length");
		}
		
		final int byte_array__length = (hex_string.length() >> 1);
		byte byte_array[] = new byte[byte_array__length];
		for (int i = 0;  i < byte_array__length; i++) {
			final int digit_one = int__from_one_digit_hex(hex_string.charAt((i<<1)+0));
			final int digit_two = int__from_one_digit_hex(hex_string.charAt((i<<1)+1));
			// The high digit is shifted by 4 and the low digit added; "A0" gives 10 * 16 + 0 =
			// 160, which the byte cast stores as -96.
			final int byte_value = (digit_one << 4) + digit_two;
			byte_array[i] = (byte)byte_value;
		}
		
		return byte_array;
	}
	
	public static int null__get_byte_length(
	) {
		// A null takes no bytes, so there is no matching reader or writer.
		return 0;
	}
	
	public static int boolean__get_byte_length(
		final boolean value
	) {
		return 1;
	}
	
	public static int boolean__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final boolean[] value
	) throws FrameRuntimeException {
		// Only the upper end is checked; a negative offset gets past this test and then fails on
		// the array access with ArrayIndexOutOfBoundsException.
		if (byte_array.length < (offset + 1)) {
			throw new FrameRuntimeException("out of room in byte_array to read boolean.");
		}
		
		// Any nonzero byte reads as true, while the writer below only ever emits 1 or 0.
		value[0] = (byte_array[offset] != 0);
		
		return 1;
	}
	
	public static int boolean__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final boolean value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 1)) {
			throw new FrameRuntimeException("out of room in byte_array to write boolean.");
		}
		
		byte_array[offset] = (byte)(value ? 1 : 0);
		
		return 1;
	}
	
	public static int byte__get_byte_length(
		final byte value
	) {
		return 1;
	}
	
	public static int byte__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final byte[] value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 1)) {
			throw new FrameRuntimeException("out of room in byte_array to read byte.");
		}
		
		value[0] = byte_array[offset + 0];
		
		return 1;
	}
	
	public static int byte__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final byte value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 1)) {
			throw new FrameRuntimeException("out of room in byte_array to write byte.");
		}
		
		byte_array[offset + 0] = value;
		
		return 1;
	}
	
	public static int short__get_byte_length(
		final short value
	) {
		return 2;
	}
	
	public static int short__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final short[] value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 2)) {
			throw new FrameRuntimeException("out of room in byte_array to read short.");
		}
		
		// Each byte is masked to 0..255 before shifting so sign extension cannot leak into the
		// high byte; bytes 0x80 0x01 give 32769, which the short cast turns into -32767.
		value[0] =
			(short)
			((((short)(byte_array[offset + 0] & 0xFF)) << 8) +
			(short)(byte_array[offset + 1] & 0xFF));

		return 2;
	}
	
	public static int short__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final short value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 2)) {
			throw new FrameRuntimeException("out of room in byte_array to write short.");
		}
		
		// Big-endian: the high byte goes first, and the byte cast keeps only the low 8 bits of
		// each shifted value.
		byte_array[offset + 0] = (byte)(value >> 8);
		byte_array[offset + 1] = (byte)(value);
		
		return 2;
	}
	
	public static int int__get_byte_length(
		final int value
	) {
		return 4;
	}
	
	public static int int__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final int[] value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 4)) {
			throw new FrameRuntimeException("out of room in byte_array to read int.");
		}
		
		// The masked parts do not overlap, so adding them equals OR-ing them; bytes 00 00 01 02
		// give 256 + 2 = 258.
		value[0] = ((byte_array[offset + 0] & 0xFF) << 24) +
			((byte_array[offset + 1] & 0xFF) << 16) +
			((byte_array[offset + 2] & 0xFF) << 8) +
			(byte_array[offset + 3] & 0xFF);
		
		return 4;
	}
	
	public static int int__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final int value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 4)) {
			throw new FrameRuntimeException("out of room in byte_array to write int.");
		}
		
		// Most significant byte first, matching the order used by int__read_from_byte_array.
		byte_array[offset + 0] = (byte)(value >> 24);
		byte_array[offset + 1] = (byte)(value >> 16);
		byte_array[offset + 2] = (byte)(value >> 8);
		byte_array[offset + 3] = (byte)(value);
		
		return 4;
	}
	
	public static int long__get_byte_length(
		final long value
	) {
		return 8;
	}
	
	public static int long__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final long[] value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 8)) {
			throw new FrameRuntimeException("out of room in byte_array to read long.");
		}
		
		// Each byte is widened to long before shifting, because an int shift count is reduced mod
		// 32, so an int shifted by 56 would move only 24 places.
		value[0] = ((long)(byte_array[offset + 0] & 0xFF) << 56) +
			((long)(byte_array[offset + 1] & 0xFF) << 48) +
			((long)(byte_array[offset + 2] & 0xFF) << 40) +
			((long)(byte_array[offset + 3] & 0xFF) << 32) +
			((long)(byte_array[offset + 4] & 0xFF) << 24) +
			((long)(byte_array[offset + 5] & 0xFF) << 16) +
			((long)(byte_array[offset + 6] & 0xFF) << 8) +
			(long)(byte_array[offset + 7] & 0xFF);
		
		return 8;
	}
	
	public static int long__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final long value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 8)) {
			throw new FrameRuntimeException("out of room in byte_array to write long.");
		}

		// Written most significant byte first, in the order long__read_from_byte_array expects.
		byte_array[offset + 0] = (byte)(value >> 56);
		byte_array[offset + 1] = (byte)(value >> 48);
		byte_array[offset + 2] = (byte)(value >> 40);
		byte_array[offset + 3] = (byte)(value >> 32);
		byte_array[offset + 4] = (byte)(value >> 24);
		byte_array[offset + 5] = (byte)(value >> 16);
		byte_array[offset + 6] = (byte)(value >> 8);
		byte_array[offset + 7] = (byte)(value);
		
		return 8;
	}
	
	public static int float__get_byte_length(
		final float value
	) {
		return 4;
	}
	
	public static int float__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final float[] value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 4)) {
			throw new FrameRuntimeException("out of room in byte_array to read float.");
		}
		
		// The four bytes are assembled as in the int reader, then reinterpreted as IEEE 754 bits
		// rather than converted numerically.
		value[0] =
			Float.intBitsToFloat(
				((byte_array[offset + 0] & 0xFF) << 24) +
				((byte_array[offset + 1] & 0xFF) << 16) +
				((byte_array[offset + 2] & 0xFF) << 8) +
				(byte_array[offset + 3] & 0xFF)
			);

		return 4;
	}
	
	public static int float__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final float value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 4)) {
			throw new FrameRuntimeException("out of room in byte_array to write float.");
		}
		
		// The raw variant keeps the exact bit pattern, NaN payloads included, so a round trip
		// through the reader gives back the same bits.
		final int i = Float.floatToRawIntBits(value);
		byte_array[offset + 0] = (byte)(i >> 24);
		byte_array[offset + 1] = (byte)(i >> 16);
		byte_array[offset + 2] = (byte)(i >> 8);
		byte_array[offset + 3] = (byte)(i);
		
		return 4;
	}
	
	public static int double__get_byte_length(
		final double value
	) {
		return 8;
	}
	
	public static int double__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final double[] value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 8)) {
			throw new FrameRuntimeException("out of room in byte_array to read double.");
		}
		
		// Same long assembly as long__read_from_byte_array, with the 64 bits reinterpreted as a
		// double.
		value[0] =
			Double.longBitsToDouble(
				((long)(byte_array[offset + 0] & 0xFF) << 56) +
				((long)(byte_array[offset + 1] & 0xFF) << 48) +
				((long)(byte_array[offset + 2] & 0xFF) << 40) +
				((long)(byte_array[offset + 3] & 0xFF) << 32) +
				((long)(byte_array[offset + 4] & 0xFF) << 24) +
				((long)(byte_array[offset + 5] & 0xFF) << 16) +
				((long)(byte_array[offset + 6] & 0xFF) << 8) +
				(long)(byte_array[offset + 7] & 0xFF)
			);
	
		return 8;
	}
	
	public static int double__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final double value
	) throws FrameRuntimeException {
		if (byte_array.length < (offset + 8)) {
			throw new FrameRuntimeException("out of room in byte_array to write double.");
		}
		
		// Raw bits keep any NaN payload, so reading these 8 bytes back gives the identical bit
		// pattern.
		final long l = Double.doubleToRawLongBits(value);
		byte_array[offset + 0] = (byte)(l >> 56);
		byte_array[offset + 1] = (byte)(l >> 48);
		byte_array[offset + 2] = (byte)(l >> 40);
		byte_array[offset + 3] = (byte)(l >> 32);
		byte_array[offset + 4] = (byte)(l >> 24);
		byte_array[offset + 5] = (byte)(l >> 16);
		byte_array[offset + 6] = (byte)(l >> 8);
		byte_array[offset + 7] = (byte)(l);
	
		return 8;
	}
	
	public static int char__get_byte_length(
		final char value
	) {
		// A char is stored as a full 8-byte long, not as 2 bytes, so the size is always 8.
		return long__get_byte_length((long)value);
	}
	
	public static int char__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final char[] value
	) throws FrameRuntimeException {
		final int initial_offset = offset;

		final long[] ch = new long[1];
		int new_offset = offset + long__read_from_byte_array(byte_array, offset, ch);
		// The cast keeps the low 16 bits of the long; 'A' is written as 00 00 00 00 00 00 00 41
		// and reads back as 0x41.
		value[0] = (char)ch[0];
		
		return new_offset - initial_offset;
	}
	
	public static int char__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final char value
	) throws FrameRuntimeException {
		// The char widens to a non-negative long, so the top six bytes are always zero.
		return long__write_to_byte_array(byte_array, offset, value);
	}
	
	public static int string__get_byte_length(
		final String value
	) {
		// Size is the 4-byte length prefix plus the encoded byte count, not the character count;
		// getBytes uses the platform default charset, so a non-ASCII string can use more bytes
		// than it has chars.
		return int__get_byte_length(0) + value.getBytes().length;
	}
	
	public static int string__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final String[] value
	) throws FrameRuntimeException {
		final int initial_offset = offset;

		final int[] string__byte_length = new int[1];
		// The first 4 bytes hold the string's byte length, and new_offset then points at the first
		// byte of the text.
		int new_offset = offset + int__read_from_byte_array(byte_array, offset, string__byte_length);

		// After the prefix is read, new_offset can be at most the array length; this rejects a
		// position past the end before the body length is checked.
		if ((new_offset < 0) || (new_offset > byte_array.length)) {
			throw new FrameRuntimeException(
				"byte_array offset (offset=" +
				new_offset +
				") incorrect (length = " +
				(byte_array.length - new_offset) +
				") to read string (string = " +
				string__byte_length[0] +
				")"
			);
		}

		// The declared length must fit in the bytes left after the prefix; for example, a prefix
		// of 10 with only 6 bytes remaining throws here.
		if ((string__byte_length[0] + new_offset) > byte_array.length) {
			throw new FrameRuntimeException(
				"byte_array not long enough (length = " +
				(byte_array.length - new_offset) +
				") to read string (string = " +
				string__byte_length[0] +
				")"
			);
		}

		// Decodes with the platform default charset, which matches string__write_to_byte_array
		// only when both sides use the same default.
		value[0] =
			new String(
				byte_array,
				new_offset,
				string__byte_length[0]
			);

		// The total consumed is prefix plus body; "hi" stored as 00 00 00 02 68 69 returns 6.
		return (new_offset + string__byte_length[0]) - initial_offset;
	}
	
	public static int string__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final String value
	) throws FrameRuntimeException {
		final int initial_offset = offset;

		final byte[] string_bytes = value.getBytes();
		// The length prefix is written before the room check below, so when that check throws, the
		// prefix has already been written into byte_array.
		int new_offset = offset + int__write_to_byte_array(byte_array, offset, string_bytes.length);

		// The check compares prefix end plus body length against the array length, so the body
		// must fit entirely or nothing of it is copied.
		if ((string_bytes.length + new_offset) > byte_array.length) {
			throw new FrameRuntimeException(
				"byte_array not long enough (length = " +
				(byte_array.length - new_offset) +
				") to write string (string = " +
				string_bytes.length +
				")"
			);
		}

		// Copies the encoded bytes directly after the 4-byte prefix.
		System.arraycopy(
			string_bytes, 
			0,
			byte_array,
			new_offset,
			string_bytes.length
		);

		return (new_offset + string_bytes.length) - initial_offset;
	}
	
	public static int symbol__get_byte_length(
		final Symbol value
	) {
		// A Symbol is encoded as its string, so its size is the string's prefix plus byte count.
		final String string = value.get_string();
		return string__get_byte_length(string);
	}
	
	public static int symbol__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final Symbol[] value
	) throws FrameRuntimeException {
		final int initial_offset = offset;

		final String[] string = new String[1];
		int new_offset = offset + string__read_from_byte_array(byte_array, offset, string);
		// A new Symbol is built from the decoded string, so readers get a fresh instance rather
		// than one shared with the writer.
		value[0] =
			new Symbol(string[0]);

		return new_offset - initial_offset;
	}
	
	public static int symbol__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final Symbol value
	) throws FrameRuntimeException {
		final int initial_offset = offset;

		final String string = value.get_string();
		int new_offset = offset + string__write_to_byte_array(byte_array, offset, string);

		return new_offset - initial_offset;
	}
	
	public static int big_integer__get_byte_length(
		final BigInteger value
	) {
		// The decimal text is what gets stored, so -42 takes 4 + 3 = 7 bytes.
		final String string = value.toString();
		return string__get_byte_length(string);
	}
	
	public static int big_integer__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final BigInteger[] value
	) throws FrameRuntimeException {
		final int initial_offset = offset;

		final String[] string = new String[1];
		int new_offset = offset + string__read_from_byte_array(byte_array, offset, string);
		// Parses the decimal text back; text that is not a valid integer makes the BigInteger
		// constructor throw NumberFormatException.
		value[0] =
			new BigInteger(string[0]);

		return new_offset - initial_offset;
	}
	
	public static int big_integer__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final BigInteger value
	) throws FrameRuntimeException {
		final int initial_offset = offset;

		// Written as decimal text through the string writer, so the byte count varies with the
		// number of digits.
		final String string = value.toString();
		int new_offset = offset + string__write_to_byte_array(byte_array, offset, string);

		return new_offset - initial_offset;
	}
	
	public static int big_decimal__get_byte_length(
		final BigDecimal value
	) {
		// BigDecimal.toString may use exponent notation, and new BigDecimal(String) parses that
		// form back to an equal value with the same scale.
		final String string = value.toString();
		return string__get_byte_length(string);
	}
	
	public static int big_decimal__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final BigDecimal[] value
	) throws FrameRuntimeException {
		final int initial_offset = offset;

		final String[] string = new String[1];
		int new_offset = offset + string__read_from_byte_array(byte_array, offset, string);
		// Rebuilds the value from text written by big_decimal__write_to_byte_array; malformed text
		// throws NumberFormatException.
		value[0] =
			new BigDecimal(string[0]);

		return new_offset - initial_offset;
	}
	
	public static int big_decimal__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final BigDecimal value
	) throws FrameRuntimeException {
		final int initial_offset = offset;

		final String string = value.toString();
		// Uses the same toString form as big_decimal__get_byte_length, so the size method and the
		// writer agree.
		int new_offset = offset + string__write_to_byte_array(byte_array, offset, string);

		return new_offset - initial_offset;
	}
	
	public static int frame_time__get_byte_length(
		final FrameTime value
	) {
		// A FrameTime occupies the 8 bytes of its nanosecond count.
		return long__get_byte_length(value.nanoseconds_since_1970);
	}

	public static int frame_time__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final FrameTime[] value
	) throws FrameRuntimeException {
		final int initial_offset = offset;

		final long[] nanoseconds_since_1970 = new long[1];
		// The long is read first, then wrapped in a new FrameTime.
		int new_offset = offset + long__read_from_byte_array(byte_array, offset, nanoseconds_since_1970);
		value[0] = new FrameTime(
			nanoseconds_since_1970[0]
		);

		return new_offset - initial_offset;
	}
	
	public static int frame_time__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final FrameTime value
	) throws FrameRuntimeException {
		// Writes the nanoseconds_since_1970 field as one 8-byte big-endian long.
		return long__write_to_byte_array(
			byte_array,
			offset,
			value.nanoseconds_since_1970
		);
	}

	public static int frame_relative_time__get_byte_length(
		final FrameRelativeTime value
	) {
		// A FrameRelativeTime occupies the 8 bytes of its nanosecond count.
		return long__get_byte_length(value.get_as_nanoseconds());
	}

	public static int frame_relative_time__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final FrameRelativeTime[] value
	) throws FrameRuntimeException {
		final int initial_offset = offset;

		final long[] nanoseconds = new long[1];
		int new_offset = offset + long__read_from_byte_array(byte_array, offset, nanoseconds);
		// The decoded count is passed to the FrameRelativeTime constructor as nanoseconds,
		// matching what the writer takes from get_as_nanoseconds.
		value[0] = new FrameRelativeTime(
			nanoseconds[0]
		);

		return new_offset - initial_offset;
	}
	
	public static int frame_relative_time__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final FrameRelativeTime value
	) throws FrameRuntimeException {
		// Writes get_as_nanoseconds as one 8-byte big-endian long.
		return long__write_to_byte_array(
			byte_array,
			offset,
			value.get_as_nanoseconds()
		);
	}

	public static int frame_unique_identifier__get_byte_length(
		final FrameUniqueIdentifier value
	) {
		// An identifier occupies the 8 bytes of its to_long value.
		return long__get_byte_length(value.to_long());
	}

	public static int frame_unique_identifier__read_from_byte_array(
		final byte[] byte_array,
		final int offset,
		final FrameUniqueIdentifier[] value
	) throws FrameRuntimeException {
		final int initial_offset = offset;

		final long[] frame_uid = new long[1];
		int new_offset = offset + long__read_from_byte_array(byte_array, offset, frame_uid);
		// Goes through the create factory rather than a constructor, mirroring to_long on the
		// write side.
		value[0] = FrameUniqueIdentifier.create(frame_uid[0]);

		return new_offset - initial_offset;
	}
	
	public static int frame_unique_identifier__write_to_byte_array(
		final byte[] byte_array,
		final int offset,
		final FrameUniqueIdentifier value
	) throws FrameRuntimeException {
		// Writes the to_long value as one 8-byte big-endian long.
		return long__write_to_byte_array(
			byte_array,
			offset,
			value.to_long()
		);
	}
	
	public static FramePacket create_from_byte_array(
		final byte[] byte_array,
		final int offset
	) throws FrameRuntimeException {
		// The header and payload are each parsed from the array by their own type's factory.
		final FramePacketHeader header =
			FramePacketHeader.create_from_byte_array(
				byte_array,
				offset
			);

		final FramePacketPayload payload =
			FramePacketPayload.create_from_byte_array(
				byte_array,
				offset
			);

		// The result goes through the two-argument constructor, so the header's payload length is
		// compared with the payload's length when assertions are enabled.
		return new FramePacket(
			header,
			payload
		);
	}
	
	public static FramePacket try_read_from_stream(
		final FrameStream stream
	) throws IOException {
		// Stays null when no complete packet is ready or when parsing fails.
		FramePacket frame_packet = null;
		try {
			final byte[] packet_bytes =
				FramePacketHeader.try_read_packet_bytes_from_stream(
					stream
				);
			// A null from the header reader means no packet bytes are ready, so null is returned
			// without parsing anything.
			if (packet_bytes != null) {
				frame_packet =
					create_from_byte_array(
						packet_bytes,
						0
					);
			}
		} catch (FrameRuntimeException e) {
			// A parse failure is printed and swallowed, so callers cannot tell it apart from no
			// data; IOException is not caught and still reaches the caller.
			e.printStackTrace();
		}
		return frame_packet;
	}
	
	/**
	 * Blocks until a packet arrives, polling every 100 ms. Bytes that fail to parse also yield
	 * null here, so polling just continues. An interrupt throws InterruptedIOException.
	 */
	public static FramePacket read_from_stream(
		final FrameStream stream
	) throws FrameRuntimeException, IOException {
		while (true) {
			FramePacket frame_packet = FramePacket.try_read_from_stream(stream);
			if (frame_packet != null) {
				return frame_packet;
			}
			try {
				Thread.sleep(100); //poll again after a short wait
			} catch (InterruptedException e) {
				// Thread.sleep clears the interrupt flag when it throws, so it is set again here
				// to keep the interrupt visible to code further up the stack.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException(e.toString());
			}
		}
	}
}

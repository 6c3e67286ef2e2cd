/*
 * Frames packets on a FrameStream as a start magic byte, a payload type byte, a four-byte
 * big-endian payload length, the payload bytes and an end magic byte, and reads such packets back
 * as whole byte arrays. An instance holds the type and length and writes only the six header
 * bytes; write_end_of_packet_to_stream writes the trailing magic, and both readers expect the
 * payload between the two. The static packet_bytes__ helpers and create_from_byte_array decode a
 * header from an array laid out this way, starting at offset. try_read_packet_bytes_from_stream
 * relies on the stream's nested mark and revert so that an incomplete packet leaves the stream as
 * it found it. read_packet_bytes_from_stream instead blocks, and after bad input it resynchronises
 * on a later start magic.
 */
package com.dalvelor.frame.packet;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.field.ByteField;
import com.dalvelor.frame.reflect.field.IntField;

import java.io.IOException;

public class FramePacketHeader extends ReflectiveObject {
    /**
     * Written as byte 0 of each header; both readers discard input until they meet this value.
     */
    public static final byte FRAME_PACKET_START_MAGIC = (byte) 0xfa;
    /**
     * Expected as the last byte of a packet, right after payload_length payload bytes; a packet
     * whose last byte differs is rejected by one reader and skipped by the other.
     */
    public static final byte FRAME_PACKET_END_MAGIC = (byte) 0xfe;

    public final ByteField payload_type = new ByteField(this);
    public final IntField payload_length = new IntField(this);

    public FramePacketHeader(final byte _payload_type, final int _payload_length) {
        this.payload_type.set(_payload_type);
        this.payload_length.set(_payload_length);
    }

    public int get_payload_length() { return this.payload_length.get(); }

    /**
     * Fixed header size of one magic byte, one type byte and four length bytes, matching the six
     * bytes write_to_stream emits.
     */
    public int get_length() { return 6; }

    public void write_to_stream(final FrameStream stream) throws IOException {
        // Each shift brings the wanted byte to the low end and the byte cast keeps its low 8 bits,
        // so a length of 258 (0x102) goes out as 00 00 01 02.
        byte[] data = {
            FramePacketHeader.FRAME_PACKET_START_MAGIC,
            this.payload_type.get().byteValue(),
            // MSB to LSB (big-endian network order).
            (byte) (this.payload_length.get().intValue() >> 24),
            (byte) (this.payload_length.get().intValue() >> 16),
            (byte) (this.payload_length.get().intValue() >> 8 ),
            (byte) (this.payload_length.get().intValue() >> 0 ),
        };
        stream.write(data);
    }

    /**
     * offset is where the packet's start magic sits, so the type is the next byte; the magic
     * itself is not checked.
     */
    public static byte packet_bytes__get_payload_type(final byte[] byte_array, final int offset) {
        return byte_array[offset + 1];
    }

    /**
     * Gives the payload start as the 6-byte header size, counted from the packet's first byte; the
     * result does not depend on byte_array or offset.
     */
    public static int packet_bytes__get_payload_offset(final byte[] byte_array, final int offset) {
        final int payload_offset = 6;
        return payload_offset;
    }

    /**
     * Each byte is masked with 0xff before shifting so it adds its unsigned value instead of
     * sign-extending; 00 00 01 02 decodes to 258, and a leading byte of 0x80 or more yields a
     * negative int.
     */
    public static int packet_bytes__get_payload_length(final byte[] byte_array, final int offset) {
        // MSB to LSB (big-endian network order).
        final int payload_length =
            ((byte_array[offset + 2 + 0] & 0xff) << 24) +
            ((byte_array[offset + 2 + 1] & 0xff) << 16) +
            ((byte_array[offset + 2 + 2] & 0xff) << 8 ) +
             (byte_array[offset + 2 + 3] & 0xff);
        return payload_length;
    }

    /**
     * Rebuilds a header from the bytes at offset through the two helpers above; neither the start
     * nor the end magic is examined.
     */
    public static FramePacketHeader create_from_byte_array(final byte[] byte_array, final int offset) {
        final byte payload_type = FramePacketHeader.packet_bytes__get_payload_type(byte_array, offset);
        final int payload_length = FramePacketHeader.packet_bytes__get_payload_length(byte_array, offset);
        final FramePacketHeader packet_header = new FramePacketHeader(payload_type, payload_length);
        return packet_header;
    }

    /**
     * Consumes bytes one at a time with non-blocking reads, up to and including the first start
     * magic, inside a mark of its own. On success that mark is closed, so the skipped bytes and
     * the magic pass to any enclosing mark; when input runs out first, the mark is reverted,
     * nothing stays consumed and false is returned.
     */
    private static boolean try_find_magic(final FrameStream stream) throws FrameRuntimeException, IOException {
        stream.mark();
        boolean found_magic = false;
        // Seeded with the complement of the magic so that the loop runs at least once.
        byte[] byte_read = { ~FramePacketHeader.FRAME_PACKET_START_MAGIC };
        while (byte_read[0] != FramePacketHeader.FRAME_PACKET_START_MAGIC) {
            if (stream.read(byte_read, 0, 1) != 1) {
                // Didn't find start magic.
                // Revert marked bytes.
                stream.revert_to_mark();
                break;
            }
        }
        if (byte_read[0] == FramePacketHeader.FRAME_PACKET_START_MAGIC) {
            // Found magic.
            // Unmark bytes.
            stream.unmark();
            found_magic = true;
        }
        return found_magic;
    }

    /**
     * Blocking counterpart of try_find_magic: it discards bytes until a start magic has been
     * consumed, opens no mark, and waits for writers instead of giving up.
     */
    private static void find_magic(final FrameStream stream) throws IOException {
        byte[] byte_read = { ~FramePacketHeader.FRAME_PACKET_START_MAGIC };
        while (byte_read[0] != FramePacketHeader.FRAME_PACKET_START_MAGIC) {
            stream.read_blocking(byte_read, 0, 1);
        }
    }

    public static void write_end_of_packet_to_stream(final FrameStream stream) throws IOException {
        final byte[] end_of_packet_magic = { FramePacketHeader.FRAME_PACKET_END_MAGIC };
        stream.write(end_of_packet_magic);
    }

    /**
     * Returns a complete packet (magic, type, length, payload, end magic), or null when the stream
     * does not yet hold one; in that case every byte read here is put back through the mark opened
     * below. A length outside 0..1048576 or a wrong end magic instead closes the mark, leaving the
     * bytes read so far consumed, and throws, so the next call starts after them.
     */
    public static byte[] try_read_packet_bytes_from_stream(final FrameStream stream)
        throws FrameRuntimeException, IOException {
        byte[] packet_bytes = null;
        stream.mark();
        // On true, try_find_magic has already closed its own mark into the one just opened, so a
        // later revert_to_mark here also restores the skipped bytes and the magic.
        boolean found_magic = FramePacketHeader.try_find_magic(stream);
        if (!found_magic) {
            stream.revert_to_mark();
        }
        else {
            // Read payload_type.
            byte[] payload_type = new byte[1];
            if ((stream.read(payload_type, 0, 1)) != 1) {
                stream.revert_to_mark();
            }
            else { 
                // Payload length (bytes): MSB to LSB (big-endian).
                byte[] payload_length_bytes = new byte[4];
                // A short non-blocking read means the rest of the header has not arrived yet;
                // reverting restores the magic, the type and any length bytes already taken.
                if ((stream.read(payload_length_bytes, 0, 4)) != 4) {
                    stream.revert_to_mark();
                }
                else {
                    // MSB to LSB (big-endian network order).
                    final int payload_length =
                        ((payload_length_bytes[0] & 0xff) << 24) +
                        ((payload_length_bytes[1] & 0xff) << 16) +
                        ((payload_length_bytes[2] & 0xff) << 8 ) +
                         (payload_length_bytes[3] & 0xff);

                    // 1 megabyte of payload maximum.
                    if (payload_length < 0 || payload_length > 1048576) {
                        stream.unmark(); // Don't allow packets to be read again.
                        throw new FrameRuntimeException("invalid payload_length (" + payload_length + ")");
                    }

                    // Create packet bytes.
                    packet_bytes = new byte[6 + payload_length + 1]; // +1 = end of packet magic.
                    // The header is rebuilt from the bytes just read, so the returned array is the
                    // packet exactly as it came off the stream, with payload and end magic filling
                    // index 6 onward.
                    packet_bytes[0] = FramePacketHeader.FRAME_PACKET_START_MAGIC;
                    packet_bytes[1] = payload_type[0];
                    packet_bytes[2] = payload_length_bytes[0];
                    packet_bytes[3] = payload_length_bytes[1];
                    packet_bytes[4] = payload_length_bytes[2];
                    packet_bytes[5] = payload_length_bytes[3];

                    // Reads payload and end magic in one call: for a 3-byte payload the array is
                    // 10 bytes long and 4 bytes are read into indices 6 to 9.
                    if ((stream.read(packet_bytes,
                                    6,
                                    payload_length + 1 /* +1 for end of packet magic. */
                                   )) != payload_length + 1) {
                        stream.revert_to_mark();
                        packet_bytes = null;
                    }
                    else {
                        if (packet_bytes[packet_bytes.length - 1] != FramePacketHeader.FRAME_PACKET_END_MAGIC) {
                            // WARNING: maybe there is another packet later in this stream?
                            stream.unmark();
                            throw new FrameRuntimeException("invalid end of packet magic.");
                        }
                        // Unmark bytes.
                        stream.unmark();
                    }
                }
            }
        }

        // Still null only after a revert; in every other path the mark has been closed and the
        // bytes stay consumed.
        return packet_bytes;
    }

    /**
     * Blocks until a packet with a valid length and end magic arrives and returns it; a bad length
     * or end magic is skipped rather than thrown. No mark is opened here, but if the caller has
     * one open, every read made here is recorded into it.
     */
    public static byte[] read_packet_bytes_from_stream(final FrameStream stream)
        throws IOException {
        
        byte[] packet_bytes = null;
        while (packet_bytes == null) {
            FramePacketHeader.find_magic(stream);
            byte[] payload_type = new byte[1];
            stream.read_blocking(payload_type, 0, 1);
            byte[] payload_length_bytes = new byte[4];
            stream.read_blocking(payload_length_bytes, 0, 4);
            // MSB to LSB (big-endian network order).
            final int payload_length =
                ((payload_length_bytes[0] & 0xff) << 24) +
                ((payload_length_bytes[1] & 0xff) << 16) +
                ((payload_length_bytes[2] & 0xff) << 8 ) +
                (payload_length_bytes[3] & 0xff);
            // 1 megabyte of payload maximum.
            if (payload_length < 0 || payload_length > 1048576) {
                packet_bytes = null;
                // unread pushes to the front, so the length goes back before the type, leaving the
                // type byte first in the stream; the loop then scans on from there for the next
                // start magic.
                stream.unread(payload_length_bytes);
                stream.unread(payload_type);
                continue;
            }
            // Create packet bytes.
            packet_bytes = new byte[6 + payload_length + 1]; // +1 = end of packet magic.
            packet_bytes[0] = FramePacketHeader.FRAME_PACKET_START_MAGIC;
            packet_bytes[1] = payload_type[0];
            packet_bytes[2] = payload_length_bytes[0];
            packet_bytes[3] = payload_length_bytes[1];
            packet_bytes[4] = payload_length_bytes[2];
            packet_bytes[5] = payload_length_bytes[3];
            // Waits until the whole payload and end magic are present; the length check above is
            // the only bound on what it waits for.
            stream.read_blocking(packet_bytes, 6, payload_length + 1);
            if (packet_bytes[packet_bytes.length - 1] != FramePacketHeader.FRAME_PACKET_END_MAGIC) {
                // The rejected packet goes back whole, start magic first. The find_magic call
                // below consumes that leading magic, so the loop's next find_magic scans on from
                // the type byte and may resynchronise on a start magic inside the old payload.
                stream.unread(packet_bytes);
                packet_bytes = null;
                FramePacketHeader.find_magic(stream);
                continue;
            }
        }
        return packet_bytes;
    }
}

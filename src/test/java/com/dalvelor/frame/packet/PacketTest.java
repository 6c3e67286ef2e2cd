/*
 * Tests packet encoding and stream reading. Every primitive packet type, plus log, command and
 * login packets, is written back to back to one stream and read back in order, so each packet's
 * length must be recovered from its own bytes. FrameStream is checked for packets that arrive in
 * pieces, a damaged header, empty reads and mark errors. FrameInputStream and FrameStream are
 * checked for short reads, end of input and thread interrupts.
 */
package com.dalvelor.frame.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.FrameUniqueIdentifier;
import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.architecture.packet.CommandArchitecturePacket;
import com.dalvelor.frame.packet.log.LogFramePacketPayload;
import com.dalvelor.frame.packet.primitive.*;
import com.dalvelor.frame.time.FrameRelativeTime;
import com.dalvelor.frame.time.FrameTime;
import com.dalvelor.tyche.packet.TycheLoginPacketPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class PacketTest {

    @Test
    public void packetsAreWrittenToAStreamAndReadBack() throws Exception {
        FrameTime time = new FrameTime(1234567890L);
        UUID agent = new UUID(1L, 2L);
        TycheLoginPacketPayload login = new TycheLoginPacketPayload();
        login.init(time, agent);
        // Each entry covers one payload kind; indices 16 and 18 are the log and login packets used
        // at the end.
        List<FramePacket> packets = List.of(
                FrameNullPacket.create(), FrameBooleanPacket.create(true), FrameBytePacket.create((byte) 7),
                FrameCharPacket.create('x'), FrameShortPacket.create((short) -3), FrameIntPacket.create(42),
                FrameLongPacket.create(1L << 40), FrameFloatPacket.create(1.5f), FrameDoublePacket.create(-2.25),
                FrameStringPacket.create("corn"), FrameSymbolPacket.create(new Symbol("box1")),
                FrameBigIntegerPacket.create(BigInteger.TEN.pow(30)), FrameBigDecimalPacket.create(new BigDecimal("3.14")),
                FrameTimePacket.create(time), FrameRelativeTimePacket.create(FrameRelativeTime.nanoseconds(5)),
                FrameUniqueIdentifierPacket.create(new FrameUniqueIdentifier()),
                FramePacket.create_log_packet(time, "Farm", "Farm.java", 12, "John picks corn"),
                CommandArchitecturePacket.create(time, agent, agent, "layer", "agency", "resource", "start"),
                new FramePacket(login));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FrameOutputStream out = new FrameOutputStream(bytes);
        for (FramePacket packet : packets) {
            // All packets share one byte stream with no separators, so reading them back relies on
            // each header giving its packet's length.
            packet.write_to_stream(out);
        }
        FrameInputStream in = new FrameInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (FramePacket packet : packets) {
            FramePacket read = FramePacket.read_from_stream(in);
            // The payload class and the re-encoded bytes must both match, so a packet that decodes
            // into the wrong type or loses a field fails here.
            assertEquals(packet.get_payload().getClass(), read.get_payload().getClass());
            assertArrayEquals(packet.to_bytes(), read.to_bytes());
        }
        // Offset 0 reads the packet from the start of its own byte array.
        FramePacket log = FramePacket.create_from_byte_array(packets.get(16).to_bytes(), 0);
        assertEquals("John picks corn", ((LogFramePacketPayload) log.get_payload()).get_message());
        assertEquals(agent, ((TycheLoginPacketPayload) FramePacket.create_from_byte_array(packets.get(18).to_bytes(), 0).get_payload()).get_uuid());
    }

    @Test(timeout = 10000)
    public void aBadPayloadLengthLosesNoFollowingPacket() throws Exception {
        byte[] good = FrameIntPacket.create(42).to_bytes();
        FrameStream stream = new FrameStream();
        // A start byte followed by an unusable payload length; the reader must skip past it and
        // still return the good packet that follows, byte for byte.
        stream.write(new byte[] { FramePacketHeader.FRAME_PACKET_START_MAGIC, 0x0b, -1, -1, -1, -1 });
        stream.write(good);
        assertArrayEquals(good, FramePacketHeader.read_packet_bytes_from_stream(stream));
    }

    @Test
    public void aPacketThatArrivesInPiecesIsReadWhole() throws Exception {
        FrameTime time = new FrameTime(1234567890L);
        byte[] first = FramePacket.create_log_packet(time, "Farm", "Farm.java", 12, "John picks corn").to_bytes();
        byte[] second = FramePacket.create_log_packet(time, "Farm", "Farm.java", 13, "Irene sells corn").to_bytes();
        FrameStream stream = new FrameStream();
        stream.write(first, 0, 10);
        // Only 10 bytes have arrived, so no packet is returned; the next read proves those bytes
        // were kept, not dropped.
        assertNull(FramePacket.try_read_from_stream(stream));
        stream.write(Arrays.copyOfRange(first, 10, first.length));
        // The remaining bytes of the first packet and all of the second now arrive together, and
        // the reads split them back into two packets.
        stream.write(second);
        assertArrayEquals(first, FramePacket.try_read_from_stream(stream).to_bytes());
        assertArrayEquals(second, FramePacket.try_read_from_stream(stream).to_bytes());

        // unmark and revert_to_mark both refuse a stream with no mark, giving the same message.
        assertEquals("stream is not marked.", assertThrows(FrameRuntimeException.class, stream::unmark).getMessage());
        assertEquals("stream is not marked.", assertThrows(FrameRuntimeException.class, stream::revert_to_mark).getMessage());

        // A read of no bytes takes nothing from the queue.
        FrameStream queue = new FrameStream();
        queue.write(first);
        // A zero-length read returns 0, and the full packet is still read afterwards.
        assertEquals(0, queue.read(new byte[4], 0, 0));
        assertArrayEquals(first, FramePacket.try_read_from_stream(queue).to_bytes());
    }

    @Test(timeout = 10000)
    public void readsReturnWhatCameEndAtTheEndAndStopOnAnInterrupt() throws Exception {
        // The sending side stays open, so only the bytes already sent can be read.
        PipedOutputStream sender = new PipedOutputStream();
        FrameInputStream open = new FrameInputStream(new PipedInputStream(sender));
        sender.write(new byte[] { 1, 2, 3 });
        // Only 3 bytes are waiting, so read returns 3 without waiting to fill all 8.
        assertEquals(3, open.read(new byte[8], 0, 8));

        FrameInputStream short_stream = new FrameInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }));
        // read_blocking needs all 4 bytes, but the input ends after 2, so it throws EOFException
        // instead of returning a short count.
        assertThrows(EOFException.class, () -> short_stream.read_blocking(new byte[4], 0, 4));

        // The interrupt flag is set first, so the blocking read on an empty stream throws
        // InterruptedIOException instead of waiting.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedIOException.class, () -> new FrameStream().read_blocking(new byte[1], 0, 1));
        // The flag is still set after the throw; Thread.interrupted also clears it, so the next
        // check starts clean.
        assertTrue(Thread.interrupted());
        Thread.currentThread().interrupt();
        // Reading a whole packet from an empty stream also stops with InterruptedIOException when
        // the flag is set.
        assertThrows(InterruptedIOException.class, () -> FramePacket.read_from_stream(new FrameStream()));
        assertTrue(Thread.interrupted());
    }
}

/*
 * Builds, sizes, serialises and parses a packet carrying a command addressed to a layer, agency
 * and resource, together with a time and sender and receiver UUIDs. create fills a Payload and
 * wraps it in a packet. When sending, get_length sizes a byte array, and write_to_stream fills it
 * field by field and writes it in one call. When receiving, create_typed_from_byte_array skips the
 * header, reads the fields back in the same order while advancing the offset by each read's byte
 * count, and rebuilds a Payload through the same init used for sending.
 */
package com.dalvelor.frame.architecture.packet;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.FrameTimeField;
import com.dalvelor.frame.reflect.field.LongField;
import com.dalvelor.frame.reflect.field.StringField;
import com.dalvelor.frame.time.FrameTime;

import java.io.IOException;
import java.util.UUID;

public class CommandArchitecturePacket extends FramePacket {

    /**
     * Sender and receiver must be non-null because init splits each UUID into two longs. The
     * packet is built from the payload alone, so header construction is left to FramePacket.
     */
    public static CommandArchitecturePacket create(FrameTime time, UUID sender, UUID receiver,
                                                   String layer, String agency, String resource,
                                                   String command) throws FrameRuntimeException {
        CommandArchitecturePacket.Payload payload = new CommandArchitecturePacket.Payload();
        payload.init(time, sender, receiver, layer, agency, resource, command);
	return new CommandArchitecturePacket(payload);
    }
    private CommandArchitecturePacket(FramePacketHeader header, FramePacketPayload payload) throws FrameRuntimeException {
        super(header, payload);
    }
    private CommandArchitecturePacket(FramePacketPayload payload) throws FrameRuntimeException {
        super(payload);
    }

    public static class Payload extends FramePacketPayload {

        /**
         * Delegates to the typed parser and returns its result as the general payload type.
         */
        public static FramePacketPayload create_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException {
            return create_typed_from_byte_array(byte_array, offset);
        }//end static create.

        /**
         * The field order here is the wire order. get_length, write_to_stream and
         * create_typed_from_byte_array must list the fields in the same sequence. Each UUID travels as
         * two longs, most significant first.
         */
        public final FrameTimeField time = new FrameTimeField(this);
        public final LongField sender_hi_long = new LongField(this);
        public final LongField sender_lo_long = new LongField(this);
        public final LongField receiver_hi_long = new LongField(this);
        public final LongField receiver_lo_long = new LongField(this);
        public final StringField layer = new StringField(this);
        public final StringField agency = new StringField(this);
        public final StringField resource = new StringField(this);
        public final StringField command = new StringField(this);

        /**
         * The payload type constant is set through super.init before any field is stored. A null
         * sender or receiver throws NullPointerException at getMostSignificantBits.
         */
        public void init(FrameTime time, UUID sender, UUID receiver, String layer, String agency, String resource, String command) {
            super.init(PAYLOAD_TYPE__ARCHITECTURE__COMMAND);
            this.time.set(time);
            this.sender_hi_long.set(sender.getMostSignificantBits());
            this.sender_lo_long.set(sender.getLeastSignificantBits());
            this.receiver_hi_long.set(receiver.getMostSignificantBits());
            this.receiver_lo_long.set(receiver.getLeastSignificantBits());
            this.layer.set(layer);
            this.agency.set(agency);
            this.resource.set(resource);
            this.command.set(command);
        }
        public FrameTime get_time() { return this.time.get(); }
        /**
         * Rebuilds the UUID from its two stored halves, so the result equals the one passed to
         * init but is a new object.
         */
        public UUID get_sender() { return new UUID(this.sender_hi_long.get(), this.sender_lo_long.get()); }
        public UUID get_receiver() { return new UUID(this.receiver_hi_long.get(), this.receiver_lo_long.get()); }
        public String get_layer() { return this.layer.get(); }
        public String get_agency() { return this.agency.get(); }
        public String get_resource() { return this.resource.get(); }
        public String get_command() { return this.command.get(); }

        /**
         * The sum must match the bytes write_to_stream produces, field for field, because that
         * method allocates exactly this many bytes. Each helper gets the field's current value, so
         * the total is recomputed on every call.
         */
        @Override
        public int get_length()  {
            return FramePacket.frame_time__get_byte_length(this.time.get()) +
                FramePacket.long__get_byte_length(this.sender_hi_long.get()) +
                FramePacket.long__get_byte_length(this.sender_lo_long.get()) +
                FramePacket.long__get_byte_length(this.receiver_hi_long.get()) +
                FramePacket.long__get_byte_length(this.receiver_lo_long.get()) +
                FramePacket.string__get_byte_length(this.layer.get()) +
                FramePacket.string__get_byte_length(this.agency.get()) +
                FramePacket.string__get_byte_length(this.resource.get()) +
                FramePacket.string__get_byte_length(this.command.get());
        }

        @Override
        public void write_to_stream(FrameStream stream) throws IOException {

            // Each write helper returns how many bytes it wrote, which moves offset to the start
            // of the next field.
            int offset = 0;
            try {
                byte[] byte_array = new byte[this.get_length()];
                offset += FramePacket.frame_time__write_to_byte_array(byte_array, offset,
                                                                      this.time.get());
                offset += FramePacket.long__write_to_byte_array(byte_array, offset,
                                                                this.sender_hi_long.get());
                offset += FramePacket.long__write_to_byte_array(byte_array, offset,
                                                                this.sender_lo_long.get());
                offset += FramePacket.long__write_to_byte_array(byte_array, offset,
                                                                this.receiver_hi_long.get());
                offset += FramePacket.long__write_to_byte_array(byte_array, offset,
                                                                this.receiver_lo_long.get());
                offset += FramePacket.string__write_to_byte_array(byte_array, offset, this.layer.get());
                offset += FramePacket.string__write_to_byte_array(byte_array, offset, this.agency.get());
                offset += FramePacket.string__write_to_byte_array(byte_array, offset, this.resource.get());
                offset += FramePacket.string__write_to_byte_array(byte_array, offset, this.command.get());
                // Confirms the fields filled exactly the size get_length reported; the check runs
                // only when assertions are enabled.
                assert(offset == byte_array.length);

                // The payload reaches the stream in a single write, and only after the whole array
                // is filled.
                stream.write(byte_array);
            } catch(FrameRuntimeException e) {
                throw e;
            }
        }

        public static Payload create_typed_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException {
            // The offset first moves past the header, so the reads below start at the first
            // payload byte. The amount to skip is read from the header bytes at the given offset.
            offset += FramePacketHeader.packet_bytes__get_payload_offset(byte_array, offset);

            // Each value is read into a one-element array because the read helpers return the
            // number of bytes consumed rather than the value.
            FrameTime[] time = new FrameTime[1];
            try {
		offset += FramePacket.frame_time__read_from_byte_array(byte_array, offset, time);
            } catch(FrameRuntimeException e) {
                // A failed read is wrapped in a new exception whose message includes the
                // original's text, so parsing stops at the first unreadable field.
                throw new FrameRuntimeException("could not read for creating new Payload\n" +
                                                e.toString());
            }

            // For each UUID the high long is read before the low one, matching the order in which
            // they were written.
            long[] sender_hi_long = new long[1];
            try {
		offset += FramePacket.long__read_from_byte_array(byte_array, offset, sender_hi_long);
            } catch(FrameRuntimeException e) {
                throw new FrameRuntimeException("could not read for creating new TycheLoginPacketPayload\n" +
                                                e.toString());
            }

            long[] sender_lo_long = new long[1];
            try {
		offset += FramePacket.long__read_from_byte_array(byte_array, offset, sender_lo_long);
            } catch(FrameRuntimeException e) {
                throw new FrameRuntimeException("could not read for creating new LogFramePacketPayload\n" +
                                                e.toString());
            }

            long[] receiver_hi_long = new long[1];
            try {
		offset += FramePacket.long__read_from_byte_array(byte_array, offset, receiver_hi_long);
            } catch(FrameRuntimeException e) {
                throw new FrameRuntimeException("could not read for creating new TycheLoginPacketPayload\n" +
                                                e.toString());
            }

            long[] receiver_lo_long = new long[1];
            try {
		offset += FramePacket.long__read_from_byte_array(byte_array, offset, receiver_lo_long);
            } catch(FrameRuntimeException e) {
                throw new FrameRuntimeException("could not read for creating new LogFramePacketPayload\n" +
                                                e.toString());
            }

            // The four strings follow the longs in layer, agency, resource, command order, the
            // same order used by get_length and write_to_stream.
            String[] layer = new String[1];
            try {
		offset += FramePacket.string__read_from_byte_array(byte_array, offset, layer);
            } catch(FrameRuntimeException e) {
                throw new FrameRuntimeException("could not read for creating new Payload\n" +
                                                e.toString());
            }

            String[] agency = new String[1];
            try {
		offset += FramePacket.string__read_from_byte_array(byte_array, offset, agency);
            } catch(FrameRuntimeException e) {
                throw new FrameRuntimeException("could not read for creating new Payload\n" +
                                                e.toString());
            }

            String[] resource = new String[1];
            try {
		offset += FramePacket.string__read_from_byte_array(byte_array, offset, resource);
            } catch(FrameRuntimeException e) {
                throw new FrameRuntimeException("could not read for creating new Payload\n" +
                                                e.toString());
            }

            String[] command = new String[1];
            try {
		offset += FramePacket.string__read_from_byte_array(byte_array, offset, command);
            } catch(FrameRuntimeException e) {
                throw new FrameRuntimeException("could not read for creating new Payload\n" +
                                                e.toString());
            }

            // Rebuilding through init sets the payload type constant and turns the long pairs back
            // into UUIDs, exactly as on the sending side.
            CommandArchitecturePacket.Payload packet = new CommandArchitecturePacket.Payload();
            packet.init(time[0], new UUID(sender_hi_long[0], sender_lo_long[0]),
			new UUID(receiver_hi_long[0], receiver_lo_long[0]), layer[0],
                        agency[0], resource[0], command[0]);
            return packet;
        }
    }//end static class Payload.
}

/*
 * Base class for packet payloads, and the dispatcher that turns a received packet array into the
 * matching payload object. Each payload kind has a one-byte type code defined here, and a header
 * carries that code at index 1 of the packet. create_from_byte_array reads the code back through
 * FramePacketHeader and hands the whole array and offset to the factory of the matching packet
 * class. The instance part holds only the type code, reports a length of zero and writes no bytes.
 */
package com.dalvelor.frame.packet;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.architecture.packet.CommandArchitecturePacket;
import com.dalvelor.frame.knowledgebase.packet.FrameKnowledgeBasePacket;
import com.dalvelor.frame.packet.log.LogFramePacketPayload;
import com.dalvelor.frame.packet.primitive.FrameBigDecimalPacket;
import com.dalvelor.frame.packet.primitive.FrameBigIntegerPacket;
import com.dalvelor.frame.packet.primitive.FrameBooleanPacket;
import com.dalvelor.frame.packet.primitive.FrameBytePacket;
import com.dalvelor.frame.packet.primitive.FrameCharPacket;
import com.dalvelor.frame.packet.primitive.FrameDoublePacket;
import com.dalvelor.frame.packet.primitive.FrameFloatPacket;
import com.dalvelor.frame.packet.primitive.FrameIntPacket;
import com.dalvelor.frame.packet.primitive.FrameLongPacket;
import com.dalvelor.frame.packet.primitive.FrameNullPacket;
import com.dalvelor.frame.packet.primitive.FrameRelativeTimePacket;
import com.dalvelor.frame.packet.primitive.FrameShortPacket;
import com.dalvelor.frame.packet.primitive.FrameStringPacket;
import com.dalvelor.frame.packet.primitive.FrameSymbolPacket;
import com.dalvelor.frame.packet.primitive.FrameTimePacket;
import com.dalvelor.frame.packet.primitive.FrameUniqueIdentifierPacket;
import com.dalvelor.frame.reflect.ReflectiveObject;
import com.dalvelor.frame.reflect.field.ByteField;
import com.dalvelor.frame.reflect.packet.FrameAddSlotValuePacket;
import com.dalvelor.frame.reflect.packet.FrameKnowledgeBaseAddFramePacket;
import com.dalvelor.frame.reflect.packet.FrameKnowledgeBaseRemoveFramePacket;
import com.dalvelor.frame.reflect.packet.FrameRemoveSlotValuePacket;
import com.dalvelor.tyche.packet.TycheLoginPacketPayload;

import java.io.IOException;

public class FramePacketPayload extends ReflectiveObject {
    /**
     * create_from_byte_array compares the codes one at a time, so each must be distinct; codes
     * 0x01 to 0x16 run without gaps, and the two at 0x80 and 0x81 sit apart from them.
     */
    public static final byte PAYLOAD_TYPE__LOG                                = (byte) 0x01;
    public static final byte PAYLOAD_TYPE__FRAME_KNOWLEDGE_BASE_ADD_FRAME     = (byte) 0x02;
    public static final byte PAYLOAD_TYPE__FRAME_KNOWLEDGE_BASE_REMOVE_FRAME  = (byte) 0x03;
    public static final byte PAYLOAD_TYPE__FRAME_ADD_SLOT_VALUE               = (byte) 0x04;
    public static final byte PAYLOAD_TYPE__FRAME_REMOVE_SLOT_VALUE            = (byte) 0x05;
    public static final byte PAYLOAD_TYPE__FRAME_KNOWLEDGE_BASE               = (byte) 0x06;
    public static final byte PAYLOAD_TYPE__NULL                               = (byte) 0x07;
    public static final byte PAYLOAD_TYPE__BOOLEAN                            = (byte) 0x08;
    public static final byte PAYLOAD_TYPE__BYTE                               = (byte) 0x09;
    public static final byte PAYLOAD_TYPE__SHORT                              = (byte) 0x0a;
    public static final byte PAYLOAD_TYPE__INT                                = (byte) 0x0b;
    public static final byte PAYLOAD_TYPE__LONG                               = (byte) 0x0c;
    public static final byte PAYLOAD_TYPE__FLOAT                              = (byte) 0x0d;
    public static final byte PAYLOAD_TYPE__DOUBLE                             = (byte) 0x0e;
    public static final byte PAYLOAD_TYPE__FRAME_TIME                         = (byte) 0x0f;
    public static final byte PAYLOAD_TYPE__FRAME_RELATIVE_TIME                = (byte) 0x10;
    public static final byte PAYLOAD_TYPE__CHAR                               = (byte) 0x11;
    public static final byte PAYLOAD_TYPE__STRING                             = (byte) 0x12;
    public static final byte PAYLOAD_TYPE__SYMBOL                             = (byte) 0x13;
    public static final byte PAYLOAD_TYPE__BIG_INTEGER                        = (byte) 0x14;
    public static final byte PAYLOAD_TYPE__BIG_DECIMAL                        = (byte) 0x15;
    public static final byte PAYLOAD_TYPE__FRAME_UNIQUE_IDENTIFIER            = (byte) 0x16;
    /**
     * As Java bytes these two are negative (0x80 is -128); the dispatcher widens both them and the
     * header byte with the same sign extension, so they still match.
     */
    public static final byte PAYLOAD_TYPE__ARCHITECTURE__COMMAND              = (byte) 0x80;
    public static final byte PAYLOAD_TYPE__TYCHE__LOGIN                       = (byte) 0x81;

    /**
     * Holds the code that identifies this payload's kind; this class sets it only through init.
     */
    public final ByteField payload_type = new ByteField(this);

    /**
     * Stores the type code; create_from_byte_array recognises only the codes declared above, and
     * any other code makes it throw.
     */
    public void init(final byte _payload_type) {
        this.payload_type.set(_payload_type);
    }

    /**
     * Unboxes the stored value so it can be compared directly with the byte constants above.
     */
    public byte get_payload_type() { return this.payload_type.get().byteValue(); }

    /**
     * This base class has zero bytes of content, and the declared FrameRuntimeException is never
     * thrown here.
     */
    public int get_length() throws FrameRuntimeException { return 0; }

    /**
     * Writes nothing, matching the zero length reported above.
     */
    public void write_to_stream(final FrameStream stream) throws IOException {
    }

    /**
     * offset is the packet's first byte, not the payload's, and each factory receives it
     * unchanged, so each one locates its payload relative to the start of the packet. Throws for
     * any code without a branch below.
     */
    public static FramePacketPayload create_from_byte_array(final byte[] byte_array, final int offset)
        throws FrameRuntimeException {
        // The byte is widened to int with sign extension, and so is each constant in the
        // comparisons, so the two sides agree for every code including 0x80 and 0x81. Masking only
        // this value with 0xff would stop those two branches from matching, because 0x81 would
        // become 129 while the constant stays -127.
        final int payload_type = FramePacketHeader.packet_bytes__get_payload_type(byte_array, offset);
        final FramePacketPayload payload;
        // The first matching branch wins, so if a code were ever duplicated, packets with it would
        // always reach the earlier factory.
        if (payload_type == FramePacketPayload.PAYLOAD_TYPE__LOG) {
            payload = LogFramePacketPayload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__FRAME_KNOWLEDGE_BASE_ADD_FRAME) {
            payload = FrameKnowledgeBaseAddFramePacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__FRAME_KNOWLEDGE_BASE_REMOVE_FRAME) {
            payload = FrameKnowledgeBaseRemoveFramePacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__FRAME_ADD_SLOT_VALUE) {
            payload = FrameAddSlotValuePacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__FRAME_REMOVE_SLOT_VALUE) {
            payload = FrameRemoveSlotValuePacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__FRAME_KNOWLEDGE_BASE) {
            payload = FrameKnowledgeBasePacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__NULL) {
            payload = FrameNullPacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__BOOLEAN) {
            payload = FrameBooleanPacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__BYTE) {
            payload = FrameBytePacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__SHORT) {
            payload = FrameShortPacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__INT) {
            payload = FrameIntPacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__LONG) {
            payload = FrameLongPacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__FLOAT) {
            payload = FrameFloatPacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__DOUBLE) {
            payload = FrameDoublePacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__FRAME_TIME) {
            payload = FrameTimePacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__FRAME_RELATIVE_TIME) {
            payload = FrameRelativeTimePacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__CHAR) {
            payload = FrameCharPacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__STRING) {
            payload = FrameStringPacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__SYMBOL) {
            payload = FrameSymbolPacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__BIG_INTEGER) {
            payload = FrameBigIntegerPacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__BIG_DECIMAL) {
            payload = FrameBigDecimalPacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__FRAME_UNIQUE_IDENTIFIER) {
            payload = FrameUniqueIdentifierPacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__ARCHITECTURE__COMMAND) {
            payload = CommandArchitecturePacket.Payload.create_typed_from_byte_array(byte_array, offset);
        }
        else if (payload_type == PAYLOAD_TYPE__TYCHE__LOGIN) {
            payload = TycheLoginPacketPayload.create_typed_from_byte_array(byte_array, offset);
        }
        else {
            // Reached for any code with no branch, for example 0x00 or 0x17; the message does not
            // include the code.
            throw new FrameRuntimeException("unknown payload_type when creating FramePacketPayload from byte array.");
        }
        // Returned exactly as built by the chosen factory; this method adds no checks of its own.
        return payload;
    }
}

/*
 * Holds one long as a packet payload. create builds and initialises a Payload, tagging it LONG
 * before storing the value, then passes it to the FramePacket constructor. To send,
 * write_to_stream allocates get_length bytes and encodes the value with FramePacket's long
 * helpers. To receive, create_typed_from_byte_array steps past the header, decodes the long and
 * runs the same init on a new Payload.
 */
package com.dalvelor.frame.packet.primitive;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.LongField;

import java.io.IOException;

/**
 * Specializes the {@link FramePacket} base class to store and transmit a long primitive value.
 */
public class FrameLongPacket
  extends FramePacket
{
  public static FrameLongPacket create(long value) throws FrameRuntimeException
  {
    Payload payload = new Payload();
    payload.init(value);

    return new FrameLongPacket(payload);
  }

  private FrameLongPacket(FramePacketHeader header, FramePacketPayload payload) throws FrameRuntimeException { super(header, payload); }
  private FrameLongPacket(FramePacketPayload payload) throws FrameRuntimeException { super(payload); }

  public static class Payload
    extends FramePacketPayload
  {
    /**
     * Tied to this payload when constructed; get_length, write_to_stream and get_value all read
     * it.
     */
    public final LongField value = new LongField(this);

    public static FramePacketPayload create_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException {
      return create_typed_from_byte_array(byte_array, offset);
    }

    public void init(long value) {
      super.init(PAYLOAD_TYPE__LONG);

      this.value.set(value);
    }

    public long get_value() {
      return value.get();
    }

    @Override
    public int get_length() {
      return FramePacket.long__get_byte_length(value.get());
    }

    @Override
    public void write_to_stream(FrameStream stream) throws IOException
    {
      int offset = 0;

      try {
        // The buffer size is taken from the value stored at the moment of writing.
        byte[] byte_array = new byte[this.get_length()];

        offset += FramePacket.long__write_to_byte_array(byte_array, offset, value.get());

        assert(offset == byte_array.length);

        stream.write(byte_array);
      }
      catch (FrameRuntimeException e) {
        // Encoding failures are printed, not thrown, so callers see a normal return with no bytes
        // sent.
        e.printStackTrace();
      }
    }

    public static FrameLongPacket.Payload create_typed_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException
    {
      // Turns the packet start offset into the payload start by adding the length the header
      // reports.
      offset = offset + FramePacketHeader.packet_bytes__get_payload_offset(byte_array, offset);

      long value[] = new long[1];

      {
        int bytes_read;

        try {
          bytes_read = FramePacket.long__read_from_byte_array(byte_array, offset, value);
        }
        catch (FrameRuntimeException e) {
          throw new FrameRuntimeException("could not read value for creating new Payload\n" + e.toString());
        }

        offset += bytes_read;
      }

      FrameLongPacket.Payload payload = new Payload();
      payload.init(value[0]);

      return payload;
    }
  }
}

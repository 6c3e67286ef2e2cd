/*
 * Represents a null value as a packet whose payload carries only its NULL type tag and no value
 * field. create initialises the tag and passes the payload to FramePacket; decoding skips the
 * header and rebuilds the same empty payload.
 */
package com.dalvelor.frame.packet.primitive;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;

import java.io.IOException;

/**
 * Specializes the {@link FramePacket} base class to store and transmit a null value.
 */
public class FrameNullPacket
  extends FramePacket
{
  public static FrameNullPacket create() throws FrameRuntimeException
  {
    Payload payload = new Payload();
    payload.init();

    return new FrameNullPacket(payload);
  }

  private FrameNullPacket(FramePacketHeader header, FramePacketPayload payload) throws FrameRuntimeException { super(header, payload); }
  private FrameNullPacket(FramePacketPayload payload) throws FrameRuntimeException { super(payload); }

  public static class Payload
    extends FramePacketPayload
  {
    public static FramePacketPayload create_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException {
      return create_typed_from_byte_array(byte_array, offset);
    }

    @Override
    public void init() {
      super.init(PAYLOAD_TYPE__NULL);
    }

    /**
     * Always null; there is no stored field to read.
     */
    public Object get_value() {
      return null;
    }

    @Override
    public int get_length() {
      return FramePacket.null__get_byte_length();
    }

    @Override
    public void write_to_stream(FrameStream stream) throws IOException
    {
      int offset = 0;

      {
        // offset never moves, so with assertions enabled null__get_byte_length must return 0 and
        // the array written is empty.
        byte[] byte_array = new byte[this.get_length()];

        assert(offset == byte_array.length);

        stream.write(byte_array);
      }
    }

    public static FrameNullPacket.Payload create_typed_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException
    {
      offset = offset + FramePacketHeader.packet_bytes__get_payload_offset(byte_array, offset);

      // No value bytes are read after the header, so the rebuilt payload depends only on init().
      FrameNullPacket.Payload payload = new Payload();
      payload.init();

      return payload;
    }
  }
}

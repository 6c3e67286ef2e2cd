/*
 * Holds one String as a packet payload. create tags a new Payload STRING, stores the value and
 * hands it to FramePacket. write_to_stream allocates get_length bytes for the current string and
 * encodes it through FramePacket's string helpers. create_typed_from_byte_array steps past the
 * header, decodes a String and rebuilds a Payload through the same init.
 */
package com.dalvelor.frame.packet.primitive;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.packet.FramePacketHeader;
import com.dalvelor.frame.packet.FramePacketPayload;
import com.dalvelor.frame.packet.FrameStream;
import com.dalvelor.frame.reflect.field.StringField;

import java.io.IOException;

/**
 * Specializes the {@link FramePacket} base class to store and transmit a String primitive value.
 */
public class FrameStringPacket
  extends FramePacket
{
  public static FrameStringPacket create(String value) throws FrameRuntimeException
  {
    Payload payload = new Payload();
    payload.init(value);

    return new FrameStringPacket(payload);
  }

  private FrameStringPacket(FramePacketHeader header, FramePacketPayload payload) throws FrameRuntimeException { super(header, payload); }
  private FrameStringPacket(FramePacketPayload payload) throws FrameRuntimeException { super(payload); }

  public static class Payload
    extends FramePacketPayload
  {
    /**
     * Bound to this payload at construction; holds the string that get_length and write_to_stream
     * encode.
     */
    public final StringField value = new StringField(this);

    public static FramePacketPayload create_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException {
      return create_typed_from_byte_array(byte_array, offset);
    }

    public void init(String value) {
      super.init(PAYLOAD_TYPE__STRING);

      this.value.set(value);
    }

    public String get_value() {
      return value.get();
    }

    @Override
    public int get_length() {
      // The byte count is derived from the stored string, so it changes with the value and is
      // recomputed on every call.
      return FramePacket.string__get_byte_length(value.get());
    }

    @Override
    public void write_to_stream(FrameStream stream) throws IOException
    {
      int offset = 0;

      try {
        byte[] byte_array = new byte[this.get_length()];

        offset += FramePacket.string__write_to_byte_array(byte_array, offset, value.get());

        assert(offset == byte_array.length);

        stream.write(byte_array);
      }
      catch (FrameRuntimeException e) {
        // An encoding failure is rethrown to the caller, not printed as in FrameIntPacket.
        throw e;
      }
    }

    public static FrameStringPacket.Payload create_typed_from_byte_array(byte[] byte_array, int offset) throws FrameRuntimeException
    {
      offset = offset + FramePacketHeader.packet_bytes__get_payload_offset(byte_array, offset);

      // One-element holder filled by the read helper, which returns the bytes consumed.
      String value[] = new String[1];

      {
        int bytes_read;

        try {
          bytes_read = FramePacket.string__read_from_byte_array(byte_array, offset, value);
        }
        catch (FrameRuntimeException e) {
          // Rewrapped, keeping the original exception's text after a newline.
          throw new FrameRuntimeException("could not read value for creating new Payload\n" + e.toString());
        }

        offset += bytes_read;
      }

      FrameStringPacket.Payload payload = new Payload();
      payload.init(value[0]);

      return payload;
    }
  }
}

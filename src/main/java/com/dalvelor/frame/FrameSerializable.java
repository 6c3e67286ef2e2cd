/*
 * Serialization contract for frames and their elements: each direction accepts either the
 * package's FrameInputStream or FrameOutputStream, or a plain java.io stream.
 */
package com.dalvelor.frame;

import com.dalvelor.frame.packet.FrameInputStream;
import com.dalvelor.frame.packet.FrameOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FrameSerializable {

	public void write_to_stream(
			FrameOutputStream out
			) throws FrameRuntimeException, IOException;

	public void write_to_stream(
			OutputStream out
			) throws FrameRuntimeException, IOException;

	public void read_from_stream(
			FrameInputStream input
			) throws FrameRuntimeException, IOException;

	public void read_from_stream(
			InputStream input
			) throws FrameRuntimeException, IOException;

}

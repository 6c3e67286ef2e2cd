/*
 * Passes written bytes to the wrapped OutputStream through the FrameStream base buffer. Each write
 * appends to that buffer and then calls flush, which drains it into output_stream in chunks of up
 * to 1024 bytes, both steps under byte_arrays_lock. Reading, unreading and size queries throw
 * UnsupportedOperationException, so the class is only a write path.
 */
package com.dalvelor.frame.packet;

import java.io.IOException;
import java.io.OutputStream;

public class FrameOutputStream extends FrameStream {
	
	OutputStream output_stream;
	
	public FrameOutputStream(OutputStream output_stream) {
		this.output_stream = output_stream;
	}
	
	// General OS
	
	// get_length
	public int get_length() {
		throw new UnsupportedOperationException("OutputStreams have undefined length.");
	}
	
	// is_empty
	public boolean is_empty() {
		throw new UnsupportedOperationException("OutputStreams have undefined is_empty state.");
	}
	
	// to_bytes
	public byte[] to_bytes() {
		throw new UnsupportedOperationException("OutputStreams have undefined to_bytes.");
	}
	
	// flush
	public void flush() throws IOException {
		// (includes read semantics)
		byte_arrays_lock.lock();
		try {
			
			// Flush whatever IS available.
			byte[] temp_buffer = new byte[1024];
			int bytes_read_count = -1;
			// Stops only when the base read returns 0, meaning nothing is left buffered; with 2500
			// bytes buffered the reads return 1024, 1024, 452, then 0.
			while (bytes_read_count != 0) {
				bytes_read_count = super.read(temp_buffer, 0, temp_buffer.length);
				if (bytes_read_count > 0) {
					output_stream.write(temp_buffer,0,bytes_read_count);
				}
			}
		} finally {
			byte_arrays_lock.unlock();
		}
	}
	
	// write
    public void write(byte[] byte_array) throws IOException {
		// (includes read semantics)
		byte_arrays_lock.lock();
		try {
			super.write(byte_array);
			// flush takes byte_arrays_lock again while this method holds it, so the lock must let
			// the same thread re-enter it.
			flush();
		} finally {
			byte_arrays_lock.unlock();
		}
	}

	// write
    public void write(byte[] byte_array, int offset, int length) throws IOException {
		// (includes read semantics)
		byte_arrays_lock.lock();
		try {
			super.write(byte_array,offset,length);
			// Same append-then-drain order as the single-array write, so nothing written here
			// stays buffered after return.
			flush();
		} finally {
			byte_arrays_lock.unlock();
		}
	}
	
	// unread
	public void unread(byte[] byte_array){
		throw new UnsupportedOperationException("OutputStreams have undefined unread.");
	}

	// unread
	public void unread(byte[] byte_array, int offset, int length){
		throw new UnsupportedOperationException("OutputStreams have undefined unread.");
	}
	
	// read
	public int read(byte[] output_byte_array, int offset, int max_length) throws IOException {
		throw new UnsupportedOperationException("OutputStreams have undefined read.");
	}

	// read_blocking
	public void read_blocking(byte[] output_byte_array, int offset, int length) throws IOException {
		throw new UnsupportedOperationException("OutputStreams have undefined read_blocking.");
	}
		
}

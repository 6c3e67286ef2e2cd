package com.dalvelor.frame.packet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class FrameInputStream extends FrameStream {
	
	InputStream input_stream;
	
	boolean end_of_stream;
	
	public FrameInputStream(InputStream input_stream) {
		this.input_stream = input_stream;
		end_of_stream = false;
	}
	
	// update_from_input_stream
	public boolean update_from_input_stream() throws IOException {
		boolean did_something = false;
		
		// Read whatever IS available.
		byte[] byte_buffer = new byte[1024];
		// InputStream.read waits until some input arrives or the stream ends, so this call can
		// block; a -1 result buffers nothing and marks the end of the stream.
		int bytes_read_count = input_stream.read(byte_buffer, 0, byte_buffer.length);
		
		if (bytes_read_count == -1) {
			end_of_stream = true;
		}
		if (bytes_read_count > 0) {
			did_something = true;
			// The local write overloads are disabled, so buffer through the base stream.
			super.write(byte_buffer,0,bytes_read_count);
		}
			
		return did_something;
	}
	
	// General IS
	
	// get_end_of_stream
	public boolean get_end_of_stream() {
		return end_of_stream;
	}
	
	// get_length
	public int get_length() {
		throw new UnsupportedOperationException("InputStreams have undefined length.");
	}
	
	// is_empty
	public boolean is_empty() {
		throw new UnsupportedOperationException("InputStreams have undefined is_empty state.");
	}
	
	// to_bytes
	public byte[] to_bytes() {
		throw new UnsupportedOperationException("InputStreams have undefined to_bytes.");
	}

	// write
	public void write(byte[] byte_array) {
		// Public writes are rejected so only the wrapped stream fills the buffer; internal fills
		// go through super.write.
		throw new UnsupportedOperationException("InputStreams have undefined write.");
	}

	// write
	public void write(byte[] byte_array, int offset, int length) {
		throw new UnsupportedOperationException("InputStreams have undefined write.");
	}
	
	// unread
	public void unread(byte[] byte_array) {
		super.unread(byte_array);
	}
	
	// unread
	public void unread(byte[] byte_array, int offset, int length) {
		super.unread(byte_array,offset,length);
	}

	// read
	public int read(byte[] output_byte_array, int offset, int max_length) throws IOException {
		byte[] temp_byte_array = new byte[1024];
		
		// Read whatever IS available.
		int bytes_read_count = -1;
		// Drains what the source has waiting, so an open stream does not block while bytes are
		// buffered here; with none buffered it waits for one byte or the end of the stream. End of
		// stream is turned into 0 so it also ends the loop.
		while (bytes_read_count != 0) {
			int wanted_count = Math.max(input_stream.available(), super.is_empty() ? 1 : 0);
			bytes_read_count = input_stream.read(temp_byte_array, 0, Math.min(wanted_count, temp_byte_array.length));
			if (bytes_read_count == -1) {
				end_of_stream = true;
				bytes_read_count = 0;
			}
			if (bytes_read_count != 0) {
				super.write(temp_byte_array,0,bytes_read_count);
			}
		}
		
		return super.read(output_byte_array, offset, max_length);
	}

	// read_blocking
	public void read_blocking(byte[] output_byte_array, int offset, int length) throws IOException {
		// Polls every 100 ms whenever read returns 0, until length bytes have been copied; the end
		// of the stream before then throws.
		while (length > 0) {
			int bytes_read_count = read(output_byte_array, offset, length);
			if (bytes_read_count != 0) {
				offset += bytes_read_count;
				length -= bytes_read_count;
			} else if (end_of_stream) {
				throw new EOFException("stream ended with " + length + " bytes still wanted.");
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException(e.toString());
				}
			}
		}
	}
}

/*
 * An in-memory byte queue shared between writer and reader threads, kept as a list of byte-array
 * chunks behind one reentrant lock. write appends a copy and wakes blocked readers; read takes up
 * to a requested count without waiting, splitting a chunk when only part of it is needed;
 * read_blocking waits on the condition until enough bytes arrive; unread pushes bytes back to the
 * front. Marks nest: each open mark records the chunks its reads consumed, revert_to_mark pushes
 * them back in their original order, and unmark closes the mark and passes its records to the
 * enclosing one. Every queue and mark operation takes the lock, and several do so again while
 * already holding it.
 */
package com.dalvelor.frame.packet;

import com.dalvelor.frame.FrameRuntimeException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FrameStream {
    /**
     * Must be reentrant, because methods that hold it call others that lock it again, such as
     * __to_bytes calling get_length and __read_blocking calling is_empty.
     */
    Lock byte_arrays_lock = new ReentrantLock();
    /**
     * Signalled only by writes; readers blocked in __read_blocking wait here, and unread does not
     * signal it.
     */
    Condition byte_arrays_written = byte_arrays_lock.newCondition();
    /**
     * Queued chunks, front first; a read that ends exactly at a chunk boundary leaves a
     * zero-length chunk at the front.
     */
    LinkedList<byte[]> byte_arrays = new LinkedList<byte[]>();
    /**
     * Stack of open marks with the innermost at the head; each entry lists the chunks consumed
     * since that mark, newest first.
     */
    LinkedList<LinkedList<byte[]>> marked_byte_arrayss = new LinkedList<LinkedList<byte[]>>();

    /**
     * Sums the chunk lengths, so zero-length chunks count for nothing, and is_empty can be true
     * while the list still holds such chunks.
     */
    private int __get_length() {
        int length = 0;
        byte_arrays_lock.lock();
        try {
            for (byte[] byte_array : this.byte_arrays) {
                length += byte_array.length;
            }
        } finally {
            byte_arrays_lock.unlock();
        }
        return length;
    }

    public int get_length() {
        return this.__get_length();
    }

    private boolean __is_empty() {
        return (this.__get_length() == 0);
    }

    public boolean is_empty() {
        return this.__is_empty();
    }

    /**
     * Copies all queued bytes into one array without consuming them or touching marks; the lock is
     * held across get_length and the copy so the size cannot change in between.
     */
    private byte[] __to_bytes() {
        byte_arrays_lock.lock();
        byte[] new_byte_array;
        try {
            new_byte_array = new byte[this.get_length()];
            int new_byte_array_index = 0;
            for (byte[] byte_array : this.byte_arrays) {
                System.arraycopy(byte_array, 0, new_byte_array, new_byte_array_index, byte_array.length);
                new_byte_array_index += byte_array.length;
            }
        } finally {
            byte_arrays_lock.unlock();
        }
        return new_byte_array;
    }

    public byte[] to_bytes() {
        return this.__to_bytes();
    }

    private void __write(final byte[] byte_array)
        throws IOException {
        byte_arrays_lock.lock();
        try {
            // The clone lets the caller reuse its buffer; signalAll wakes every reader waiting in
            // __read_blocking.
            this.byte_arrays.addLast((byte[]) byte_array.clone());
            this.byte_arrays_written.signalAll();
        } finally {
            byte_arrays_lock.unlock();
        }
    }

    public void write(final byte[] byte_array)
        throws IOException {
        this.__write(byte_array);
    }

    private void __write(final byte[] byte_array, final int offset, final int length)
        throws IOException {
        if (offset < 0) {
            throw new IllegalArgumentException("offset < 0: offset = " + offset);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length < 0: length = " + length);
        }
        // Copies the slice and hands it to the one-argument write, which clones it once more; a
        // slice running past the end of the array fails in System.arraycopy.
        final byte[] new_byte_array = new byte[length];
        System.arraycopy(byte_array, offset, new_byte_array, 0, length);
        this.__write(new_byte_array);
    }

    public void write(final byte[] byte_array, final int offset, final int length)
        throws IOException {
        this.__write(byte_array, offset, length);
    }

    private void __unread(final byte[] byte_array) {
        byte_arrays_lock.lock();
        try {
            // Stored by reference without a copy, so the caller must not change the array
            // afterwards; its bytes are the next ones read.
            this.byte_arrays.addFirst(byte_array);
        } finally {
            byte_arrays_lock.unlock();
        }
    }

    public void unread(final byte[] byte_array) {
        this.__unread(byte_array);
    }

    private void __unread(final byte[] byte_array, final int offset, final int length) {
        byte_arrays_lock.lock();
        try {
            // A whole array goes back as it is; only a real slice is copied.
            if (offset == 0 && length == byte_array.length) {
                this.__unread(byte_array);
            }
            else { 
                byte[] new_byte_array = new byte[length];
                System.arraycopy(byte_array, offset, new_byte_array, 0, length);
                this.__unread(new_byte_array);
            }
        } finally {
            byte_arrays_lock.unlock();
        }
    }

    public void unread(final byte[] byte_array, final int offset, final int length) {
        this.__unread(byte_array, offset, length);
    }

    /**
     * Copies up to max_length bytes to output_byte_array starting at offset and returns how many
     * it copied, which is 0 when the queue is empty; it never waits.
     */
    private int __read(final byte[] output_byte_array, final int offset, final int max_length)
        throws IOException {
        int bytes_read = 0;
        byte_arrays_lock.lock();
        try {
            // Nothing is polled for a zero max_length, so no chunk is dropped.
            if (!this.byte_arrays.isEmpty() && max_length > 0) {
                while (true) {
                    // poll returns null once every chunk is taken, which ends the read with fewer
                    // bytes than asked for.
                    byte[] byte_array = this.byte_arrays.poll();
                    if (byte_array == null || bytes_read >= max_length) {
                        return bytes_read;
                    }
                    else if ((byte_array.length + bytes_read) < max_length) {
                        System.arraycopy(byte_array, 0, output_byte_array, offset + bytes_read, byte_array.length);
                        // Only the innermost mark records consumed chunks, and addFirst keeps its
                        // list newest first.
                        if (!this.marked_byte_arrayss.isEmpty()) {
                            LinkedList<byte[]> marked_byte_arrays = this.marked_byte_arrayss.getFirst();
                            marked_byte_arrays.addFirst(byte_array);
                        }
                        bytes_read += byte_array.length;
                    }
                    else {
                        // (byte_array.length + bytes_read) >= max_length

                        int byte_array_copy_length = max_length - bytes_read;

                        // Read some of it.
                        System.arraycopy(byte_array, 0, output_byte_array, offset + bytes_read, byte_array_copy_length);
                        bytes_read = max_length;

                        // Unread the rest.
                        byte[] new_byte_array = new byte[byte_array.length - byte_array_copy_length];
                        // For a 5-byte chunk with 2 bytes still wanted, 2 bytes are copied and the
                        // other 3 go back to the front as a new chunk, while the mark records the
                        // 2-byte head so that a revert restores exactly what was taken. An exact
                        // fit leaves a zero-length remainder.
                        System.arraycopy(byte_array, byte_array_copy_length, new_byte_array, 0, byte_array.length - byte_array_copy_length);

                        if (!this.marked_byte_arrayss.isEmpty()) {
                            LinkedList<byte[]> marked_byte_arrays = this.marked_byte_arrayss.getFirst();
                            byte[] new_marked_byte_array = new byte[byte_array_copy_length];
                            System.arraycopy(byte_array, 0, new_marked_byte_array, 0, byte_array_copy_length);
                            marked_byte_arrays.addFirst(new_marked_byte_array);
                        }

                        this.byte_arrays.addFirst(new_byte_array);
                        break;
                    }
                }
            }
        } finally {
            byte_arrays_lock.unlock();
        }
        return bytes_read;
    }

    public int read(final byte[] output_byte_array, final int offset, final int max_length) throws IOException {
        return this.__read(output_byte_array, offset, max_length);
    }

    /**
     * Loops until exactly length bytes have arrived, waiting for writers while the queue is empty.
     * An interrupt while waiting throws InterruptedIOException and keeps the thread interrupted.
     */
    private void __read_blocking(final byte[] output_byte_array, final int offset, final int length) throws IOException {
        int output_byte_array_offset = offset;
        int total_bytes_read = 0;
        // If the wait below is interrupted, bytes already copied stay consumed; if a mark is open
        // they are recorded in it like those of any other read.
        while (total_bytes_read < length) {
            int bytes_read = this.read(output_byte_array, output_byte_array_offset, length - total_bytes_read);
            if (bytes_read == 0) {
                byte_arrays_lock.lock();
                try {
                    // Rechecked in a loop to cover spurious wakeups; is_empty locks the reentrant
                    // lock again, and await releases it while waiting.
                    while (this.is_empty()) {
                        byte_arrays_written.await();
                    }
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException(e.toString());
                } finally {
                    byte_arrays_lock.unlock();
                }
            }
            else {
                total_bytes_read += bytes_read;
                output_byte_array_offset += bytes_read;
            }
        }
    }

    public void read_blocking(final byte[] output_byte_array, final int offset, final int length) throws IOException {
        this.__read_blocking(output_byte_array, offset, length);
    }

    private void __mark() {
        byte_arrays_lock.lock();
        try {
            // The new list starts empty, and reads after this point are logged into it.
            this.marked_byte_arrayss.addFirst(new LinkedList<byte[]>());
        } finally {
            byte_arrays_lock.unlock();
        }
    }

    public void mark() {
        this.__mark();
    }

    /**
     * Closes the innermost mark, and its bytes stay consumed; an enclosing mark takes its records,
     * so a revert to that mark still puts them back. Throws when no mark is open.
     */
    private void __unmark() throws FrameRuntimeException {
        byte_arrays_lock.lock();
        try {
            if (this.marked_byte_arrayss.isEmpty()) {
                throw new FrameRuntimeException("stream is not marked.");
            }
            else {
                LinkedList<byte[]> marked_byte_arrays = this.marked_byte_arrayss.removeFirst();
                if (!this.marked_byte_arrayss.isEmpty()) {
                    // The inner records are newer than the outer ones, so putting them in front
                    // keeps the outer list newest first.
                    this.marked_byte_arrayss.getFirst().addAll(0, marked_byte_arrays);
                }
            }
        } finally {
            byte_arrays_lock.unlock();
        }
    }

    public void unmark() throws FrameRuntimeException {
        this.__unmark();
    }

    private void __revert_to_mark() throws FrameRuntimeException {
        byte_arrays_lock.lock();
        try {
            if (this.marked_byte_arrayss.isEmpty()) {
                throw new FrameRuntimeException("stream is not marked.");
            }
            else {
                // Only the innermost mark is reverted; enclosing marks keep their records and
                // record these bytes again when they are re-read.
                LinkedList<byte[]> marked_byte_arrays = this.marked_byte_arrayss.removeFirst();
                // Records are newest first and each goes to the front of the queue, so the oldest
                // ends up first: reading A then B records [B, A], and the unreads leave A, B ahead
                // of the rest.
                for (byte[] marked_byte_array : marked_byte_arrays) {
                    this.__unread(marked_byte_array);
                }
            }
        } finally {
            byte_arrays_lock.unlock();
        }
    }

    public void revert_to_mark() throws FrameRuntimeException {
        this.__revert_to_mark();
    }
}

/*
 * Builds 64-bit frame ids. The upper part is a random machine id chosen once per class load, and
 * the lower 24 bits hold a counter guarded by a lock. Ids can also be wrapped from a long or
 * parsed from a "FUI"-prefixed token, and equality and hashing use only the long value.
 */
package com.dalvelor.frame;

import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FrameUniqueIdentifier implements FrameTokenizable {

// --------------------------------------------------------------------------
// Static section.
// --------------------------------------------------------------------------
   // Number of bits reserved for the machine id.
   static int global_machine_id_bit_count = 24;

   // Number of bits reserved for the per-machine frame counter.
   static int local_frame_id_bit_count = 24;

// --------------------------------------------------------------------------
// Global Identifiers section.
// --------------------------------------------------------------------------
   static long global_machine_id =
      UUID.randomUUID().getLeastSignificantBits()
         & (0xffffffffL >> (32 - global_machine_id_bit_count));

   static Lock next_local_frame_id_lock =
      new ReentrantLock();

   static long next_local_frame_id =
      0;

// --------------------------------------------------------------------------
// Instance section.
// --------------------------------------------------------------------------
   private long frame_uid;

   public FrameUniqueIdentifier()
   {
      next_local_frame_id_lock.lock();

      // For example, machine id 5 and counter 3 give (5 << 24) + 3 = 83886083, whose token is
      // "FUI83886083".
      frame_uid =
         (global_machine_id << local_frame_id_bit_count) + next_local_frame_id;

      next_local_frame_id++;

      // The lock makes reading and incrementing the shared counter happen as one step, so two
      // threads cannot get the same counter value.
      next_local_frame_id_lock.unlock();
   }

   public FrameUniqueIdentifier(
         long frame_uid
         )
   {
      this.frame_uid =
         frame_uid;
   }

   public FrameUniqueIdentifier(
         String frame_unique_identifier_string
         )
   {
      char[] frame_unique_identifier_character_array =
         frame_unique_identifier_string.toCharArray();

      if (
         frame_unique_identifier_character_array[0] == 'F'
         && frame_unique_identifier_character_array[1] == 'U'
         && frame_unique_identifier_character_array[2] == 'I'
         )
         ; //OK
      else
      {
         throw new FrameRuntimeException("invalid frame_unique_identifier_string specified.");
      }

      // Parses what follows the prefix as a decimal long, so "FUI42" gives 42. Text after the
      // prefix that is not a number throws NumberFormatException. A string shorter than three
      // characters fails on the array index before the prefix check runs.
      this.frame_uid =
         Long.valueOf(frame_unique_identifier_string.substring(3));
   }

   public long to_long()
   {
      return frame_uid;
   }

   public static FrameUniqueIdentifier create(
         long frame_uid
         )
   {
      FrameUniqueIdentifier frame_unique_identifier =
         new FrameUniqueIdentifier(frame_uid);

      return frame_unique_identifier;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // XOR-folds the high 32 bits into the low 32 bits so that both halves affect the hash.
      result = prime * result + (int) (frame_uid ^ (frame_uid >>> 32));
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      FrameUniqueIdentifier other = (FrameUniqueIdentifier) obj;
      if (frame_uid != other.frame_uid)
         return false;
      return true;
   }

   public String as_string_token() {
      // The token is the same text as toString, and the String constructor reads it back.
      return "FUI"+frame_uid;
   }

   public String toString() {
      return "FUI"+frame_uid;
   }
}

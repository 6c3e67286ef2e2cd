/*
 * Represents an instant as nanoseconds since 1970, read from a clock calibrated once when the
 * class loads. configure_clock records the gap between the millisecond wall clock and
 * System.nanoTime, and nanoseconds_since_1970 adds that gap to later nanoTime readings, so
 * instants advance at nanoTime's resolution. Instances combine with FrameRelativeTime spans
 * through add and subtract. Formatting goes through one shared UTC date format guarded by a lock,
 * with the sub-millisecond digits appended by hand.
 */
package com.dalvelor.frame.time;

import com.dalvelor.frame.FrameTokenizable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FrameTime implements FrameTokenizable {
	
	/**
	 * Guards configure_clock so the offset is computed only on its first call.
	 */
	static Boolean clock_configured = false;
	static long nanoseconds_between_1970_and_epoch = 0;
	
	static {
		// Calibrates as the class loads, so every later reading uses the same offset.
		configure_clock();
	}
	
	static Lock date_format_lock;
	
	static {
		date_format_lock = new ReentrantLock();
	}
	
	/**
	 * One shared instance; format_nanoseconds_since_1970 holds date_format_lock around each use,
	 * because SimpleDateFormat keeps mutable state while formatting.
	 */
	static DateFormat date_format;
	
	static {
		// Formats only down to milliseconds in UTC; the caller appends the remaining six
		// nanosecond digits.
		date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		date_format.setCalendar(
			Calendar.getInstance(
				new SimpleTimeZone(0, "UTC")));
	}
	
	static void configure_clock() {
		if (!clock_configured) {
			clock_configured = true;
			long milliseconds_since_1970 = System.currentTimeMillis();
			long nanoseconds_since_epoch = System.nanoTime();
			long approximate_nanoseconds_since_1970 = milliseconds_since_1970 * 1000000;
			// The offset pairs the wall clock's millisecond value with nanoTime's arbitrary
			// origin, so adding it to a later nanoTime gives wall time plus the elapsed
			// nanoseconds.
			nanoseconds_between_1970_and_epoch = approximate_nanoseconds_since_1970 - nanoseconds_since_epoch;
		}
	}
	
	static public long nanoseconds_since_1970() {
		long nanoseconds_since_epoch = System.nanoTime();
		return nanoseconds_between_1970_and_epoch + nanoseconds_since_epoch;
	}
	
	static public String format_nanoseconds_since_1970(long nanoseconds_since_1970)
	{
		// Splits the instant: 1,000,123,456 ns becomes 1,000 ms for the Date and 123,456 leftover
		// ns.
		long milliseconds_since_1970 = nanoseconds_since_1970 / 1000000L;
		Date date = new Date(milliseconds_since_1970);
		long nanoseconds = nanoseconds_since_1970 - (milliseconds_since_1970 * 1000000L);
		// Each digit is taken separately so that leading zeros survive: 4,567 leftover ns gives
		// 004567, and the instant above ends in 00:00:01.000123456.
		String nanoseconds_formatted =
			Long.toString(nanoseconds / 100000) +
			Long.toString(nanoseconds / 10000 % 10) +
			Long.toString(nanoseconds / 1000 % 10) +
			Long.toString(nanoseconds / 100 % 10) +
			Long.toString(nanoseconds / 10 % 10) +
			Long.toString(nanoseconds % 10);
		
		String formatted_date;
		
		// The unlock sits in finally, so a failing format call cannot leave the lock held.
		date_format_lock.lock();
		try
		{
			formatted_date = date_format.format(date);
		}
		finally
		{
			date_format_lock.unlock();
		}
		
		if (date_format == null)
		{
			throw new RuntimeException("date_format failed to format.");
		}
		
		return formatted_date + nanoseconds_formatted;
	}
	
	static public String format_frame_time(FrameTime frame_time)
	{
		return format_nanoseconds_since_1970(frame_time.nanoseconds_since_1970);
	}
	
	public long nanoseconds_since_1970;
	
	/**
	 * Stores the count as given; the no-argument constructor below reads the calibrated clock
	 * instead.
	 */
	public FrameTime(long nanoseconds_since_1970) {this.nanoseconds_since_1970 = nanoseconds_since_1970;}
	
	public FrameTime() {this(nanoseconds_since_1970());}
	
	public FrameTime add(FrameRelativeTime relative_time)
		{return new FrameTime(nanoseconds_since_1970 + relative_time.get_as_nanoseconds());}
	
	public FrameTime subtract(FrameRelativeTime relative_time)
		{return new FrameTime(nanoseconds_since_1970 - relative_time.get_as_nanoseconds());}
	public FrameRelativeTime subtract(FrameTime time)
		{return new FrameRelativeTime(nanoseconds_since_1970 - time.nanoseconds_since_1970);}
	
	public FrameTime nanoseconds_before(long nanoseconds) {return new FrameTime(nanoseconds_since_1970 - nanoseconds);}
	public FrameTime nanoseconds_after(long nanoseconds) {return new FrameTime(nanoseconds_since_1970 + nanoseconds);}
	/**
	 * Scaled seconds are cast, truncating toward zero, so 0.0000000015 s moves the time by 1 ns.
	 */
	public FrameTime seconds_before(double seconds)
	{
		long nanoseconds = (long)(seconds * 1000000000);
		return nanoseconds_before(nanoseconds);
	}
	public FrameTime seconds_after(double seconds)
	{
		long nanoseconds = (long)(seconds * 1000000000);
		return nanoseconds_after(nanoseconds);
	}
	
	public boolean is_less_than(FrameTime time)
		{return (nanoseconds_since_1970 < time.nanoseconds_since_1970);}
	public boolean is_less_than_or_equal_to(FrameTime time)
		{return (nanoseconds_since_1970 <= time.nanoseconds_since_1970);}
	public boolean is_greater_than(FrameTime time)
		{return (nanoseconds_since_1970 > time.nanoseconds_since_1970);}
	public boolean is_greater_than_or_equal_to(FrameTime time)
		{return (nanoseconds_since_1970 >= time.nanoseconds_since_1970);}
	
	/**
	 * Drops the sub-millisecond part, because Date holds only milliseconds.
	 */
	public Date get_as_date()
	{
		long milliseconds_since_1970 = nanoseconds_since_1970 / 1000000L;
		Date date = new Date(milliseconds_since_1970);
		return date;
	}
	
	public String toString()
		{return format_nanoseconds_since_1970(nanoseconds_since_1970);}
	
	/**
	 * Equality and hashCode both depend only on the nanosecond count, so equal instants hash
	 * alike.
	 */
	public boolean equals(Object object)
	{
		boolean result = false;
		if (object != null)
		{
			if (object instanceof FrameTime)
			{
				FrameTime frame_time = (FrameTime)object;
				if (nanoseconds_since_1970 == frame_time.nanoseconds_since_1970)
					{result = true;}
			}
		}
		return result;
	}
	
	public int hashCode()
		{return Long.hashCode(nanoseconds_since_1970);}
	
	/**
	 * Keeps the full count, for example Time:1000123456, whereas toString shows a UTC date.
	 */
	public String as_string_token()
		{return "Time:" + nanoseconds_since_1970;}
	
	public boolean greater_than(FrameTime frame_time)
	{
		return (nanoseconds_since_1970 > frame_time.nanoseconds_since_1970);
	}
	
	public boolean less_than(FrameTime frame_time)
	{
		return (nanoseconds_since_1970 < frame_time.nanoseconds_since_1970);
	}
	
};

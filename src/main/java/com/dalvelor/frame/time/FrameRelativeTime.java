/*
 * Represents a signed span of time as a single count of nanoseconds. Static factories scale a
 * value in a larger unit to that count, and the get_as getters scale it back as doubles. The
 * get_day through get_nanosecond methods split the count into calendar-style parts, which toString
 * assembles into a readable label. Arithmetic and comparisons work directly on the raw count, and
 * add can also shift a FrameTime, whose instant is likewise a nanosecond count.
 */
package com.dalvelor.frame.time;

import com.dalvelor.frame.FrameTokenizable;

public class FrameRelativeTime implements FrameTokenizable{
	
	public static final long nanoseconds_per_nanosecond = 1;
	public static final long nanoseconds_per_microsecond = 1000;
	public static final long nanoseconds_per_millisecond = 1000000;
	public static final long nanoseconds_per_second = 1000000000;
	/**
	 * Each unit is built from the one below, so a day is 86,400,000,000,000 nanoseconds, which
	 * still fits easily in a long.
	 */
	public static final long nanoseconds_per_minute = 60 * nanoseconds_per_second;
	public static final long nanoseconds_per_hour = 60 * nanoseconds_per_minute;
	public static final long nanoseconds_per_day = 24 * nanoseconds_per_hour;
	
	public static FrameRelativeTime nanoseconds(long nanoseconds)
		{return new FrameRelativeTime(nanoseconds);}
	/**
	 * The double factories multiply into nanoseconds and cast, which truncates toward zero:
	 * seconds(1.5) gives 1,500,000,000, while microseconds(0.0009) gives 0.
	 */
	public static FrameRelativeTime microseconds(double microseconds)
		{return new FrameRelativeTime((long)(microseconds * 1000));}
	public static FrameRelativeTime milliseconds(double milliseconds)
		{return new FrameRelativeTime((long)(milliseconds * 1000000));}
	public static FrameRelativeTime seconds(double seconds)
		{return new FrameRelativeTime((long)(seconds * 1000000000));}
	public static FrameRelativeTime minutes(double minutes)
		{return new FrameRelativeTime((long)(minutes * 60000000000L));}
	public static FrameRelativeTime hours(double hours)
		{return new FrameRelativeTime((long)(hours * 3600000000000L));}
	public static FrameRelativeTime days(double days)
		{return new FrameRelativeTime((long)(days * 86400000000000L));}
	
	private long nanoseconds;
	
	public FrameRelativeTime(long nanoseconds)
		{this.nanoseconds = nanoseconds;}
	
	public long get_as_nanoseconds()
		{return nanoseconds;}
	public double get_as_microseconds()
		{return nanoseconds * 0.001;}
	public double get_as_milliseconds()
		{return nanoseconds * 0.000001;}
	public double get_as_seconds()
		{return nanoseconds * 0.000000001;}
	/**
	 * Minutes, hours and days chain through seconds, so get_as_days of 90,061 seconds is 90,061 /
	 * 86,400, about 1.0424.
	 */
	public double get_as_minutes()
		{return get_as_seconds() * (1.0 / 60.0);}
	public double get_as_hours()
		{return get_as_minutes() * (1.0 / 60.0);}
	public double get_as_days()
		{return get_as_hours() * (1.0 / 24.0);}
	
	public long get_day() {
		long day = (long)(get_as_days());
		return day;
	}
	/**
	 * Each part getter removes the whole units of the next larger size and divides what is left:
	 * for 90,061 seconds, get_hour drops one day (86,400 s), leaving 3,661 s, which is 1 hour.
	 */
	public long get_hour() {
		long day_nanoseconds = (long)(get_as_days()) * nanoseconds_per_day;
		long hour = (nanoseconds - day_nanoseconds) / nanoseconds_per_hour;
		return hour;
	}
	/**
	 * Here whole hours are removed, not whole days, so for 90,061 seconds 25 hours come off and
	 * the remaining 61 s give minute 1.
	 */
	public long get_minute() {
		long hour_nanoseconds = (long)(get_as_hours()) * nanoseconds_per_hour;
		long minute = (nanoseconds - hour_nanoseconds) / nanoseconds_per_minute;
		return minute;
	}
	public long get_second() {
		long minute_nanoseconds = (long)(get_as_minutes()) * nanoseconds_per_minute;
		long second = (nanoseconds - minute_nanoseconds) / nanoseconds_per_second;
		return second;
	}
	public long get_millisecond() {
		long second_nanoseconds = (long)(get_as_seconds()) * nanoseconds_per_second;
		long millisecond = (nanoseconds - second_nanoseconds) / nanoseconds_per_millisecond;
		return millisecond;
	}
	public long get_microsecond() {
		long millisecond_nanoseconds = (long)(get_as_milliseconds()) * nanoseconds_per_millisecond;
		long microsecond = (nanoseconds - millisecond_nanoseconds) / nanoseconds_per_microsecond;
		return microsecond;
	}
	/**
	 * Dividing by one nanosecond keeps the remainder unchanged, so 2,500 ns yields 500.
	 */
	public long get_nanosecond() {
		long microsecond_nanoseconds = (long)(get_as_microseconds()) * nanoseconds_per_microsecond;
		long nanosecond = (nanoseconds - microsecond_nanoseconds) / nanoseconds_per_nanosecond;
		return nanosecond;
	}
	
	/**
	 * Returns a new object and leaves both operands unchanged; the result is negative when the
	 * argument is the longer span.
	 */
	public FrameRelativeTime subtract(FrameRelativeTime relative_time)
		{return new FrameRelativeTime(nanoseconds - relative_time.nanoseconds);}
	
	public FrameRelativeTime add(FrameRelativeTime relative_time)
		{return new FrameRelativeTime(nanoseconds + relative_time.nanoseconds);}
	
	/**
	 * Mirrors FrameTime.add, producing the instant that lies this span after the given time.
	 */
	public FrameTime add(FrameTime time)
		{return new FrameTime(nanoseconds + time.nanoseconds_since_1970);}
	
	public boolean is_less_than(FrameRelativeTime time)
		{return (nanoseconds < time.nanoseconds);}
	public boolean is_less_than_or_equal_to(FrameRelativeTime time)
		{return (nanoseconds <= time.nanoseconds);}
	public boolean is_greater_than(FrameRelativeTime time)
		{return (nanoseconds > time.nanoseconds);}
	public boolean is_greater_than_or_equal_to(FrameRelativeTime time)
		{return (nanoseconds >= time.nanoseconds);}
	
	/**
	 * Adds the day, hour and minute parts only when they are nonzero. It then shows the largest
	 * nonzero unit from seconds down, with the smaller parts folded in as a fraction: 1.5 s prints
	 * [RelativeTime second 1.5] and 2,500 ns prints [RelativeTime microsecond 2.5].
	 */
	public String toString()
	{
		String string = "[RelativeTime";
		long day = get_day();
		long hour = get_hour();
		long minute = get_minute();
		long second = get_second();
		long millisecond = get_millisecond();
		long microsecond = get_microsecond();
		long nanosecond = get_nanosecond();
		
		if (day != 0) {string += " day " + day;}
		if (hour != 0) {string += " hour " + hour;}
		if (minute != 0) {string += " minute " + minute;}
		// When every part below minutes is zero, the final branch still prints second 0.0, so a
		// zero span reads [RelativeTime second 0.0].
		if (second != 0)
			{string += " second " + (second + millisecond * 0.001 + microsecond * 0.000001 + nanosecond * 0.000000001);}
		else if (millisecond != 0)
			{string += " millisecond " + (millisecond + microsecond * 0.001 + nanosecond * 0.000001);}
		else if (microsecond != 0)
			{string += " microsecond " + (microsecond + nanosecond * 0.001);}
		else if (nanosecond != 0)
			{string += " nanosecond " + nanosecond;}
		else
			{string += " second 0.0";}
		
		string += ']';
		return string;
	}
	
	/**
	 * Unlike toString, this keeps the exact count, for example RelativeTime:1500000000.
	 */
	public String as_string_token()
		{return "RelativeTime:" + nanoseconds;}
	
};

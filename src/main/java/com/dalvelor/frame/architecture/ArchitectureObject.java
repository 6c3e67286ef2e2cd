/*
 * Base for objects that hang off an Architecture and may be created before one exists. Until
 * set_architecture supplies it, debug text collects in a string buffer and server packets in a
 * list; attaching one starts a thread that flushes both to the terminal and client. Callbacks
 * registered for attachment each run on their own thread, with their exceptions logged. Debug
 * logging tags each line with its caller's file and line, sends a log packet and prints the line.
 * A lock-guarded counter with a condition implements nestable suppression that threads can wait
 * on.
 */
package com.dalvelor.frame.architecture;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.architecture.thread.FrameArchitectureThread;
import com.dalvelor.frame.language.ReadableReflectiveObject;
import com.dalvelor.frame.packet.FramePacket;
import com.dalvelor.frame.time.FrameTime;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ArchitectureObject extends ReadableReflectiveObject implements ArchitectureSuppressable
{
	/**
	 * Null until set_architecture; once set it can only be cleared, not swapped for another.
	 */
	Architecture architecture;
	Lock    debug_print_lock;
	/**
	 * Debug text printed while no architecture is set, flushed to the terminal once one is.
	 */
	String  __debug_string_temp_buffer;
	List<FramePacket> __temp_server_packets;

	/**
	 * A HashSet, so adding the same callback twice stores it once, and run order is unspecified.
	 */
	Set<Runnable> on_added_to_architecture_callbacks;
	
	/**
	 * Number of unmatched suppress calls; the object counts as suppressed while this is above
	 * zero.
	 */
	int suppressor_count;
	Condition suppressor_count_condition;
	Lock suppressor_count_lock;
	
	@Override
	public void init() { this.init(null); }
	public void init(Architecture architecture)
	{
		super.init();
		
		this.architecture           = architecture;
		debug_print_lock            = new ReentrantLock();
		__debug_string_temp_buffer  = "";
		__temp_server_packets = Collections.synchronizedList(new LinkedList<FramePacket>());
		
		suppressor_count_lock      = new ReentrantLock();
		suppressor_count_condition = suppressor_count_lock.newCondition();
		suppressor_count           = 0;
		
		on_added_to_architecture_callbacks = new HashSet<Runnable>();
	}
	
	/**
	 * A callback added after attachment starts at once. Every stored callback also starts again on
	 * each later __on_added_to_architecture call.
	 */
	public void add_on_added_to_architecture_callback(Runnable callback)
	{
		this.on_added_to_architecture_callbacks.add(callback);
		if (this.architecture != null)
		{
			FrameArchitectureThread frame_architecture_thread = new FrameArchitectureThread();
			frame_architecture_thread.init(architecture, new Thread(new Callback(get_architecture(), callback), this.getClass().getSimpleName()+"-callback"));
			frame_architecture_thread.get_thread().start();
		}
	}
	/**
	 * Runs the wrapped callback and sends any Exception it throws to the architecture's
	 * unhandled-exception log instead of letting it escape the thread.
	 */
	public static class Callback implements Runnable
	{
		Architecture architecture;
		Runnable runnable;
		public Callback(Architecture architecture, Runnable runnable)
		{
			this.architecture = architecture;
			this.runnable     = runnable;
		}
		
		@Override
		public void run()
		{
			try { this.runnable.run(); } 
			catch (Exception e) { architecture.debug_log_unhandled_exception(e); }
		}		
	}
	
	public void set_architecture(Architecture architecture) throws ArchitectureException
	{
		// Setting the current value again, including null over null, does nothing; a different
		// non-null value while one is set throws; null detaches.
		if (architecture == this.architecture) { return; }
		if (architecture != null && this.architecture != null) { throw new ArchitectureException("architecture is already defined"); }
		
		this.architecture = architecture;
		// A flush thread starts only when something is actually buffered.
		if (this.architecture != null && (this.__temp_server_packets.size() > 0 || !"".equals(this.__debug_string_temp_buffer))) 
		{
			FrameArchitectureThread frame_architecture_thread = new FrameArchitectureThread();
			frame_architecture_thread.init(this.get_architecture(), new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try { flush_temp_packets_to_server(); } 
						catch (IOException e) { debug_log("got IOException: "+e.toString()); }
						// No server takes them: the packets stay queued, as write_server_packet keeps them.
						catch (ArchitectureException e) { }
					}
				}, this.getClass().getSimpleName()+".flush_temp_packets_to_server"));
			frame_architecture_thread.get_thread().start();
		}
	}
	private void flush_temp_packets_to_server() throws IOException
	{
		// Buffered text goes first, then packets in the order they were queued.
		if (!"".equals(this.__debug_string_temp_buffer)) 
		{
			architecture.get_terminal().add_string(this.__debug_string_temp_buffer);
			this.__debug_string_temp_buffer = "";
		}
		
		// The list's own monitor keeps packets queued meanwhile from being lost or skipped.
		synchronized (this.__temp_server_packets)
		{
			// If write_packet throws, the loop stops before clear and the packets stay in the
			// list.
			for (FramePacket packet : this.__temp_server_packets)
			{
				this.architecture.get_client().write_packet(packet);
			}
			this.__temp_server_packets.clear();
		}
	}
	
	public Architecture try_get_architecture() { return this.architecture; }
	public Architecture get_architecture() throws ArchitectureException { if (architecture == null) { throw new ArchitectureException("architecture is null"); } return architecture; }
	public ArchitectureTerminal get_terminal() throws ArchitectureException { return this.get_architecture().get_terminal(); }

	/**
	 * Prints to the terminal when it can be reached, otherwise appends to the buffer; the lock
	 * keeps concurrent calls from interleaving their appends.
	 */
	public void debug_print(String string)
	{
		debug_print_lock.lock();
		try { 
			
			this.get_terminal().add_string(string); 
		}
		catch (ArchitectureException e) { this.__debug_string_temp_buffer += string; }
		finally { debug_print_lock.unlock(); }
	}
	
	/**
	 * Without an architecture the packet is queued for the flush that set_architecture starts.
	 */
	public void write_server_packet(FramePacket packet) { try { this.get_architecture().get_client().write_packet(packet); } catch (ArchitectureException e) { this.__temp_server_packets.add(packet); } }

	private static DateFormat date_format;
	static  {
		date_format = null;
		// Millisecond precision on a GMT calendar, so formatted times do not depend on the local
		// time zone.
		date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		date_format.setCalendar(Calendar.getInstance(new SimpleTimeZone(0,"GMT")));
	}
	
	public static String format_date(Date date)
	{
		// SimpleDateFormat is not thread-safe, so callers share it one at a time.
		synchronized (date_format) { return date_format.format(date); }
	}

	public void debug_log_one_line(String message)
	{
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		// The fixed depth assumes a call through debug_log. Index 0 is getStackTrace, 1 is this
		// method and 2 is debug_log, so 4 is two frames above debug_log. Other call paths report a
		// different frame, and a shorter stack, such as a call from main, its outermost one.
		StackTraceElement element = elements[Math.min(4, elements.length - 1)];
		
		String class_name = element.getClassName();
		String file_name = element.getFileName();
		int line_number = element.getLineNumber();
		
		String formatted_message_string = "";
		
		formatted_message_string += file_name+":"+line_number;
		{
			int l = formatted_message_string.length();
			for (int i = l; i < 34; i++) { formatted_message_string += " "; }
		}
		formatted_message_string += " ";
		
		FrameTime time = new FrameTime();
		formatted_message_string += FrameTime.format_frame_time(time);
		formatted_message_string += " ";
		formatted_message_string += message;
		
		// The packet carries the bare message and its own FrameTime, separate from the time
		// printed above.
		FramePacket packet = FramePacket.create_log_packet(new FrameTime(), class_name, file_name, line_number, message);
		this.write_server_packet(packet);
		// The leading newline puts each entry on its own terminal line.
		this.debug_print("\n"+formatted_message_string);
	}
	public void debug_log(String complex_message)
	{
		// String.split drops trailing empty parts: "a\n\nb" logs three lines with a blank middle,
		// "a\n" logs one, and "" still logs one blank line.
		String[] messages = complex_message.split("\n");
		
		for (String message : messages) { debug_log_one_line(message); }
	}
	/**
	 * Logs nothing when no architecture is set. Otherwise it writes through the architecture, one
	 * line per stack frame.
	 */
	public void debug_log_unhandled_exception(Exception e)
	{
		Architecture architecture = this.architecture;
		if (architecture == null) { return; }
		
		architecture.debug_log("****************************************************************************************");
		architecture.debug_log("****************************************************************************************");
		architecture.debug_log("*****                                                                              *****");
		architecture.debug_log("*****  "+this.getClass().getSimpleName()+" UNHANDLED EXCEPTION: "+e);
		for (StackTraceElement element : e.getStackTrace()) { architecture.debug_log("*****    "+this.getClass().getSimpleName()+" unhandled-exception--> "+element.getFileName()+":"+element.getLineNumber()); }
		architecture.debug_log("*****                                                                              *****");
		architecture.debug_log("****************************************************************************************");
		architecture.debug_log("****************************************************************************************");
	}
	
	/**
	 * set_architecture may throw before any callback starts; after it succeeds, every stored
	 * callback gets its own thread.
	 */
	protected void __on_added_to_architecture(Architecture architecture) throws ArchitectureException
	{
		this.set_architecture(architecture);
		
		for (Runnable callback : this.on_added_to_architecture_callbacks)
		{
			FrameArchitectureThread frame_architecture_thread = new FrameArchitectureThread();
			frame_architecture_thread.init(architecture, new Thread(new Callback(get_architecture(), callback), this.getClass().getSimpleName()+"-callback"));
			frame_architecture_thread.get_thread().start();
		}
	}
	
	/////////////////////////////////////////////////////////////////
	//
	// ArchitectureSuppressable Interface
	//
	/////////////////////////////////////////////////////////////////	
	
	@Override
	public void suppress()
	{
		// Calls nest, so each suppress needs one unsuppress. signalAll wakes waiters of both
		// kinds, and each rechecks the count itself.
		suppressor_count_lock.lock();
		try { this.suppressor_count++; suppressor_count_condition.signalAll(); } 
		finally { suppressor_count_lock.unlock(); }
	}
	
	@Override
	public void unsuppress()
	{
		suppressor_count_lock.lock();
		try 
		{
			// An unbalanced unsuppress throws instead of letting the count go negative.
			if (this.suppressor_count == 0) { throw new FrameRuntimeException("ArchitectureObject ("+this.getClass().getSimpleName()+") is not currently suppressed."); }
			this.suppressor_count--; 
			suppressor_count_condition.signalAll(); 
		} 
		finally { suppressor_count_lock.unlock(); }
	}
	
	@Override
	public boolean get_is_suppressed()
	{
		suppressor_count_lock.lock();
		try { return this.suppressor_count != 0; }
		finally { suppressor_count_lock.unlock(); }
	}
	
	@Override
	public void wait_until_unsuppressed() 
	{ 
		// The current thread must be registered with Architecture, or get_this_thread throws
		// before any waiting; the thread is flagged as blocked while it waits.
		Architecture.get_this_thread().set_user_currently_within_io_block(true);
		suppressor_count_lock.lock();
		try
		{
			// The loop rechecks after each wake-up, and awaitUninterruptibly keeps waiting through
			// interrupts.
			while (this.suppressor_count > 0) { suppressor_count_condition.awaitUninterruptibly(); }
		}
		finally { suppressor_count_lock.unlock(); }
		Architecture.get_this_thread().set_user_currently_within_io_block(false);
	}
	
	@Override
	public void wait_until_suppressed() 
	{ 
		Architecture.get_this_thread().set_user_currently_within_io_block(true);
		suppressor_count_lock.lock();
		try
		{
			// Mirror of the wait above, blocking until at least one suppress is outstanding.
			while (this.suppressor_count == 0) { suppressor_count_condition.awaitUninterruptibly(); }
		}
		finally { suppressor_count_lock.unlock(); }
		Architecture.get_this_thread().set_user_currently_within_io_block(false);
	}	
}

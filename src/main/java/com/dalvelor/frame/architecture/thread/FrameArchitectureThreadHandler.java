package com.dalvelor.frame.architecture.thread;

import com.dalvelor.frame.architecture.Architecture;
import com.dalvelor.frame.architecture.ArchitectureException;
import com.dalvelor.frame.architecture.ArchitectureObject;
import com.dalvelor.frame.time.FrameTime;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps track of threads used within the architecture.
 */
public class FrameArchitectureThreadHandler
	extends ArchitectureObject
{
	/**
	 * This matches the 20 ms the thread objects assume when sizing their 51-slot state buffers.
	 */
	final static int poll_milliseconds = 20;
	
	/**
	 * Counter handing out local counts to the frame threads.
	 */
	Lock local_frame_count_lock;
	int local_frame_count;

	Lock frame_threads_lock;
	Set<FrameArchitectureThread> frame_threads;
	
	/**
	 * Thread used to query user activity. 
	 */
	FrameArchitectureThread frame_architecture_thread;

	/**
	 * Initialization.
	 */
	public void init()
	{
		super.init();

		this.local_frame_count_lock = new ReentrantLock();
		this.local_frame_count = 0;
		
		this.frame_threads_lock = new ReentrantLock();
		this.frame_threads = new HashSet<FrameArchitectureThread>();

		/*
		 * Initialize the architecture thread responsible for polling the statistics of the frame threads.
		 */
		this.frame_architecture_thread = null;
		// Deferred until the handler belongs to an architecture, because
		// FrameArchitectureThread.init rejects a null architecture. The polling thread registers
		// itself with this handler, so it is tracked like any other thread.
		this.add_on_added_to_architecture_callback(
			new Runnable()
			{
				public void run()
				{
					FrameArchitectureThreadHandler.this.frame_architecture_thread = new FrameArchitectureThread();
					FrameArchitectureThreadHandler.this.frame_architecture_thread.init(
						FrameArchitectureThreadHandler.this.get_architecture(),
						new Thread( new Runnable() {
							@Override public void run() {
								handle_forever();
							}
						},
						"FrameArchitectureThreadHandler.thread" )
						);
					// Started only after init, so the polling thread is already registered before
					// it runs.
					FrameArchitectureThreadHandler.this.frame_architecture_thread.get_thread().start();
				}
			}
			);
	}

	/**
	 * Counts start at 0 and each value is handed out once, until the int wraps after 2^31
	 * registrations.
	 */
	protected int next_local_frame_count()
	{
		this.local_frame_count_lock.lock();
		try
		{
			final int next_local_frame_count = this.local_frame_count;
			++this.local_frame_count;
			return next_local_frame_count;
		}
		finally
		{
			this.local_frame_count_lock.unlock();
		}
	}

	/**
	 * Returns null while the handler is not yet part of an architecture. Registration happens
	 * inside FrameArchitectureThread.init.
	 */
	public FrameArchitectureThread try_register_thread(
		final Thread thread
		)
	{
		final Architecture architecture = try_get_architecture();
		if ( architecture == null )
		{
			return null;
		}
		
		final FrameArchitectureThread frame_architecture_thread = new FrameArchitectureThread();
		frame_architecture_thread.init(
			architecture,
			thread
			);

		return frame_architecture_thread;
	}
	
	public FrameArchitectureThread register_thread(
		final Thread thread
		)
	{
		final FrameArchitectureThread frame_architecture_thread = try_register_thread( thread );
			
		if ( frame_architecture_thread == null )
		{
			throw new ArchitectureException( "Failed to register thread." );
		}
		else
		{
			return frame_architecture_thread;
		}
	}
	
	protected void add_frame_thread(
		final FrameArchitectureThread frame_thread
		)
	{
		this.frame_threads_lock.lock();
		try
		{
			this.frame_threads.add( frame_thread );
		}
		finally
		{
			this.frame_threads_lock.unlock();
		}
		
		// The count is taken under its own lock, after frame_threads_lock has been released.
		frame_thread.set_local_count( this.next_local_frame_count() );
	}

	protected void remove_frame_thread(
		final FrameArchitectureThread frame_thread
		)
	{
		this.frame_threads_lock.lock();
		try
		{
			this.frame_threads.remove( frame_thread );
		}
		finally
		{
			this.frame_threads_lock.unlock();
		}
	}

	/**
	 * Handles querying of various properties of the frame threads used by this handler.
	 */
	private void handle_forever()
	{
		FrameTime last_printed_time = new FrameTime();

		FrameArchitectureThread top_thread = null;
		FrameTime top_thread_since_time = null;

		for ( ;; )
		{
			/*
			 * Poll this handler to query statistics on the threads used by it.
			 */
			try
			{
				// An interruption is only printed. This loop never exits.
				Thread.sleep( poll_milliseconds );
			}
			catch ( InterruptedException e )
			{
				e.printStackTrace();
			}
			
			/*
			 * Make a copy of the frame threads list, to keep the thread list locked for the shortest
			 * time possible.
			 */
			LinkedList<FrameArchitectureThread> copy_of_frame_threads = new LinkedList<FrameArchitectureThread>();
			this.frame_threads_lock.lock();
			try
			{
				for ( FrameArchitectureThread frame_thread : this.frame_threads )
				{
					copy_of_frame_threads.add( frame_thread );
				}
			}
			finally
			{
				this.frame_threads_lock.unlock();
			}
			
			/*
			 * Handle each thread.
			 */
			LinkedList<FrameArchitectureThread> terminated_threads = new LinkedList<FrameArchitectureThread>(); 
			for ( FrameArchitectureThread frame_thread : copy_of_frame_threads )
			{
				// Sampled before the termination check, so a finished thread records its final
				// state once more.
				frame_thread.handle();
				if ( frame_thread.get_thread() != null && frame_thread.get_thread().getState() == Thread.State.TERMINATED )
				{
					// Terminated threads are removed only after this pass's report, so they appear
					// in one last listing.
					terminated_threads.add( frame_thread );
				}
			}
			
			final FrameTime now = new FrameTime();
			// A report is printed at most once every 10 s.
			if ( now.subtract( last_printed_time ).get_as_seconds() >= 10.0 )
			{
				last_printed_time = now;
				
				/*
				 * Print out the rank of every thread in terms of CPU usage, so we know where to optimize in the
				 * future.
				 */
				FrameArchitectureThread[] sorted_frame_threads = new FrameArchitectureThread[ copy_of_frame_threads.size() ];
				{
					int longest_thread_name_length = 0;
					{
						int index = 0;
						for ( FrameArchitectureThread frame_thread : copy_of_frame_threads )
						{
							sorted_frame_threads[index] = frame_thread;
							++index;
							// The polling thread and entries without a Java thread are left out of
							// the report and of the padding width.
							if ( frame_thread != this.frame_architecture_thread && frame_thread.get_thread() != null )
							{
								final int name_length = frame_thread.get_thread().getName().length();
								if ( name_length > longest_thread_name_length )
								{
									longest_thread_name_length = name_length;
								}
							}
						}
					}
					// Sorts descending by usage. Arrays.sort on objects is stable, so ties keep
					// their copy order.
					Arrays.sort(
						sorted_frame_threads,
						new Comparator<FrameArchitectureThread>()
							{
								/**
								 * Higher CPU usage must appear first, so pretend that lower CPU usage is "greater".
								 */
								public int compare( FrameArchitectureThread lhs, FrameArchitectureThread rhs )
								{
									if ( lhs.get_cpu_usage() < rhs.get_cpu_usage() )
									{
										return 1;
									}
									else if ( lhs.get_cpu_usage() > rhs.get_cpu_usage() )
									{
										return -1;
									}
									else
									{
										return 0;
									}
								}
							}
						);

					if ( sorted_frame_threads.length > 0 )
					{
						FrameArchitectureThread new_top_thread = sorted_frame_threads[0];
						
						// Threads are compared by identity. The timer restarts whenever a
						// different thread takes first place.
						if ( new_top_thread != top_thread )
						{
							top_thread = new_top_thread;
							top_thread_since_time = now;
						}
					}
					else
					{
						top_thread = null;
						top_thread_since_time = null;
					}

					for ( int thread_index = 0; thread_index < sorted_frame_threads.length; ++thread_index )
					{
						FrameArchitectureThread frame_thread = sorted_frame_threads[thread_index];
						if ( frame_thread != this.frame_architecture_thread && frame_thread.get_thread() != null )
						{
							StringBuilder message = new StringBuilder();
							final String name = frame_thread.get_thread().getName(); 
							// The rank counts the polling thread as well, so one rank number may
							// be absent from the listing.
							message.append( ( thread_index ) + ". thread (" + frame_thread.get_local_count() + ") " + name );
							for ( int padding_index = 0; padding_index < longest_thread_name_length - name.length(); ++padding_index )
							{
								message.append( " " );
							}
							// Shows a percentage with two decimals. For example, 0.33333 becomes
							// round(3333.33) / 100 = 33.33.
							message.append( ": " + ( Math.round( 10000.0 * frame_thread.get_cpu_usage() ) / (double)100.0 ) + "% CPU usage" );
							
							this.debug_log( message.toString() );

							/*
							 * If the top thread is at the top of the CPU usage for too long, indicate its current stack.
							 */
							if ( ( frame_thread == top_thread ) &&
								 ( now.subtract( top_thread_since_time ).get_as_seconds() > 30 ) )
							{
								top_thread_since_time = now;
								
						        StackTraceElement[] stackTraceElements = top_thread.get_thread().getStackTrace();
		        		        for ( StackTraceElement stackTraceElement : stackTraceElements )
		        		        {
		        		        	this.debug_log( "      top_thread--> " + stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() );
		        		        }
							}
						}
					}
				}
			}

			/*
			 * Remove any finished threads from the list.
			 */
			this.frame_threads_lock.lock();
			// Only threads seen as terminated in this pass are removed. Threads added in the
			// meantime stay in the set.
			try
			{
				for ( FrameArchitectureThread frame_thread : terminated_threads )
				{
					this.frame_threads.remove( frame_thread );
				}
			}
			finally
			{
				this.frame_threads_lock.unlock();
			}
		}
	}
}

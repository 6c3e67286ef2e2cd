package com.dalvelor.frame.architecture.thread;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.architecture.Architecture;
import com.dalvelor.frame.architecture.ArchitectureException;
import com.dalvelor.frame.architecture.ArchitectureObject;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Thread information for tracking statistics such as CPU usage.
 */
public class FrameArchitectureThread
	extends ArchitectureObject
{
	/**
	 * Thread whose state is tracked.
	 */
	Thread thread;

	/*
	 * Parent thread that created this thread.
	 */
	WeakReference<FrameArchitectureThread> parent_thread_reference;

	/**
	 * Whether the user is currently within an I/O block.
	 */
	boolean user_currently_within_io_block;
	
	/**
	 * Buffer used to calculate CPU usage.
	 */
	Thread.State[] state_buffer;

	/**
	 * Position within the state_buffer.
	 */
	int state_buffer_index;

	/**
	 * Current CPU usage, as the fraction of buffered states that were runnable.
	 */
	double cpu_usage;

	/**
	 * Stack trace of where the thread was created from.
	 */
	LinkedList<CodePoint> creation_code_point_stack;

	/**
	 * Local count into the list of threads for the handler.
	 */
	int local_count;

	/**
	 * Initialization.
	 */
	public void init(
		final Architecture architecture,
		final Thread thread
		)
	{
		// Checked before anything else because init ends by asking the architecture for its thread
		// handler.
		if ( architecture == null ) throw new ArchitectureException( "architecture == null" );
		super.init( architecture );

        this.thread = thread;
        
		Architecture.register_thread(
			thread,
			this
			);
		
		this.state_buffer_index = 0;

		/*
		 * Initialize the buffer.
		 */
		final int poll_milliseconds = 20;
		if ( poll_milliseconds == 0 ) throw new FrameRuntimeException( "poll_milliseconds == 0" );
		// 51 slots sampled every 20 ms keep roughly the last 1.02 s of states.
		this.state_buffer = new Thread.State[ 51 ];
		for ( int index = 0; index < this.state_buffer.length; ++index )
		{
			// Slots that have not been filled yet count as not runnable, so usage ramps up from 0.
			// For example, 10 runnable polls after creation give 10/51 ≈ 0.196.
			this.state_buffer[index] = Thread.State.NEW;
		}
		
		this.cpu_usage = 0.0;
		
		/*
		 * Determine where this thread was created from.
		 */
		this.creation_code_point_stack = new LinkedList<CodePoint>();
		
		// This is the calling thread's stack, meaning the creator's, not the tracked thread's.
		// Entries may have a null file name or a negative line number when that information is
		// unavailable.
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		for ( StackTraceElement stackTraceElement : stackTraceElements )
		{
			CodePoint codePoint =
					new CodePoint(
						stackTraceElement.getFileName(),
						stackTraceElement.getLineNumber()
						);
			this.creation_code_point_stack.add( codePoint );
		}

		// The parent is null when the creating thread was never registered.
		FrameArchitectureThread parent_thread = Architecture.try_get_thread(  Thread.currentThread() );
		// The reference is weak so a child does not keep its parent alive. get_parent_thread
		// returns null once the parent has been collected.
		this.parent_thread_reference = new WeakReference<FrameArchitectureThread>( parent_thread );
		
		this.user_currently_within_io_block = false;

		/*
		 * Add this thread to the handler so it can query statistics (i.e. CPU usage).
		 */
		this.set_architecture( architecture );
        // This is the last step, so the handler's polling loop only sees fully initialized
        // objects. The handler also assigns local_count here.
        architecture.get_thread_handler().add_frame_thread( this );
	}

	/**
	 * A thread waiting in blocking I/O still reports RUNNABLE from getState(). Flagging such
	 * sections here makes them count as BLOCKED and keeps them out of CPU usage.
	 */
	public void set_user_currently_within_io_block( final boolean user_currently_within_io_block )
	{
		this.user_currently_within_io_block = user_currently_within_io_block;
	}

	protected void set_local_count( final int local_count )
	{
		this.local_count = local_count;
	}

	public int get_local_count()
	{
		return this.local_count;
	}
	
	public Thread get_thread()
	{
		return this.thread;
	}
	
	public FrameArchitectureThread get_parent_thread()
	{
		return this.parent_thread_reference.get();
	}
	
	public double get_cpu_usage()
	{
		return this.cpu_usage;
	}
	
	/**
	 * Returns the internal list itself, not a copy.
	 */
	List<CodePoint> get_creation_code_point_stack()
	{
		return this.creation_code_point_stack;
	}

	protected void handle()
	{
		// Entries without a Java thread keep their buffer untouched and their usage unchanged.
		if ( this.thread == null ) return;
		
		/*
		 * Get the current thread state.
		 */
		if ( this.user_currently_within_io_block == true )
		{
			/*
			 * User is known to be within an I/O block, so treat this user as blocked.
			 */
			this.state_buffer[ this.state_buffer_index ] = Thread.State.BLOCKED;
		}
		else
		{
			this.state_buffer[ this.state_buffer_index ] = this.thread.getState();
		}
		++this.state_buffer_index;
		
		// The buffer is circular, so each new state overwrites the oldest one.
		if ( this.state_buffer_index >= this.state_buffer.length )
		{
			this.state_buffer_index = 0;
		}
		
		/*
		 * Recalculate CPU usage.
		 */
		int runnable_count = 0;
		for ( int index = 0; index < this.state_buffer.length; ++index )
		{
			if ( this.state_buffer[index] == Thread.State.RUNNABLE )
			{
				++runnable_count;
			}
		}

		// For example, 17 runnable entries out of 51 give 0.333.
		this.cpu_usage = (double)runnable_count / (double)this.state_buffer.length;
	}

    public static class CodePoint
    {
        public CodePoint(
            final String filename,
            final int line_number
        )
        {
            this.filename = filename;
            this.line_number = line_number;
        }

        String filename;
        public String get_filename() { return this.filename; }

        int line_number;
        public int get_line_number() { return this.line_number; }

    	public int hashCode()
    	{
    		final int prime = 31;
    		int result = 1;
    		result = prime * result;
    		result = result + ( ( this.filename == null ) ? 0 : this.filename.hashCode() );
    		result = prime * result + this.line_number;
    		return result;
    	}
    	
    	public boolean equals( final Object obj )
    	{
    		if ( this == obj )
    		{
    			return true;
    		}
    		if ( obj == null )
    		{
    			return false;
    		}
    		if ( this.getClass() != obj.getClass() )
    		{
    			return false;
    		}
    		
    		CodePoint other = (CodePoint)obj;
    		
    		if ( this.filename == null )
    		{
    			if ( other.filename != null )
    			{
    				return false;
    			}
    		}
    		else if ( !this.filename.equals( other.filename ) )
    		{
    			return false;
    		}
    		
    		if ( this.line_number != other.line_number )
    		{
    			return false;
    		}
    		
    		return true;
    	}
    }
}

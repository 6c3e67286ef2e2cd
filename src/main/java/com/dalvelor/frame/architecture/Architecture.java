/*
 * Root of the frame hierarchy: an Architecture is itself a FrameLayer and its own architecture. It
 * owns the terminal, the thread handler, the client and a map of layers keyed by architecture key.
 * Two static registries are shared by all instances, each guarded by its own lock: one maps Java
 * threads to their FrameArchitectureThread, the other holds initialised architectures by key.
 * Lookups chain from architecture to layer, agency and resource, each step throwing
 * ArchitectureException when a key is absent, and invoke_architecture_command follows that same
 * chain.
 */
package com.dalvelor.frame.architecture;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.architecture.client.ArchitectureClient;
import com.dalvelor.frame.architecture.thread.FrameArchitectureThread;
import com.dalvelor.frame.architecture.thread.FrameArchitectureThreadHandler;
import com.dalvelor.frame.reflect.field.MapField;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Architecture extends FrameLayer
{
	static { __static_init(); }
	static Lock   global_architecture_thread_map_lock;
	/**
	 * Weak keys let an entry drop once its Thread is no longer reachable elsewhere.
	 */
	static WeakHashMap<Thread, FrameArchitectureThread>   global_architecture_thread_map;
	
	static Lock   global_architecture_name_map_lock;
	static Map<Object, Architecture> global_architecture_name_map;
	
	
	private static void __static_init()
	{
		global_architecture_thread_map_lock = new ReentrantLock();
		global_architecture_thread_map      = new WeakHashMap<Thread, FrameArchitectureThread>();

		global_architecture_thread_map_lock = new ReentrantLock();
		global_architecture_thread_map      = new WeakHashMap<Thread, FrameArchitectureThread>();
		
		global_architecture_name_map_lock = new ReentrantLock();
		global_architecture_name_map = Collections.synchronizedMap(new WeakHashMap<Object, Architecture>());
	}

	private static void add_global_architecture(Architecture architecture)
	{
		// Adding and snapshotting both take this lock, so a snapshot's size and contents come from
		// one consistent state.
		global_architecture_name_map_lock.lock();
		try 
		{
			// An architecture with an equal key replaces the earlier entry.
			global_architecture_name_map.put(architecture.get_architecture_key(), architecture);
		}
		finally { global_architecture_name_map_lock.unlock(); }
	}
	/**
	 * Returns a fresh array, which is empty when no architecture has been registered.
	 */
	public static Architecture[] get_global_architectures()
	{
		global_architecture_name_map_lock.lock();
		try 
		{ 
			Collection<Architecture> global_architectures = global_architecture_name_map.values();
			Architecture[] architectures = new Architecture[global_architectures.size()];

			int index = 0;
			for (Architecture architecture : global_architectures)
			{
				architectures[index] = architecture;
				index++;
			}
			
			return architectures;
		}
		finally { global_architecture_name_map_lock.unlock(); }
	}
	
	/**
	 * Registering the same Thread again replaces its earlier FrameArchitectureThread.
	 */
	public static void register_thread(Thread thread, FrameArchitectureThread frame_architecture_thread)
	{
		global_architecture_thread_map_lock.lock();
		try { global_architecture_thread_map.put(thread, frame_architecture_thread); }
		finally  { global_architecture_thread_map_lock.unlock(); }
	}
	/**
	 * Returns null for an unregistered thread, where get_thread throws instead.
	 */
	public static FrameArchitectureThread try_get_thread(Thread thread)
	{
		global_architecture_thread_map_lock.lock();
		try { return global_architecture_thread_map.get(thread); }
		finally  { global_architecture_thread_map_lock.unlock(); }
	}
	public static FrameArchitectureThread get_thread(Thread thread)
	{
		FrameArchitectureThread frame_architecture_thread = try_get_thread(thread);
		if (frame_architecture_thread == null) { throw new ArchitectureException("Thread has not been registered with an Architecture."); }
		return frame_architecture_thread;
	}
	/**
	 * Fails with ArchitectureException when the calling thread was never registered.
	 */
	public static FrameArchitectureThread get_this_thread() { return Architecture.get_thread(Thread.currentThread()); }

	ArchitectureTerminal terminal;
	FrameArchitectureThreadHandler thread_handler;
	/**
	 * Layers keyed by each layer's architecture key, filled by add_layer.
	 */
	public final MapField<Object, FrameLayer> layer = new MapField<Object, FrameLayer>(this);

	/**
	 * Null after init until set_agent_unique_identifier is called.
	 */
	UUID agent_unique_identifier;
	ArchitectureClient client;
	
	@Override
	public void init() { throw new ArchitectureException("must use supported init."); }
	
	/**
	 * Order matters: the terminal and client must exist before the architecture is attached to
	 * itself, because attaching flushes any buffered debug text and packets to them. Until then
	 * debug_print only buffers.
	 */
	@Override
	public void init(Object architecture_key) throws FrameRuntimeException
	{
		super.init(architecture_key);
		
		thread_handler = new FrameArchitectureThreadHandler();
		thread_handler.init();
		
		terminal = new ArchitectureTerminal();
		
		client = new ArchitectureClient(this);
		
		agent_unique_identifier = null;
		
		this.__on_added_to_architecture(this);
		
		// The thread handler learns its architecture only after this object has one.
		thread_handler.__on_added_to_architecture(this);
		
		// Registered globally only once it is fully built.
		add_global_architecture(this);

		debug_log("");
		debug_log("*************************************************************");
		debug_log("**                                                         **");
		debug_log("**          Architecture: constructor complete.            **");
		debug_log("**                                                         **");
		debug_log("*************************************************************");
		debug_log("");
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// UUID
	/////////////////////////////////////////////////////////////////////////////
	
	public void set_agent_unique_identifier(UUID value) { this.agent_unique_identifier = value; }
	public UUID get_agent_unique_identifier() { return this.agent_unique_identifier; }

	/////////////////////////////////////////////////////////////////////////////
	// client
	/////////////////////////////////////////////////////////////////////////////
	
	public ArchitectureClient get_client() { return this.client; }
	
	/////////////////////////////////////////////////////////////////////////////
	// thread_handler
	/////////////////////////////////////////////////////////////////////////////
	
	public FrameArchitectureThreadHandler get_thread_handler() { return this.thread_handler; }
	@Override public ArchitectureTerminal get_terminal() { return terminal; }
	
	/////////////////////////////////////////////////////////////////////////////
	// layers
	/////////////////////////////////////////////////////////////////////////////
	
	public Iterator<FrameLayer> layer_iterator() { return layer.values().iterator(); }

	/**
	 * The layer is stored under its key and its reflective frame is added to the knowledge base
	 * before the layer is told. If that notification throws, the exception is logged and rethrown,
	 * and the earlier additions remain.
	 */
	public void add_layer(FrameLayer layer) throws FrameRuntimeException
	{
		debug_log("Architecture add_layer ("+layer.get_architecture_key()+")");
		try
		{
			this.layer.put(layer.get_architecture_key(), layer);
			this.knowledge_base.add_frame(layer.get_reflective_object_frame());

			debug_log("Architecture add_layer ("+layer.get_architecture_key()+") informing layer of addition.");
			layer.__on_added_to_architecture(this);
			debug_log("Architecture add_layer ("+layer.get_architecture_key()+") done.");
		}
		catch (FrameRuntimeException e) 
		{ 
			debug_log("Architecture add_layer ("+layer.get_architecture_key()+") received FrameException: "+e.toString());
			throw e; 
		}
	}

	/**
	 * Throws rather than returning null for an unknown key.
	 */
	public FrameLayer get_layer(Object architecture_key) throws ArchitectureException
	{
		FrameLayer layer = this.layer.get(architecture_key);
		if (layer == null) { throw new ArchitectureException("Layer ("+architecture_key+") does not exist in Architecture ("+get_architecture_key()+")"); }
	    return layer;
	}

	
	/////////////////////////////////////////////////////////////////////////////
	// resources
	/////////////////////////////////////////////////////////////////////////////
	public FrameResource get_resource(Object layer_key, Object agency_key, Object resource_key) throws ArchitectureException
	{
		FrameLayer layer = this.get_layer(layer_key);
		return layer.get_resource(agency_key, resource_key);
	}
	public Agency get_agency(Object layer_key, Object agency_key) throws ArchitectureException
	{
		FrameLayer layer = this.get_layer(layer_key);
		return layer.get_agency(agency_key);
	}
	
	public Object invoke_architecture_command(String layer_name, String agency_name, String resource_name, String command) { return this.get_layer(layer_name).invoke_layer_command(agency_name, resource_name, command); }
}

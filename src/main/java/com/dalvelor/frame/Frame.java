/*
 * Declares what a frame offers: attribute entries that can be read, added, replaced, removed and
 * tested, each with an overload that adds a type argument. Entries can be walked as Element
 * objects, and a frame can be printed, serialized through FrameSerializable and linked to a
 * knowledge base by a long id. Printing several frames into one output shares a single
 * FramePrintContext, so column, indent and visited-frame state carry across nested frames.
 */
package com.dalvelor.frame;

import com.dalvelor.frame.knowledgebase.FrameKnowledgeBase;
import com.dalvelor.frame.knowledgebase.SimpleFrameKnowledgeBase;
import com.dalvelor.frame.reflect.MetaFrameElement;
import com.dalvelor.frame.reflect.ReflectiveObjectFrame;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public interface Frame extends FrameSerializable {

	/**
	 * Most attribute operations here have a second form below that also takes a type. This matches
	 * the two init forms of Element, which take a key with or without a type key.
	 */
	Object get(Object attribute) throws FrameRuntimeException;

	Object get_type() throws FrameRuntimeException;

	FrameUniqueIdentifier get_unique_id() throws FrameRuntimeException;

	public String simple_type_name() throws FrameRuntimeException;

	/**
	 * There are two ways to walk the same entries: iterator gives them lazily and elements gives
	 * them as a List.
	 */
	Iterator<Element> iterator() throws FrameRuntimeException;

	List<Element> elements()
		throws FrameRuntimeException;

	void add(Object attribute, Object value)
		throws FrameRuntimeException;

	void remove(Object attribute, Object value)
		throws FrameRuntimeException;
		
	void set(Object attribute, Object new_value)
		throws FrameRuntimeException;

	public boolean contains(
			Object attribute
			, Object value
			);

	Object get(
			Object attribute
			, Object type
		) throws FrameRuntimeException;

	List<Object> get_elements(
			Object attribute
			, Object type
			);

	Iterator<Object> get_iterator(
			Object attribute
			);

	Iterator<Object> get_iterator(
			Object attribute
			, Object type
			);

	public boolean contains(
			Object attribute
			, Object type
			, Object value
			);

	void add(
			Object attribute
			, Object type
			, Object value
			) throws FrameRuntimeException;

	void set(
			Object attribute
			, Object type
			, Object value
			) throws FrameRuntimeException;

	void remove(
			Object attribute
			, Object type
			, Object value
			) throws FrameRuntimeException;

	public void print() throws FrameRuntimeException, IOException;

	public void println() throws FrameRuntimeException, IOException;

	public void print_to_stream(OutputStream out) throws FrameRuntimeException, IOException;

	/**
	 * Nested values should be printed through the context passed in, not a fresh one, so that
	 * indentation and visited frames stay consistent. Unlike the other print methods, this one
	 * declares only IOException.
	 */
	public void print_to_stream_with_context(
			FramePrintContext
			print_context)
	throws IOException;

	/**
	 * The inform_ and know_of_ methods each take the knowledge base and a long id.
	 * know_of_remove_from_knowledge_base takes the concrete SimpleFrameKnowledgeBase instead of
	 * the FrameKnowledgeBase interface, so callers must hold that type.
	 */
	void inform_knowledge_base_of_add(
			FrameKnowledgeBase knowledge_base
			, long new_fkb_uid
			)
		throws FrameRuntimeException;

	void inform_knowledge_base_of_remove(
			FrameKnowledgeBase knowledge_base
			, long new_fkb_uid
			)
		throws FrameRuntimeException;

	void know_of_add_to_knowledge_base(
			FrameKnowledgeBase knowledge_base
			, long new_fkb_uid
			)
		throws FrameRuntimeException;

	void know_of_remove_from_knowledge_base(
			SimpleFrameKnowledgeBase knowledge_base
			, long new_fkb_uid
			)
		throws FrameRuntimeException;

	/**
	 * One entry of a frame: its key, an optional type key, its value and the frame that owns it,
	 * all set through one of the init forms. An Element is itself FrameSerializable.
	 */
	public interface Element extends FrameSerializable {

		void init(
				Frame frame
				, Object               key
				, Object               value
				);

		void init(
				Frame frame
				, Object               key
				, Object               type_key
				, Object               value
				);

		Object get_key();

		Object get_type_key();

		Object get_value();

		Frame get_frame();

		ReflectiveObjectFrame get_reflective_object_frame();

	}

// --------------------------------------------------------------------------
// Meta Knowledge section.
// --------------------------------------------------------------------------
	Element get_knowledge_element(
			Object key
			, Object value
			);

	Element get_knowledge_element(
			Object key
			, Object type
			, Object value
			);

	/**
	 * Takes the same key, type and value arguments as get_knowledge_element but returns the
	 * MetaFrameElement type from the reflect package.
	 */
	MetaFrameElement get_meta_knowledge_element(
			Object key
			, Object value
			);

	MetaFrameElement get_meta_knowledge_element(
			Object key
			, Object type
			, Object value
			);

}

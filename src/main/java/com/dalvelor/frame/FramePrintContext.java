/*
 * Holds the state for writing a tree of frames and values as text to one OutputStream: the current
 * column, a stack of indent widths and the set of frames already printed. print_object chooses a
 * text form by the value's runtime type, and nested frames and reflective objects pass the same
 * context back in. Lists push an indent equal to the column just after their opening bracket, so
 * later items line up under the first one.
 */
package com.dalvelor.frame;

import com.dalvelor.frame.reflect.ReflectiveObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;

public class FramePrintContext  {

	OutputStream out;
	Set<Frame> visited_frame_set;
	/**
	 * Current output column. It is reset to 0 by a newline and raised by one for every other
	 * character written through print_string.
	 */
	int x;
	/**
	 * Each open list pushes one entry. The top entry is the indent in force, and an empty stack
	 * means indent 0.
	 */
	Stack<Integer> indent_stack;

	/**
	 * This is a non-thread-safe operation.
	 */
	public FramePrintContext(OutputStream out)
	{
		this.out = out;

		this.visited_frame_set = new HashSet<Frame>();

		this.x = 0;
		this.indent_stack = new Stack<Integer>();
	}

	/**
	 * This is a non-thread-safe operation.
	 */
	public OutputStream get_out()
	{
		return this.out;
	}

	/**
	 * This is a non-thread-safe operation.
	 */
	public boolean have_visited_frame(Frame frame)
	{
		// Relies on the Frame implementation's equals and hashCode, because the set is a HashSet.
		return this.visited_frame_set.contains(frame);
	}

	/**
	 * This is a non-thread-safe operation.
	 */
	public void know_visited_frame(Frame frame)
	{
		this.visited_frame_set.add(frame);
	}

	/**
	 * This is a non-thread-safe operation.
	 */
	public int get_x()
	{
		return this.x;
	}

	/**
	 * This is a non-thread-safe operation.
	 */
	public int get_indent()
	{
		return this.indent_stack.empty() ? 0 : this.indent_stack.peek();
	}

	/**
	 * This is a non-thread-safe operation.
	 */
	public void push_indent(int indent)
	{
		this.indent_stack.push(indent);
	}

	/**
	 * This is a non-thread-safe operation.
	 */
	public void pop_indent()
	{
		this.indent_stack.pop();
	}

	/**
	 * This is a non-thread-safe operation.
	 */
	public void print_string(
			String str
			)
		throws IOException
	{
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);

			if (c == '\n')
			{
				this.x = 0;
			}
			else
			{
				// A surrogate pair raises x only once, because the low half is skipped below.
				this.x++;
			}

			// Each code point is encoded on its own with the platform default charset, so a
			// surrogate pair is written as one character.
			if (Character.isHighSurrogate(c) && i + 1 < str.length())
			{
				this.out.write(str.substring(i, i + 2).getBytes());
				i++;
				continue;
			}
			this.out.write(
					Character.valueOf(c).toString().getBytes()
					);
		}
	}

	/**
	 * This is a non-thread-safe operation.
	 */
	public void print_space(
			int count
			)
		throws IOException
	{
		for (int i = 0; i < count; i++)
		{
			this.print_string(" ");
		}
	}

	/**
	 * This is a non-thread-safe operation.
	 */
	public void print_indent()
		throws IOException
	{
		int indent = this.get_indent();

		for (int i = 0; i < indent; i++)
		{
			this.print_string(" ");
		}
	}

// --------------------------------------------------------------------------
// True Base operations section.
// --------------------------------------------------------------------------
	private static void LinkedList__print_to_stream_with_context(
			LinkedList<?> linked_list,
			FramePrintContext print_context
			)
		throws FrameRuntimeException, IOException
	{
		boolean first_time = true;

		// Suppose the list starts at column 4. The "[" is then written at column 4 and the first
		// item at column 5. Each later item goes on a new line padded with 5 spaces, so it lines
		// up under the first item. Nested lists push their own indent the same way.
		print_context.push_indent(print_context.get_x() + 1);
		{
			try
			{
				print_context.print_string("[");

				Iterator<?> iterator = linked_list.iterator();
				while (iterator.hasNext())
				{
					if (!first_time)
					{
						print_context.print_string("\n");
						print_context.print_indent();
					}
					else
					{
						first_time = false;
					}

					Object subvalue = iterator.next();
					Object__print_to_stream_with_context(
							subvalue,
							print_context
							);
				}

				print_context.print_string("]");
			}
			finally
			{
				// Popping in finally keeps the stack balanced if printing an item throws, so the
				// enclosing list's indent is restored.
				print_context.pop_indent();
			}
		}
	}

	public void print_already_visited()
		throws IOException
	{
		// Symbol "<>" has no space, so it goes through the default branch and is written as <>
		// without bars.
		this.print_object(new Symbol("<>"));
	}

	private static void Object__print_to_stream_with_context(
			Object value,
			FramePrintContext print_context
			)
		throws FrameRuntimeException, IOException
	{
		// The branches are tested in order, so a value is printed by the first type it matches.
		// null prints as ().
		if (value == null)
		{
			print_context.print_string("()");
		}
		else if (value instanceof Frame)
		{
			Frame frame_value = (Frame)value;

			frame_value.print_to_stream_with_context(
					print_context
					);
		}
		else if (value instanceof String)
		{
			String string_value = (String)value;

			// Double quotes inside the string are written with a backslash before them; other
			// characters are written as they are.
			print_context.print_string(
					"\""
					+ string_value.replace("\"", "\\\"")
					+ "\""
					);
		}
		else if (value instanceof LinkedList< ? >)
		{
			LinkedList< ? > linked_list_value = (LinkedList< ? >)value;

			try
			{
				LinkedList__print_to_stream_with_context(
						linked_list_value,
						print_context
						);
			}
			catch (FrameRuntimeException ex)
			{
				// Anything the list wrote before the failure stays in the output, with
				// "<FrameException>" added after it.
				ex.printStackTrace();

				print_context.print_string("<FrameException>");
			}
		}
		else if (value instanceof Long)
		{
			// Suffixes separate boxed types that print the same way: for example, Long 7 prints
			// 7L, Float 1.5 prints 1.5f and Character a prints 'a'.
			print_context.print_string(
					value + "L"
					);
		}
		else if (value instanceof Float)
		{
			print_context.print_string(
					value + "f"
					);
		}
		else if (value instanceof Character)
		{
			print_context.print_string(
					"'" + value + "'"
					);
		}
		else if (value instanceof ReflectiveObject)
		{
			((ReflectiveObject)value)
				.print_to_stream_with_context(
					print_context
					);
		}
		else
		{
			print_context.print_string(
					"" + value
					);
		}
	}

	public void print_object(
			Object value
			)
		throws FrameRuntimeException, IOException
	{
		FramePrintContext.Object__print_to_stream_with_context(
				value
				, this
				);
	}

}

/*
 * Append-only text store that splits its contents into lines on '\n' and renders them into
 * fixed-width rows. A lazily extended array of line start offsets is brought up to date before
 * each read. Public methods hold the lock, while the _thread_unsafe variants expect the caller to
 * hold it.
 */
package com.dalvelor.frame.architecture;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ArchitectureTerminal
{
	Lock lock;
	String terminal_string;
	/**
	 * Start offset of each line; the array is never empty, and entry 0 is always 0.
	 */
	int[] line_index;
	
	public ArchitectureTerminal()
	{
		lock = new  ReentrantLock();
		terminal_string = "";
		line_index      = new int[1];
		line_index[0]   = 0;
	}
	
	public int get_line_count() 
	{ 
		lock.lock();
		try 
		{ 
			this.update_line_index(); 
			// One more than the number of newlines, so empty text counts as one line.
			return line_index.length; 
		}
		finally  { lock.unlock(); }
	}
	
	public String get_line_thread_unsafe(int index) 
	{
		this.update_line_index();
		if (index < 0) { return ""; }
		if (index >= this.line_index.length) { return ""; }
		// A line keeps its trailing newline: for "ab\ncd" the starts are 0 and 3, giving "ab\n"
		// and "cd".
		if (index < (this.line_index.length-1)) { return terminal_string.substring(line_index[index], line_index[index+1]); }
		return terminal_string.substring(line_index[index]);
	}
	public String get_line(int index) 
	{
		lock.lock();
		try 
		{ 
			return this.get_line_thread_unsafe(index);
		}
		finally  { lock.unlock(); }
	}

	public String[] get_lines_thread_unsafe(int first_index, int len) 
	{
		this.update_line_index();
		
		String[] lines = new String[len];
		
		for (int i = 0; i < len; i++) 
		{ 
			lines[i] = this.get_line_thread_unsafe(first_index + i); 
		}

		return lines;
	}
	public String[] get_lines(int first_index, int len) 
	{
		lock.lock();
		try 
		{ 
			return this.get_lines_thread_unsafe(first_index, len);
		}
		finally  { lock.unlock(); }
	}
	
	private void lengthen_line_index(int new_length)
	{
		int[] old_line_index = line_index;
		line_index = new int[new_length];
		System.arraycopy(old_line_index, 0, line_index, 0, old_line_index.length);
	}
	private void update_line_index() 
	{
		// Rescans from the last line's start, where no newline has been found yet, so only new
		// text adds entries.
		int i = line_index[line_index.length-1];
		
		String t = terminal_string;
		int len = t.length();
		for (; i < len; i++) 
		{
			char c = t.charAt(i);
			
			// The array grows by one per newline, copying it each time.
			if (c == '\n') { int[] old_line_index = line_index; lengthen_line_index(old_line_index.length+1); line_index[old_line_index.length] = i + 1; }
		}
	}
	
	
	public void add_string_thread_unsafe(String string)
	{
		this.terminal_string += string;
	}
	public void add_string(String string)
	{
		lock.lock();
		try 
		{ 
			this.add_string_thread_unsafe(string);
		}
		finally  { lock.unlock(); }
	}

	public String get_terminal_string_thread_unsafe() { return this.terminal_string; }
	public String get_terminal_string()     
	{
		lock.lock();
		try 
		{ 
			return this.get_terminal_string_thread_unsafe();
		}
		finally  { lock.unlock(); }
	}

	public String[] get_render_strings_thread_unsafe(int top_line_index, int terminal_len, int num_render_strings)
	{
		this.update_line_index();
		
		// The lock is reentrant, so this locked call still works when reached through
		// get_render_strings.
		String t = this.get_terminal_string();
		String[] render_strings = new String[num_render_strings]; 
		
		for (int j = 0; j < num_render_strings; j++) { render_strings[j] = ""; }
		
		int t_index = 0;
		int r_index = 0;
		// A negative top leaves that many blank rows first: -2 puts the first line in row 2. A
		// non-negative top must be below get_line_count().
		if (top_line_index < 0) { r_index -= top_line_index; } else { t_index = this.line_index[top_line_index]; }
		
		for (int i = t_index; i < t.length() && r_index < num_render_strings; i++)
		{
			char c = t.charAt(i);
			
			if (c == '\n') { r_index++; continue; }

			if (c == '\t')
			{
				int l = render_strings[r_index].length();
				// For l = 5 this gives 8, and for l = 8 it gives 16. A stop at or past the width
				// starts a new row without padding.
				int desired_tab_width = ((l >> 3) + 1) << 3; // bit fiddling to get the next tab stop (multiple of 8).
				if (desired_tab_width >= terminal_len) { r_index++; continue; }
				
				for (int step = l; step < desired_tab_width; step++) 
				{
					render_strings[r_index] += ' ';
				}
				continue;
			}
			
			render_strings[r_index] += c;
			
			// A full row wraps: with width 10, the eleventh character starts the next row.
			if (render_strings[r_index].length() >= terminal_len) { r_index++; }
		}
		
		return render_strings;
	}	
	public String[] get_render_strings(int top_line_index, int terminal_len, int num_render_strings)
	{
		lock.lock();
		try 
		{ 
			return this.get_render_strings_thread_unsafe(top_line_index, terminal_len, num_render_strings);
		}
		finally  { lock.unlock(); }
	}

	public static int string__count_lines(String string)
	{
		if (string == null) return 0;
		if (string.length() == 0) return 0;
		
		int count = 1;
		int len = string.length();
		for (int index = 0; index < len; index++)
		{
			char c = string.charAt(index);
			// "\r\n" counts once, a lone "\r" or "\n" counts once each, and a trailing break adds
			// an empty last line: "a\r\nb" and "a\n" both give 2.
			if      (c == '\r') { count++; if (index+1 < len && string.charAt(index+1) == '\n') { index++; } } // windows or mac
			else if (c == '\n') { count++; } // unix
		}
		
		return count;
	}
}

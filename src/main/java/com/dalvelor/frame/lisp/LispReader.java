/*
 * Parses one Lisp expression from bytes decoded as UTF-8. Lists become Cons chains, "..." becomes
 * a String, and |...| or bare words become Symbols; bare words that read as true, false or a
 * number become a Boolean, Integer or BigDecimal instead. The character-level readers set a mark
 * on the FrameInputStream before consuming. If the input runs out mid-expression, they revert to
 * that mark and rethrow NoCharacterWaitingLispReaderException, so a later call can retry the same
 * expression from its start. try_read_from_frame_input_stream dispatches on the first
 * non-whitespace character and recurses through try_read_list for nested lists.
 */
package com.dalvelor.frame.lisp;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.packet.FrameInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class LispReader {
	public static final Symbol TRUE = new Symbol("true");
	public static final Symbol FALSE = new Symbol("false");
	
	/**
	 * Any read count other than 1 is reported as NoCharacterWaitingLispReaderException, so callers
	 * never see the end of input as a value.
	 */
	public static byte try_read_byte(FrameInputStream in) throws NoCharacterWaitingLispReaderException, IOException {
		byte[] byte_buffer = new byte[1];
		if(in.read(byte_buffer, 0, 1) != 1) {
			throw new NoCharacterWaitingLispReaderException();
		}
		return byte_buffer[0];
	}

	public static char try_read_char(FrameInputStream in) throws NoCharacterWaitingLispReaderException, IOException {
		/*
		 * Bytes  Byte 1  Byte 2  Byte 3  Byte 4
		 * 1      0xxxxxxx
		 * 2      110xxxxx 10xxxxxx
		 * 3      1110xxxx 10xxxxxx 10xxxxxx
		 * 4      11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
		 */
		in.mark();
		try {
			char char_value;
			int bytes[] = new int[4];
			// The lead byte is masked to 0..255 so the range tests below work on Java's signed
			// byte.
			bytes[0] = (int) try_read_byte(in) & 0xff;
			if(bytes[0] <= 0x7f) { // then ASCII
				char_value = (char) bytes[0];
			} else if((bytes[0] & 0xE0) == 0xC0) { // then UTF char code 0080 - 07FF (two byte)
				bytes[1] = (int) try_read_byte(in);
				// Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
				char_value = (char) ((bytes[0] & 0x1F) << 6 | (bytes[1] & 0x3F));
			} else if((bytes[0] & 0xF0 ) == 0xE0) { // then UTF char code 0800 - FFFF (three byte)
				bytes[1] = (int) try_read_byte(in);
				bytes[2] = (int) try_read_byte(in);
				char_value = (char) ((bytes[0] & 0xF) << 12 | (bytes[1] & 0x3F) << 6 | (bytes[2] & 0x3F));
			} else if((bytes[0] & 0xF8) == 0xF0) { // then UTF char code 010000 - 10FFFF (four byte), truncated to a char
				bytes[1] = (int) try_read_byte(in);
				bytes[2] = (int) try_read_byte(in);
				bytes[3] = (int) try_read_byte(in);
				char_value = (char) ((bytes[0] & 0x7) << 18 | (bytes[1] & 0x3F) << 12 | (bytes[2] & 0x3F) << 6 | (bytes[3] & 0x3F));
			} else {
				// Any other lead byte, such as a stray continuation byte 10xxxxxx, yields this
				// fallback char and reads nothing more.
				char_value = (char) 65533;
			}
			// The bytes stay consumed; an enclosing mark takes their records.
			in.unmark();
			return char_value;
		}
		catch(NoCharacterWaitingLispReaderException e) {
			/* revert partial reads when the input runs out */
			in.revert_to_mark();
			throw e;
		}
	}

	/**
	 * Returns null for "()" and otherwise a Cons chain built front to back through iter; e.g. "(a
	 * 1)" gives cells holding Symbol a and Integer 1. The nested read consumes the closing ')' and
	 * signals it with EndOfListLispReaderException.
	 */
	public static Object try_read_list(FrameInputStream in) throws IOException, NoCharacterWaitingLispReaderException, SyntaxLispReaderException {
		Cons new_list = null;
		in.mark();
		boolean marked = true;
		try {
			char ch = try_read_char(in);
			if(ch != '(') {
				throw new FrameRuntimeException("Syntax error reading list.");
			}
			Cons iter = null;
			boolean done = false;
			while(!done) {
				Object o = null;
				try {
					o = try_read_from_frame_input_stream(in);
				}
				catch(EndOfListLispReaderException e) {
					done = true;
				}
				if(!done) {
					Cons new_cons = new Cons();
					new_cons.init(o, null);
					if(new_list == null) {
						new_list = new_cons;
					} else {
						iter.set_cdr(new_cons);
					}
					iter = new_cons;
				}
			}
			in.unmark();
			return new_list;
		}
		catch(NoCharacterWaitingLispReaderException e) {
			if(marked) {
				in.revert_to_mark();
			}
			throw e;
		}
	}

	/**
	 * Reads up to the next '"' with no escape handling, so a string cannot contain a double quote;
	 * the result excludes both quotes.
	 */
	public static Object try_read_string(FrameInputStream in) throws SyntaxLispReaderException, IOException, NoCharacterWaitingLispReaderException {
		StringBuilder string_builder = new StringBuilder();
		in.mark();
		boolean marked = true;
		try {
			char ch = try_read_char(in);
			if(ch != '\"') {
				throw new FrameRuntimeException("Syntax error reading string.");
			}
			boolean done = false;
			while(!done) {
				char ch1 = try_read_char(in);
				if(ch1 == '\"') {
					done = true;
				} else {
					string_builder.append(ch1);
				}
			}
			in.unmark();
		}
		catch(NoCharacterWaitingLispReaderException e) {
			if(marked) {
				in.revert_to_mark();
			}
			throw e;
		}
		return string_builder.toString();
	}

	/**
	 * Works like try_read_string but is delimited by '|', so the symbol may hold spaces or
	 * parentheses; e.g. |a b| gives a Symbol named "a b".
	 */
	public static Object try_read_quoted_symbol(FrameInputStream in) throws SyntaxLispReaderException, IOException, NoCharacterWaitingLispReaderException {
		StringBuilder string_builder = new StringBuilder();
		in.mark();
		boolean marked = true;
		try {
			char ch = try_read_char(in);
			if(ch != '|') {
				throw new FrameRuntimeException("Syntax error reading quoted symbol.");
			}
			boolean done = false;
			while(!done) {
				char ch1 = try_read_char(in);
				if(ch1 == '|') {
					done = true;
				} else {
					string_builder.append(ch1);
				}
			}
			in.unmark();
		}
		catch(NoCharacterWaitingLispReaderException e) {
			if(marked) {
				in.revert_to_mark();
			}
			throw e;
		}
		return new Symbol(string_builder.toString());
	}

	/**
	 * Each character gets its own mark so the delimiter that ends the symbol can be put back for
	 * the caller; e.g. in "(x)" the ')' still reaches the list reader. Input that ends before any
	 * delimiter reverts the whole symbol.
	 */
	public static Object try_read_symbol(FrameInputStream in) throws SyntaxLispReaderException, IOException, NoCharacterWaitingLispReaderException {
		StringBuilder string_builder = new StringBuilder();
		in.mark();
		boolean marked = true;
		boolean done = false;
		while(!done) {
			try {
				in.mark();
				char ch = try_read_char(in);
				if(ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t' || ch == '(' || ch == ')' || ch == '|' || ch == '\"') {
					in.revert_to_mark();
					done = true;
				} else {
					in.unmark();
					string_builder.append(ch);
				}
			}
			catch(NoCharacterWaitingLispReaderException e) {
				// The character's own mark goes first, then the symbol's.
				in.revert_to_mark();
				if(marked) {
					in.revert_to_mark();
				}
				throw e;
			}
		}
		in.unmark();
		return new Symbol(string_builder.toString());
	}

	/**
	 * Returns the next expression, or throws EndOfListLispReaderException when it meets ')'.
	 */
	public static Object try_read_from_frame_input_stream(FrameInputStream in) throws IOException, NoCharacterWaitingLispReaderException, EndOfListLispReaderException, SyntaxLispReaderException {
		Object expr = null;
		in.mark();
		boolean marked = true;
		try {
			char ch;
			do {
				// Whitespace stays consumed, so the mark stands just before the expression.
				in.unmark();
				in.mark();
				ch = try_read_char(in);
			} while(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n'); // eat whitespace
			if(ch == '(') {
				// The sub-reader must see the opening character again and sets its own mark;
				// clearing marked stops this catch from reverting a second time.
				in.revert_to_mark();
				marked = false;
				expr = try_read_list(in);
			} else if(ch == ')') {
				// A ')' here ends the enclosing list in try_read_list; at top level it reaches the
				// caller. It stays consumed.
				in.unmark();
				throw new EndOfListLispReaderException();
			} else if(ch == '\"') {
				in.revert_to_mark();
				marked = false;
				expr = try_read_string(in);
			} else if(ch == '|') {
				in.revert_to_mark();
				marked = false;
				expr = try_read_quoted_symbol(in);
			} else {
				try {
					in.revert_to_mark();
					marked = false;
					expr = try_read_symbol(in);
					if(Cons.equals(expr, TRUE)) {
						expr = true;
					} else if(Cons.equals(expr, FALSE)) {
						expr = false;
					} else {
						// test for numerical values
						try {
							// Text that is not an integer, or is outside int range, falls through
							// to BigDecimal: "3000000000" and "1.5" become BigDecimal, and "08"
							// fails as octal but becomes BigDecimal 8.
							expr = Integer.decode(expr.toString()); // 0x or # = hex, leading 0 = octal
						}
						catch(NumberFormatException e1) {
							try {
								expr = new BigDecimal(expr.toString());
							}
							catch(NumberFormatException e2) {
								// not a number; keep the symbol
							}
						}
					}
				}
				catch(SyntaxLispReaderException e) {
					// Any syntax failure while reading a bare word is reported with this single
					// message.
					throw new SyntaxLispReaderException("Unknown expression type.");
				}
			}
			return expr;
		}
		catch(NoCharacterWaitingLispReaderException e) {
			if(marked) {
				in.revert_to_mark();
			}
			throw e;
		}
	}

	/**
	 * Encodes as UTF-8 to match try_read_char and reads only the first expression; any text after
	 * it is not read.
	 */
	public static Object try_read_from_string(String string) throws NoCharacterWaitingLispReaderException, EndOfListLispReaderException, IOException, SyntaxLispReaderException {
		byte[] utf8_byte_array = string.getBytes("UTF-8");
		ByteArrayInputStream byte_array_input_stream = new ByteArrayInputStream(utf8_byte_array);
		FrameInputStream in = new FrameInputStream(byte_array_input_stream);
		return try_read_from_frame_input_stream(in);
	}

	public Object try_read(FrameInputStream in) throws NoCharacterWaitingLispReaderException, EndOfListLispReaderException, IOException, SyntaxLispReaderException {
		return try_read_from_frame_input_stream(in);
	}

	public Object try_read(String string) throws NoCharacterWaitingLispReaderException, EndOfListLispReaderException, IOException, SyntaxLispReaderException {
		return try_read_from_string(string);
	}
}

/*
 * Resolves symbolic labels in a flat list of instruction forms. compile_program first runs
 * extract_labels, which removes each label form and maps its name to the list cell after it. It
 * then runs replace_label_references, which rewrites jump forms to Continuation's symbols and puts
 * that cell in place of the name. All labels must be collected before references are rewritten, so
 * that a jump to a later label still finds its target. Both steps return the possibly new list
 * head and whether anything changed.
 */
package com.dalvelor.frame.lisp;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.Symbol;

import java.util.HashMap;
import java.util.Map;

public class CompileLabels
{
	public static final Symbol label_symbol           = new Symbol("compile:label");
	public static final Symbol jump_label_symbol      = new Symbol("compile:jump_label");
	public static final Symbol iftruejump_symbol      = new Symbol("compile:iftruejump");

	/**
	 * Example: for (a (label L) b), L maps to the cell holding b and the list becomes (a b). A
	 * label that is the first form moves the head to the rest, a label at the end maps to null,
	 * and a repeated name keeps the later cell.
	 */
	static public Object[] extract_labels(Cons program, Map<Symbol, Cons> label_map)
	{
		boolean did_something = false;

		Cons prev = null;
		for(Cons iter = program; iter != null; iter = (Cons) Cons.cons__cdr(iter))
		{
			Object expression = Cons.cons__car(iter);
			Cons rest = (Cons) Cons.cons__cdr(iter);

			if(expression instanceof Cons)
			{
				Cons cons_expression = (Cons) expression;
				Object command = Cons.cons__car(cons_expression);

				if(command.equals(label_symbol))
				{
					did_something = true;

					Cons args = (Cons) Cons.cons__cdr(cons_expression);

					// The form must have exactly two elements, the label symbol and one name, and
					// that name is then cast to Symbol.
					if(Cons.length(cons_expression) != 2)
						throw new FrameRuntimeException("label compile command requires exactly one argument.");

					Symbol label_name = (Symbol) Cons.cons__car(args);

					label_map.put(label_name, rest);

					if(prev == null) {	program = rest;	}
										else          prev.set_cdr(rest);
					// prev stays on the cell before the removed label.
					continue;
				} // if
			} // if

			prev = iter;
		} // for

		Object[] return_values = { program, did_something };

		return return_values;
	}

	/**
	 * Edits matching forms in place, so the head never changes. A name missing from label_map gets
	 * a null target.
	 */
	static public Object[] replace_label_references(Cons program, Map<Symbol, Cons> label_map)
	{
		boolean did_something = false;

		for(Cons iter = program; iter != null; iter = (Cons) Cons.cons__cdr(iter))
		{
			Object expression = Cons.cons__car(iter);

			if(expression instanceof Cons)
			{
				Cons cons_expression = (Cons) expression;
				Object command = Cons.cons__car(cons_expression);

				if(command.equals(jump_label_symbol))
				{
					did_something = true;

					Cons args = (Cons) Cons.cons__cdr(cons_expression);

					if(Cons.length(cons_expression) != 2)
						throw new FrameRuntimeException("jump_label instruction requires exactly one argument.");

					Symbol label_name = (Symbol) Cons.cons__car(args);

					Cons label_location = label_map.get(label_name);

					// After this the form reads (Continuation symbol, target cell), so the target
					// is held directly instead of being looked up by name.
					cons_expression.set_car(Continuation.jump_label_symbol);
					((Cons) Cons.cons__cdr(cons_expression)).set_car(label_location);
				}
				else if(command.equals(iftruejump_symbol))
				{
					did_something = true;

					Cons args = (Cons) Cons.cons__cdr(cons_expression);

					if(Cons.length(cons_expression) != 2)
						throw new FrameRuntimeException("iftruejump instruction requires exactly one argument.");

					Symbol label_name = (Symbol) Cons.cons__car(args);

					Cons label_location = label_map.get(label_name);

					cons_expression.set_car(Continuation.iftruejump_symbol);
					((Cons) Cons.cons__cdr(cons_expression)).set_car(label_location);
				} // if
			} // if
		} // for

		Object[] return_values = { program, did_something };

		return return_values;
	}

	static public Object[] compile_program(Cons program)
	{
		boolean did_something = false;

		Map<Symbol, Cons> label_map = new HashMap<Symbol, Cons>();

		Object[] return_values;

		return_values = extract_labels(program, label_map);
		Cons extracted_program = (Cons) return_values[0];
		if(did_something || (boolean) return_values[1]) { did_something = true; } else { did_something = false; }

		return_values = replace_label_references(extracted_program, label_map);
		Cons replaced_program = (Cons) return_values[0];
		if(did_something || (boolean) return_values[1]) { did_something = true; } else { did_something = false; }

		// Reuses the array returned by replace_label_references, and the flag is true if either
		// step changed the list.
		return_values[0] = replaced_program;
		return_values[1] = did_something;

		return return_values;
	}
}

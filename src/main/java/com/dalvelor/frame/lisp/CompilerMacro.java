/*
 * Expands two macro forms inside a flat instruction list. A rawcode form is replaced by its own
 * arguments, spliced into the list. An if form becomes a labelled branch sequence whose labels
 * CompileLabels.compile_program resolves before it is spliced in. flatten_compiler_macros repeats
 * one expansion pass plus a label pass until neither reports a change, so macros that appear
 * inside an expansion are handled on a later pass. Debug text is printed to standard output along
 * the way.
 */
package com.dalvelor.frame.lisp;

import com.dalvelor.frame.Symbol;

public class CompilerMacro {
	public static final Symbol rawcode_symbol = new Symbol("compiler_macro:rawcode");
	public static final Symbol if_symbol      = new Symbol("compiler_macro:if");

	/**
	 * index counts the cells kept so far, so index 0 means no earlier cell exists and removing a
	 * form must move the head. After a splice the loop moves on from the spliced-in first element,
	 * so that element is examined again only on the next pass.
	 */
	static public Object[] flatten_compiler_macros_once(Cons program) {
		boolean program_modified = false;

		int index = 0;

		Cons prev = null;
		for(Cons iter = program; iter != null; iter = (Cons) Cons.cons__cdr(iter)) {
			Object expression = Cons.cons__car(iter);

			if(expression instanceof Cons) {
				Cons cons_expression = (Cons) expression;
				Object command = Cons.cons__car(cons_expression);

				if(rawcode_symbol.equals(command)) {
					program_modified = true;

					Cons args = (Cons) Cons.cons__cdr(cons_expression);

					// Example: (a (rawcode x y) b) appends (b) to the argument list, giving (x y
					// b). It then copies x and (y b) into the macro's cell, leaving (a x y b).
					if(args != null) {
						Cons.conslist__set_cdr(args, Cons.cons__cdr(iter));

						// Written into the macro's own cell, so the cell before it stays linked.
						iter.set_car(Cons.cons__car(args));
						iter.set_cdr(Cons.cons__cdr(args));
					} // if

					else
					{
						// A rawcode form with no arguments simply drops its cell.
						if(index == 0)
							program = (Cons) Cons.cons__cdr(iter);
						else
							prev.set_cdr(Cons.cons__cdr(iter));
						// prev stays on the cell before the removed form.
						continue;
					} // else
				}
				else if(if_symbol.equals(command)) {
					program_modified = true;

					// The if form is (if cond true_expr false forms...), so the false branch may
					// hold any number of forms.
					final Object condition_expression  = Cons.cons__car(Cons.cons__cdr(cons_expression));
					final Object true_expression       = Cons.cons__car(Cons.cons__cdr(Cons.cons__cdr(cons_expression)));
					final Object false_program         = Cons.cons__cdr(Cons.cons__cdr(Cons.cons__cdr(cons_expression)));

					// Builds: cond, iftruejump true_branch_label, false forms, jump_label
					// done_label, label true_branch_label, true_expr, label done_label, nop. With no
					// false forms, the jump follows the iftruejump directly.
					final Cons args = Cons.new_list(condition_expression, Cons.new_list(CompileLabels.iftruejump_symbol, new Symbol("true_branch_label")));
					Cons.conslist__set_cdr(args, false_program);

					Cons.conslist__set_cdr(args, Cons.new_list(
															Cons.new_list(CompileLabels.jump_label_symbol, new Symbol("done_label")),
						                                                    Cons.new_list(CompileLabels.label_symbol     , new Symbol("true_branch_label")),
						                                                                    true_expression,
						                                                    Cons.new_list(CompileLabels.label_symbol     , new Symbol("done_label")),
						                                                    Cons.new_list(         Continuation.nop_symbol)
						                                                  ));

					System.out.print("\n    if subprogram = " + args);

					// Labels are resolved within this subprogram alone, so its jumps point at its
					// own cells, and those cells are reused when it is spliced in below.
					Object[] args_compile_return_values = CompileLabels.compile_program(args);
					
					Cons compiled_args = (Cons) args_compile_return_values[0];
					if(program_modified || (boolean) args_compile_return_values[1]) { program_modified = true; } else { program_modified = false; }

					if(compiled_args != null) {
						// Hangs the remainder of the outer list after the subprogram's last form,
						// the nop.
						Cons.conslist__set_cdr(compiled_args, Cons.cons__cdr(iter));

						// Written into the macro's own cell, so a label that points at it sees the
						// expansion.
						iter.set_car(Cons.cons__car(compiled_args));
						iter.set_cdr(Cons.cons__cdr(compiled_args));
					} // if

					else
					{
						if(index == 0)
							program = (Cons) Cons.cons__cdr(iter);
						else
							prev.set_cdr(Cons.cons__cdr(iter));
						continue;
					} // else
				} // if
			} // if

			// prev becomes this cell, which holds an expansion in place when there was one.
			prev = iter;
			index++;
		} // for

		Object[] return_values = { program, program_modified };

		return return_values;
	}
	
	/**
	 * Each round expands once and then resolves labels over the whole list. The loop stops only
	 * after a round in which neither step reports a change, and the returned flag is true if any
	 * round changed something.
	 */
	static public Object[] flatten_compiler_macros(Cons program) {
		boolean program_modified = false;

		boolean program_modified_this_loop;

		Object[] return_values;

		do {
			program_modified_this_loop = false;

			System.out.print("\n    flatten_compiler_macros debug 1 = " + program);

			return_values = flatten_compiler_macros_once(program);

			Cons once_program = (Cons) return_values[0];
			if(program_modified_this_loop || (boolean) return_values[1]) { program_modified_this_loop = true; } else { program_modified_this_loop = false; }

			System.out.print("\n    flatten_compiler_macros debug 3 = " + once_program);

			return_values = CompileLabels.compile_program(once_program);

			program = (Cons) return_values[0];
			if(program_modified_this_loop || (boolean) return_values[1]) { program_modified_this_loop = true; } else { program_modified_this_loop = false; }

			System.out.print("\n    flatten_compiler_macros debug 4 = " + program);

			if(program_modified || program_modified_this_loop) { program_modified = true; } else { program_modified = false; }
		} while (program_modified_this_loop);

		return_values = new Object[] { program, program_modified };

		return return_values;
	} // fun
} // class

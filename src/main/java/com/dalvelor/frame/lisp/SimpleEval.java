/*
 * Evaluates an expression against a single Environment that only init assigns, so init must run
 * before any eval that defines, assigns, builds a lambda or looks up a symbol. A Cons is accepted
 * only when its head is quote, define, = or lambda, and any other head throws. Symbols are looked
 * up in the environment, and any other value evaluates to itself. eval_string reads an expression
 * with LispReader and passes it to eval.
 */
package com.dalvelor.frame.lisp;

import com.dalvelor.frame.FrameRuntimeException;
import com.dalvelor.frame.Symbol;

import java.io.IOException;

/**
 * A very simple Lisp evaluator that handles quote, define, assignment (=) and lambda in a single global environment.
 */
public class SimpleEval {
	public static final Symbol quote_symbol = new Symbol("quote");
	public static final Symbol define_symbol = new Symbol("define");
	public static final Symbol assign_symbol = new Symbol("=");
	public static final Symbol lambda_symbol = new Symbol("lambda");
	public static final Symbol apply_symbol = new Symbol("apply");
	
	Environment global_environment;

	public void init() {
		global_environment = new Environment();
		global_environment.init();
	}
	
	public Environment get_global_environment() {
		return global_environment;
	}
	
	public Object eval(Object expression) {
		// handle special command expressions
		if(expression instanceof Cons) {
			Object command = Cons.cons__car(expression);
			Object arguments = Cons.cons__cdr(expression);
			if(command.equals(quote_symbol)) {
				// The length counts the command, so (quote a) has length 2 and returns Symbol a
				// unevaluated.
				if(Cons.length(expression) == 2) {
					return Cons.cons__car(arguments);
				} else {
					throw new FrameRuntimeException("Special command QUOTE requires exactly 1 argument.");
				}
			} else if(command.equals(define_symbol)) {
				if(Cons.length(expression) == 3) {
					Object variable_name = Cons.cons__car(arguments);
					Object variable_value_expression = Cons.cons__car(Cons.cons__cdr(arguments));
					// The value expression is evaluated first; e.g. (define x (quote y)) binds x
					// to Symbol y.
					Object definition_result = global_environment.define(variable_name, eval(variable_value_expression));
					return definition_result;
				} else {
					throw new FrameRuntimeException("Special command DEFINE requires exactly 2 arguments.");
				}
			} else if(command.equals(assign_symbol)) {
				if(Cons.length(expression) == 3) {
					Object variable_name = Cons.cons__car(arguments);
					Object variable_value_expression = Cons.cons__car(Cons.cons__cdr(arguments));
					Object assignment_result = global_environment.set(variable_name, eval(variable_value_expression));
					return assignment_result;
				} else {
					throw new FrameRuntimeException("Special command ASSIGN (=) requires exactly 2 arguments.");
				}
			} else if(command.equals(lambda_symbol)) {
				// (lambda (x)) with no body is accepted and gives a null body; the lambda is given
				// the global environment.
				if(Cons.length(expression) >= 2) {
					Object lambda_arguments = Cons.cons__car(arguments);
					Object lambda_body = Cons.cons__cdr(arguments);
					Lambda lambda = new Lambda();
					lambda.init(null, (Cons) lambda_arguments, (Cons) lambda_body, global_environment, null);
					return lambda;
				} else {
					throw new FrameRuntimeException("Special command LAMBDA requires at least 1 argument.");
				}
			} else {
				throw new FrameRuntimeException("Unknown command: " + command + " in expression " + expression);
			}
		} else if(expression instanceof Symbol) {
			return global_environment.get(expression);
		} else {
			return expression;
		}
	}

	public Object eval_string(String string) throws NoCharacterWaitingLispReaderException, EndOfListLispReaderException, SyntaxLispReaderException, IOException {
		// Without the space, "x" or "42" would end before a delimiter and raise
		// NoCharacterWaitingLispReaderException; with it, "42" evaluates to Integer 42.
		Object expression = LispReader.try_read_from_string(string + " "); // allow evaluation to safely work (tries to read next expression past the object actually parsed)
		return eval(expression);
	}
}

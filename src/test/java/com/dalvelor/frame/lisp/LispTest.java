/*
 * Tests the Lisp layer: reading text into Cons structures, evaluating with SimpleEval, expanding
 * compiler macros and running the result on a Continuation, and building ACL messages. The run
 * helper evaluates each flattened program in a new initialised Environment, so one test's
 * definitions cannot reach another's. The partial-input check shows the reader gives back every
 * byte of an unfinished list rather than consuming it.
 */
package com.dalvelor.frame.lisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalvelor.frame.Symbol;
import com.dalvelor.frame.lisp.acl.FrameACL;
import com.dalvelor.frame.packet.FrameInputStream;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LispTest {

    /**
     * Builds a Continuation over the program in a new Environment, runs it to the end with finish,
     * and returns its final value.
     */
    private static Object run(Cons program) {
        Environment environment = new Environment();
        environment.init();
        Continuation continuation = Continuation.new_from_program(environment, program, null);
        continuation.finish();
        return continuation.get_value();
    }

    @Test
    public void textIsReadAndEvaluated() throws Exception {
        // Words are read as Symbols and quoted text as Java Strings, which is what the element
        // checks below compare against.
        Object read = LispReader.try_read_from_string("(move \"box1\" (to farm)) ");
        assertEquals(new Symbol("move"), Cons.cons__car(read));
        assertEquals("box1", Cons.elt(read, 1));
        assertEquals(new Symbol("farm"), Cons.elt(Cons.elt(read, 2), 1));

        SimpleEval eval = new SimpleEval();
        eval.init();
        eval.eval_string("(define crop (quote corn))");
        assertEquals(new Symbol("corn"), eval.eval_string("crop"));
        // Redefining answers the old value and keeps one.
        assertEquals(new Symbol("corn"), eval.eval_string("(define crop (quote wheat))"));
        assertEquals(new Symbol("wheat"), eval.eval_string("crop"));
        // = assigns the quoted list to the existing variable, so crop becomes (wheat rye) and
        // element 1 is rye.
        eval.eval_string("(= crop (quote (wheat rye)))");
        assertEquals(new Symbol("rye"), Cons.elt(eval.eval_string("crop"), 1));
        // A lambda form evaluates to a Lambda object, not to a call result.
        assertTrue(eval.eval_string("(lambda (x) x)") instanceof Lambda);

        // Input that runs out mid-list is all put back, to be read again when the rest comes.
        String partial = "(farm (corn) \"box1\" south";
        // The 25 bytes end before the list closes, so the reader runs out of input mid-list.
        FrameInputStream in = new FrameInputStream(new ByteArrayInputStream(partial.getBytes("UTF-8")));
        assertThrows(NoCharacterWaitingLispReaderException.class, () -> LispReader.try_read_from_frame_input_stream(in));
        byte[] rest = new byte[64];
        // A single read into the 64-byte buffer returns the full 25 bytes unchanged.
        assertEquals(partial, new String(rest, 0, in.read(rest, 0, rest.length), "UTF-8"));
    }

    @Test(timeout = 10000)
    public void compiledProgramsRunOnTheContinuation() {
        // The false if should take "no", the jump to end skips "skipped", and both labels must
        // drop out of the flattened program.
        Cons program = Cons.new_list(
                Cons.new_list(CompilerMacro.if_symbol, Boolean.FALSE, "yes", "no"),
                Cons.new_list(CompileLabels.jump_label_symbol, new Symbol("end")),
                "skipped",
                // Two labels in a row: both leave the program.
                Cons.new_list(CompileLabels.label_symbol, new Symbol("unused")),
                Cons.new_list(CompileLabels.label_symbol, new Symbol("end")),
                Cons.new_list(Continuation.null_symbol));
        // flatten_compiler_macros returns an array whose element 0 is the flattened program.
        Cons compiled = (Cons) CompilerMacro.flatten_compiler_macros(program)[0];
        // No "compile:" text left in the printed program means every compiler macro was expanded.
        assertFalse(compiled.toString(), compiled.toString().contains("compile:"));
        assertEquals(Boolean.FALSE, run(compiled));

        Cons taken = (Cons) CompilerMacro.flatten_compiler_macros(
                Cons.new_list(Cons.new_list(CompilerMacro.if_symbol, Boolean.TRUE, "yes", "no")))[0];
        // A true test takes the first branch.
        assertEquals("yes", run(taken));

        Cons nested = (Cons) CompilerMacro.flatten_compiler_macros(Cons.new_list(Cons.new_list(CompilerMacro.if_symbol,
                Boolean.TRUE, Cons.new_list(CompilerMacro.if_symbol, Boolean.FALSE, "yes", "no"), "other")))[0];
        // The outer true takes the inner if, whose false test gives "no".
        assertEquals("no", run(nested));

        // An if with no false forms, and two rawcode forms in a row.
        assertEquals("yes", run((Cons) CompilerMacro.flatten_compiler_macros(
                Cons.new_list(Cons.new_list(CompilerMacro.if_symbol, Boolean.TRUE, "yes")))[0]));
        Cons spliced = (Cons) CompilerMacro.flatten_compiler_macros(Cons.new_list(
                Cons.new_list(CompilerMacro.rawcode_symbol, "a"), Cons.new_list(CompilerMacro.rawcode_symbol, "b", "c"), "d"))[0];
        // Each rawcode form's contents are spliced into the surrounding list, so (rawcode a)
        // (rawcode b c) d becomes a b c d.
        assertEquals(Cons.new_list("a", "b", "c", "d").toString(), spliced.toString());
    }

    @Test
    public void aclMessagesAreBuiltAndRecognised() {
        Symbol john = new Symbol("john"), gordon = new Symbol("gordon");
        // A request from john to gordon whose action is pick-corn with the keyword argument :box
        // set to box1.
        Object request = FrameACL.tacl_request(john, gordon,
                FrameACL.acl_action(new Symbol("pick-corn"), new Symbol(":box"), new Symbol("box1")));
        // The request counts as a speech act; the bare predicate checked last does not.
        assertTrue(FrameACL.acl_speech_act__is_type(request));
        assertEquals(FrameACL.REQUEST, FrameACL.acl_speech_act__performative(request));
        assertEquals(new Symbol("pick-corn"), FrameACL.acl_action__name(FrameACL.tacl_request__action(request)));

        Object fact = FrameACL.acl_predicate(new Symbol("holds"), john, new Symbol("box1"));
        Object inform = FrameACL.tacl_inform(gordon, john, FrameACL.acl_not(fact));
        assertEquals(FrameACL.INFORM, FrameACL.acl_speech_act__performative(inform));
        // Unwrapping the inform and then the not returns the original predicate, equal to fact.
        assertEquals(fact, FrameACL.acl_not_proposition__proposition(FrameACL.tacl_inform__proposition(inform)));
        assertFalse(FrameACL.acl_speech_act__is_type(fact));
    }
}

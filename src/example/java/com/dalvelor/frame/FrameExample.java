package com.dalvelor.frame;

import com.dalvelor.frame.architecture.Architecture;
import com.dalvelor.frame.event.ActionEvent;
import com.dalvelor.frame.knowledgebase.SimpleFrameKnowledgeBase;
import com.dalvelor.frame.lisp.SimpleEval;

/**
 * A short tour of the frame library: a frame, an event mirrored as a frame, a knowledge base saved
 * as hex and reloaded, a Lisp evaluation, and an architecture whose debug log goes to the server
 * named by -Dframe.architecture.server=host:port (when set).
 */
public class FrameExample
{
	public static void main(String[] args) throws Exception
	{
		SimpleFrame john = new SimpleFrame();
		john.add("name", "John");
		john.add("money", 20);
		System.out.println("frame: " + john);

		ActionEvent action = new ActionEvent("pick-corn-into-own-box-for-1-hour");
		action.add_argument_value("box", "box1");
		System.out.println("event: " + action);

		SimpleFrameKnowledgeBase base = new SimpleFrameKnowledgeBase();
		base.add_frame(john);
		base.add_frame(action.get_reflective_object_frame());
		String hex = base.to_hex_string();
		SimpleFrameKnowledgeBase reloaded = new SimpleFrameKnowledgeBase();
		reloaded.from_hex_string(hex);
		System.out.println("knowledge base: " + hex.length() + " hex digits, " + reloaded.elements().size() + " frames reloaded");

		SimpleEval eval = new SimpleEval();
		eval.init();
		eval.eval_string("(define crop (quote corn))");
		System.out.println("lisp: crop = " + eval.eval_string("crop"));

		Architecture architecture = new Architecture();
		architecture.init("farm");
		architecture.debug_log("FrameExample done.");
		Thread.sleep(500);
		System.out.println("terminal:" + architecture.get_terminal().get_terminal_string());
		// The architecture's threads never end by themselves.
		System.exit(0);
	}
}

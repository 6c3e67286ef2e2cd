/*
 * Tests how frames store, replace and print values, and how reflective frames follow the objects
 * behind them. The first test also captures System.out while a nested frame is printed, to prove
 * that toString returns its text without writing any. The last test uses the reflective frames of
 * an action event, a durative event and a Cons cell, and reads each field through get after
 * changing the object.
 */
package com.dalvelor.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvelor.frame.event.ActionEvent;
import com.dalvelor.frame.event.DurativeEvent;
import com.dalvelor.frame.lisp.Cons;
import com.dalvelor.frame.reflect.ReflectiveObjectFrame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FrameTest {

    @Test
    public void framesAreBuiltQueriedAndPrinted() throws Exception {
        SimpleFrame john = new SimpleFrame();
        john.add("name", "John");
        john.add("money", 20);
        SimpleFrame farm = new SimpleFrame();
        farm.add("worker", john);
        assertEquals("John", john.get("name"));
        // contains tests one key/value pair, so it is true here because money was added as 20.
        assertTrue(john.contains("money", 20));
        john.set("money", 25);
        // set replaced 20 with 25 rather than adding a second money value, so the pair is gone.
        assertFalse(john.contains("money", 20));

        // The real stream is kept so the finally block can put it back even if toString throws;
        // otherwise later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured));
        String printed;
        try {
            printed = farm.toString();
        } finally {
            System.setOut(out);
        }
        // The nested worker frame is printed inline after its key, and its current money value of
        // 25 appears inside the outer frame's text.
        assertTrue(printed, printed.contains("\"worker\" [Object"));
        assertTrue(printed, printed.contains("\"money\" 25"));
        // An empty buffer shows that printing the frames wrote nothing to standard output.
        assertEquals("", captured.toString());
    }

    @Test
    public void aKeyWithTwoValuesAndASymbolTypeKeyArePrinted() {
        SimpleFrame plot = new SimpleFrame();
        plot.add("crop", "corn");
        plot.add("crop", "wheat");
        plot.add("name", "south");
        // Two crop values and one name value give 3, so elements counts each key/value entry, not
        // each key.
        assertEquals(3, plot.elements().size());
        // The three-argument add takes a key type, here a Symbol, before the key and value, and
        // the printed frame must show it.
        plot.add(new Symbol("soil"), "depth", 2);
        assertTrue(plot.toString(), plot.toString().contains("soil"));
    }

    @Test
    public void reflectiveObjectsAreMirroredAsFrames() {
        ActionEvent action = new ActionEvent("pick-corn");
        action.add_argument_value("box", "box1");
        // The frame is taken before the action changes, and the checks that follow show it tracks
        // later changes.
        ReflectiveObjectFrame frame = action.get_reflective_object_frame();
        assertEquals("pick-corn", frame.get("action_name"));
        assertEquals("box1", frame.get("argument", "box"));

        action.set_action_name("drop-box");
        action.add_argument_value("box", "box2");
        assertEquals("drop-box", frame.get("action_name"));
        // A replaced map value leaves the frame, so the key holds one value.
        assertEquals("box2", frame.get("argument", "box"));

        DurativeEvent day = new DurativeEvent();
        ReflectiveObjectFrame day_frame = day.get_reflective_object_frame();
        day.add_subevent(action);
        day.add_subevent(action);
        // The subevent value is the action's own reflective frame, not the action object.
        assertEquals(frame, day_frame.get("subevent"));
        day.remove_subevent(action);
        day.remove_subevent(action);
        // The same subevent was added twice and removed twice, which leaves the key with no value.
        assertEquals(null, day_frame.get("subevent"));

        // Equal values match although boxed apart, and a refused set leaves the frame alone.
        Cons cell = Cons.new_list(Integer.valueOf(1000));
        // 5 does not equal the stored 1000, so the swap is refused and returns false.
        assertFalse(cell.compare_and_set_car(5, 6));
        assertEquals(1000, cell.get_reflective_object_frame().get("car"));
        assertTrue(cell.compare_and_set_car(Integer.valueOf(1000), 7));
        assertEquals(7, cell.get_reflective_object_frame().get("car"));
    }
}

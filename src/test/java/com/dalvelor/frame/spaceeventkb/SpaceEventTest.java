/*
 * Checks a space-event knowledge base and the frame math helpers with plain JUnit assertions. One
 * test adds two event frames and an unrelated frame, removes one event, and expects only the other
 * back. The other test traces vector, 4x4 matrix and time arithmetic through worked values.
 */
package com.dalvelor.frame.spaceeventkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvelor.frame.SimpleFrame;
import com.dalvelor.frame.time.FrameRelativeTime;
import com.dalvelor.frame.time.FrameTime;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SpaceEventTest {

    /**
     * Builds a point with the no-argument constructor followed by init, the two-step order every
     * point in these tests goes through.
     */
    private static Frame3DPoint point(double x0, double x1, double x2) {
        Frame3DPoint point = new Frame3DPoint();
        point.init(x0, x1, x2);
        return point;
    }

    @Test
    public void spaceEventsAreCollectedAndDropped() {
        SpaceEventKnowledgeBase base = new SpaceEventKnowledgeBase();
        SpaceInstantEvent seen = new SpaceInstantEvent();
        seen.init(new FrameTime(), point(-180.5, 0, -90.2), null);
        SpaceInstantEvent heard = new SpaceInstantEvent();
        heard.init(new FrameTime(), point(1, 2, 3), null);
        base.add_frame(seen.get_reflective_object_frame());
        base.add_frame(heard.get_reflective_object_frame());
        // This frame belongs to no instant event, and the final equality expects it not to be
        // reported as one.
        base.add_frame(new SimpleFrame());
        // Removal goes by the event's frame, so afterwards only the seen event should remain.
        base.remove_frame(heard.get_reflective_object_frame());
        assertEquals(Set.of(seen), base.get_space_instant_events());
    }

    @Test
    public void pointMatrixAndTimeArithmetic() {
        // (3,0,0) + (0,4,0) = (3,4,0), whose magnitude is sqrt(9 + 16) = 5.
        Frame3DPoint sum = point(3, 0, 0).add(point(0, 4, 0));
        assertEquals(5.0, sum.get_magnitude(), 1e-9);
        // (3,4,0) - (1,2,0) = (2,2,0), and halving gives (1,1,0), so component 0 is 1.
        assertEquals(1.0, sum.subtract(point(1, 2, 0)).divide(2).get(0), 1e-9);
        // The asserted components, 7 = 2 + 5 and 9 = 3 + 6, expect the offsets of the two
        // matrices' points to add when they are multiplied.
        Frame3DPoint moved = new Frame4x4Matrix(point(1, 2, 3)).multiply(new Frame4x4Matrix(point(4, 5, 6))).get_3d_point();
        assertEquals(7.0, moved.get(1), 1e-9);
        assertEquals(9.0, moved.get(2), 1e-9);

        FrameTime start = new FrameTime(1_000_000_000L);
        // Adds 500 ns and then two seconds, so the difference asserted next is 2 * 1,000,000,000 +
        // 500 = 2,000,000,500 ns.
        FrameTime later = start.add(FrameRelativeTime.nanoseconds(500)).seconds_after(2);
        assertEquals(2_000_000_500L, later.subtract(start).get_as_nanoseconds());
        assertTrue(start.is_less_than(later));
        // Undoing both steps in reverse must give a time equal to start.
        assertEquals(start, later.seconds_before(2).nanoseconds_before(500));
        // The set lookup needs hashCode to agree with equals for times reached by different
        // routes.
        assertTrue(new HashSet<FrameTime>(Set.of(start)).contains(later.seconds_before(2).nanoseconds_before(500)));
    }
}

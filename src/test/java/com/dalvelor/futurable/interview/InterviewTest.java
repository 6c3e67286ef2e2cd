/*
 * Walks a ProcessInterview through its scripted questions and checks how the answers are recorded
 * and scored. Each answer is fed with putanswer after a getquestion call. ProcessResult then turns
 * the recorded answer list into a bit mask of flags and picks the closing reply by that mask.
 */
package com.dalvelor.futurable.interview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterviewTest {

    @Test
    public void interviewRecordsAnswersAndEndsWithTheClosingLines() throws Exception {
        ProcessInterview interview = new ProcessInterview("Alto", RuntimeEnvironment.getApplication());
        interview.initialize(interview.INT_STATUS_DURING_INTERVIEW);
        assertEquals(7, interview.process());
        // The first question list is read and discarded, and the question text of later lists sits
        // at index 1.
        interview.getquestion();
        assertEquals("Why do you want to work here?", interview.getquestion().get(1));
        interview.putanswer("I like farms.");
        assertEquals("Have you ever worked on a farm?", interview.getquestion().get(1));
        interview.putanswer("No, I didn't.");
        // A "no" to the farm question records the tool question as no and skips it.
        assertEquals("Do you have a car?", interview.getquestion().get(1));
        interview.putanswer("Yes");
        // Reads past the full-time question without checking its text, so that "No" goes to it.
        interview.getquestion();
        interview.putanswer("No");
        assertEquals("Do you do some exercise?", interview.getquestion().get(1));
        interview.putanswer("Yes");
        // Once every question has been answered, the list holds "null" and "end" in place of a
        // question.
        assertEquals(Arrays.asList("null", "end"), interview.getquestion());
        // The entries are farm, tool, car, full-time and exercise in that order, with 1 for yes.
        // The opening "why" answer is not recorded.
        assertEquals(Arrays.asList(0, 0, 1, 0, 1), interview.getAnswerList());

        ProcessResult result = new ProcessResult();
        int mask = result.process(interview);
        // The mask carries only the car and exercise flags, matching the two 1s in the answer
        // list.
        assertEquals(ProcessResult.INCLUDE_CAR | ProcessResult.INCLUDE_EXERCISE, mask);
        assertEquals("I will hire you even though you have no experience at all.", result.getResult(mask).get(0));
        // Farm, car and full-time without exercise gets the experienced reply too.
        assertEquals(result.getResult(9), result.getResult(13));
    }
}

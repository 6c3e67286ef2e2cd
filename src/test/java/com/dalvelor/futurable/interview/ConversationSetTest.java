/*
 * Checks the offline question matcher. Answer lookup ignores case and trailing punctuation and
 * returns an empty string for unknown questions. Case.cleaning lowercases, strips punctuation and
 * splits the text into words.
 */
package com.dalvelor.futurable.interview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConversationSetTest {

    @Test
    public void answersMatchWithoutCaseOrPunctuation() {
        ConversationSet set = new ConversationSet();
        assertEquals("My name is [name]", set.getAnswer("What is your name?"));
        assertEquals("My name is [name]", set.getAnswer("what is your name"));
        assertEquals("", set.getAnswer("Who is the mayor of the moon?"));
    }

    @Test
    public void cleaningDropsPunctuationAndSplitsWords() {
        Case c = new Case("Hi.", "Hi, Tony.");
        // The surrounding spaces and the run of "!?" must leave no empty words in the result.
        assertArrayEquals(new String[] { "hello", "world" }, c.cleaning(" Hello, World!? "));
    }
}

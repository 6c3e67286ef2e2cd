/*
 * Checks SentimentClassifier.evaluate under Robolectric, which supplies the Android application
 * the constructor needs. A plain positive or negative phrase gets "pos" or "neg" from the model, a
 * phrase in yesList gets "pos" whatever its case even where the model says "neg", and an untrained
 * model gives "neu".
 */
package com.fendetra.forIGF;

import static org.junit.Assert.assertEquals;

import com.aliasi.classify.DynamicLMClassifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SentimentClassifierTest {

    @Test
    public void listedPhrasesWinOverTheModelAndASmallMarginIsNeutral() throws Exception {
        SentimentClassifier classifier = new SentimentClassifier(RuntimeEnvironment.getApplication());
        assertEquals("pos", classifier.evaluate("a wonderful film"));
        assertEquals("neg", classifier.evaluate("a terrible film"));
        classifier.yesList = new String[] { "A terrible film" };
        assertEquals("pos", classifier.evaluate("a terrible FILM"));
        // Puts back the list from Data so that the last check turns on the model alone.
        classifier.yesList = Data.yesList;
        // Untrained categories are equally likely, so the margin is 0.
        classifier.mClassifier = DynamicLMClassifier.createNGramProcess(Data.mCategories, 3);
        assertEquals("neu", classifier.evaluate("a terrible film"));
    }
}

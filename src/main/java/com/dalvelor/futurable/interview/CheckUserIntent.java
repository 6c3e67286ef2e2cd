/*
 * Treats a sentence as positive intent only when a newly built sentiment classifier labels it
 * "pos".
 */
package com.dalvelor.futurable.interview;

import android.content.Context;

import com.fendetra.forIGF.SentimentClassifier;

import java.io.IOException;

public class CheckUserIntent {

    public boolean check(String sentence, Context ctx) throws IOException {
        SentimentClassifier classifier = new SentimentClassifier(ctx);
        return classifier.evaluate(sentence).equals("pos");
    }
}

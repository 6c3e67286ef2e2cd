/*
 * Labels a sentence as "pos", "neg" or "neu". The constructor copies a serialized model from an
 * Android raw resource into the app's files directory and then deserializes it as a language-model
 * classifier. evaluate first checks the exact phrase lists from Data, ignoring case, and only
 * falls back to the model when no phrase matches, answering "neu" when the model's top two
 * categories are close. test runs evaluate over the yes and no lists and prints any mismatch.
 */
package com.fendetra.forIGF;

import android.content.Context;

import com.aliasi.classify.JointClassification;
import com.aliasi.classify.LMClassifier;
import com.aliasi.util.AbstractExternalizable;
import com.google.android.gms.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SentimentClassifier {
    LMClassifier mClassifier;
    Context ctx;
    String[] yesList, noList, neuList;
    String ModelFileName;

    public SentimentClassifier(Context ctx)
    throws IOException {
        yesList = Data.yesList;
        noList = Data.noList;
        neuList = Data.neuList;
        // The whole resource is buffered in memory and written to a file because loadClassifier
        // takes a file path, not a stream.
        InputStream is = ctx.getResources().openRawResource(R.raw.test);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];

        while (true) {
            // read returns -1 at the end of the stream, which ends the loop.
            int size = is.read(buffer, 0, buffer.length);

            if (size < 0) {
                break;
            }
            outputStream.write(buffer, 0, size);
        }

        is.close();
        buffer = outputStream.toByteArray();

        // Each construction overwrites any earlier copy with the same name.
        File modelFile = new File(ctx.getFilesDir(), "mycopy.ser");
        FileOutputStream fos = new FileOutputStream(modelFile);
        fos.write(buffer);
        fos.close();

        ModelFileName = modelFile.getPath();

        this.ctx = ctx;
        mClassifier = loadClassifier(ModelFileName);
    }

    public LMClassifier loadClassifier(String filename) {
        File savefile = new File(filename);
        LMClassifier classifier = null;

        try {
            // A read or class-lookup failure is printed and null is returned.
            classifier = (LMClassifier) AbstractExternalizable.readObject(savefile);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return classifier;
    }

    public String evaluate(String sentence) {
        // Both sides are lower-cased, so "YES" matches "Yes"; the first list with a match wins,
        // checked yes, then no, then neu.
        String sen = sentence.toLowerCase();
        for (int i=0; i<yesList.length; i++)
            if (sen.equals(yesList[i].toLowerCase()))
                return "pos";
        for (int i=0; i<noList.length; i++)
            if (sen.equals(noList[i].toLowerCase()))
                return "neg";
        for (int i=0; i<neuList.length; i++)
            if (sen.equals(neuList[i].toLowerCase()))
                return "neu";

        JointClassification clre = mClassifier.classify(sentence);

        // Ranks 0 and 1 are the best and second-best categories; 0.7 against 0.3 gives 0.4, so the
        // best category is returned, while 0.55 against 0.45 gives 0.1 and yields "neu".
        if (clre.conditionalProbability(0) - clre.conditionalProbability(1) > 0.2)
            return clre.bestCategory();
        else
            return "neu";
    }

    void test()
    {
        // Each yes entry should give "pos" and each no entry "neg"; entries that don't are printed
        // and counted.
        int total = 0, wrongN = 0;
        for (int i=0; i<yesList.length; i++) {
            ++total;
            if (!evaluate(yesList[i]).equals("pos")) {
                System.out.println(yesList[i]);
                ++wrongN;
            }
        }

        for (int i=0; i<noList.length; i++) {
            ++total;
            if (!evaluate(noList[i]).equals("neg")) {
                System.out.println(noList[i]);
                ++wrongN;
            }
        }
        System.out.println("Total: " + Integer.toString(total) + ", wrong #: " + Integer.toString(wrongN));
    }
}

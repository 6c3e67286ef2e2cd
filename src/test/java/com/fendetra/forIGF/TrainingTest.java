/*
 * Runs Training.main on a tiny corpus of pos and neg text files in a temporary folder. Data's
 * static paths point there during the run, and the model file that main writes is read back, where
 * it must tell new positive phrases from negative ones.
 */
package com.fendetra.forIGF;

import static org.junit.Assert.assertEquals;

import com.aliasi.classify.LMClassifier;
import com.aliasi.util.AbstractExternalizable;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrainingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates missing parent folders first, so a path such as pos/cv900_1.txt also makes the
     * category folder.
     */
    private void write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    @Test
    public void mainWritesAModelThatTellsPositiveFromNegative() throws Exception {
        write("pos/cv900_1.txt", "A wonderful film, great acting and a beautiful story. I loved it.");
        write("neg/cv900_1.txt", "A terrible film, awful acting and a boring story. I hated it.");
        // The third character is not '9': Training skips it, so its wrong label teaches nothing.
        write("neg/cv000_1.txt", "wonderful great beautiful loved wonderful great beautiful loved");
        File model = new File(tmp.getRoot(), "model.ser");
        // Data's paths are static and shared, so the old values are saved and restored in finally
        // even if main throws, leaving later tests unaffected.
        String datapath = Data.datapath, modelFileName = Data.ModelFileName;
        Data.datapath = tmp.getRoot().getPath();
        Data.ModelFileName = model.getPath();
        try {
            Training.main(new String[0]);
        } finally {
            Data.datapath = datapath;
            Data.ModelFileName = modelFileName;
        }
        // Reading the file back proves main saved a usable classifier, not merely that it ran
        // without error.
        LMClassifier classifier = (LMClassifier) AbstractExternalizable.readObject(model);
        assertEquals("pos", classifier.classify("great acting and a beautiful story").bestCategory());
        assertEquals("neg", classifier.classify("awful acting and a boring story").bestCategory());
    }
}

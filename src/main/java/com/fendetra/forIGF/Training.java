/*
 * Trains a pos/neg classifier on character 5-grams and writes its compiled form to a file. The
 * constructor copies paths and phrase lists from Data and creates an empty classifier. run calls
 * train before saveClassifier, since saving compiles only what has been handled so far. train
 * reads each category's text files under datapath/<category>, keeping only those that
 * isTrainingFile accepts, then adds each yes phrase as pos and each no phrase as neg.
 */
package com.fendetra.forIGF;

import com.aliasi.classify.Classification;
import com.aliasi.classify.Classified;
import com.aliasi.classify.DynamicLMClassifier;
import com.aliasi.lm.NGramProcessLM;
import com.aliasi.util.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class Training {
    String datapath, ModelFileName;
	String[] mCategories, yesList, noList, neuList;
	DynamicLMClassifier<NGramProcessLM> mClassifier;

    public Training() {
        datapath = Data.datapath;
        mCategories = Data.mCategories;
        ModelFileName = Data.ModelFileName;
        yesList = Data.yesList;
        noList = Data.noList;
        neuList  = Data.neuList;
		System.out.println("\nBASIC POLARITY DEMO");
		System.out.println("\nData Directory=" + datapath);

		// Each category gets its own process language model over character sequences up to five
		// long.
		int nGram = 5;
		mClassifier = DynamicLMClassifier.createNGramProcess(mCategories, nGram);
    }
	
    void run()
	throws ClassNotFoundException, IOException {
		train();
		saveClassifier();
    }
	
	/**
	* Store the classifier to enable you to load it and reuse it later.
	* 1) Train the model with the data files to create the model file.
	* 2) load the model file in your own program.
	*/
	void saveClassifier() {
		try {
			// ModelFileName is a relative path, so the file lands in the working directory; an I/O
			// failure is printed, not thrown, so run still returns normally.
			FileOutputStream fout = new FileOutputStream(ModelFileName);
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			mClassifier.compileTo(oos);
			oos.close();			
            
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
    boolean isTrainingFile(File file) {
		// Only files whose third name character is '9' are used; for example "ab9x.txt" passes and
		// "ab1x.txt" does not.
		return 
			file.getName().charAt(2) == '9';
    }

    void train()
	throws IOException {
		int numTrainingCases = 0;
		int numTrainingChars = 0;
		System.out.println("\nTraining.");

		/* Iterate input files to convert accepted textual data 		* to a sequence of features 		* and count frequency of each feature. 		 */
		for (int i = 0; i < mCategories.length; ++i) {
			String category = mCategories[i];
			Classification classification = new Classification(category);
			// The subdirectory is named after the category, so a file's folder gives its label.
			File file = new File(datapath, mCategories[i]);
			File[] trainFiles = file.listFiles();

			for (int j = 0; j < trainFiles.length; ++j) {
				File trainFile = trainFiles[j];
				if (isTrainingFile(trainFile)) {
					++numTrainingCases;
					// In ISO-8859-1 each byte decodes to one character, so review.length() equals
					// the file's byte count.
					String review = Files.readFromFile(trainFile,"ISO-8859-1");
					numTrainingChars += review.length();
					Classified<CharSequence> classified = new Classified<CharSequence>(review, classification); 
					mClassifier.handle(classified);
				}
			}
		}
		
		// The short phrases become extra pos and neg examples; they are not included in the
		// printed totals.
		Classification yesclass = new Classification("pos");
		Classification noclass = new Classification("neg");
		for (int i=0; i<yesList.length; i++)
		{
			Classified<CharSequence> classified = new Classified<CharSequence>(yesList[i], yesclass); 
			mClassifier.handle(classified);
		}
		for (int i=0; i<noList.length; i++)
		{
			Classified<CharSequence> classified = new Classified<CharSequence>(noList[i], noclass); 
			mClassifier.handle(classified);
		}
		System.out.println("  # Training Cases=" + numTrainingCases);
		System.out.println("  # Training Chars=" + numTrainingChars);
    }

    public static void main(String[] args) {
		Training tr = new Training();
		try {
			tr.run();
		} catch (Throwable t) {
			System.out.println("Thrown: " + t);
			t.printStackTrace(System.out);
		}
    }
}

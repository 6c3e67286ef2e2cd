package com.fendetra.forIGF;

/**
 * List yes/no answer list here.
 * Makes sure that "yesList" and "noList" has no same keyword for each other.
 */
public class Data {
    public static String datapath = "./data/txt_sentoken/";
    public static String[] mCategories = { "pos", "neg" };
    public static String ModelFileName = "test.ser";
    /**
     * SentimentClassifier matches these whole and case-insensitively before the model, and
     * Training also learns them.
     */
    public static String[] yesList = { "Yes", "yes", "Of course.", "Yes, I have experience", "Yes, I have"};
    public static String[] noList = { "No", "no", "Not at all.", "No, I didn't."};
    public static String[] neuList = { };
}

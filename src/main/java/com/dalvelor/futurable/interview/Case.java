/*
 * Pairs a question, stored as cleaned words, with an answer; a sentence matches when its cleaned
 * words equal the question's in both count and order.
 */
package com.dalvelor.futurable.interview;

public class Case {
    String[] first;
    String second;

    public Case(String question, String answer){
        this.first = this.cleaning(question);
        this.second = answer;

    }

    public boolean isMatch(String sen){
        boolean result = false;
        String[] words = this.cleaning(sen);
        // Length is checked first, so no word is compared unless the counts agree; for example,
        // "Hi, there!" becomes [hi, there] and matches the question "hi there".
        if(words.length==this.first.length) {
            for (int i = 0; i < words.length; i++) {
                if (!words[i].equals(this.first[i]))
                    return result;
            }
            result = true;
        }
        return result;
    }

    // Strips ? ! . and , then lowercases and splits into words on single spaces.
    public String[] cleaning(String sen){
        String[] cleaned = sen.trim().replaceAll("\\?","").replaceAll("!","").replaceAll("\\.","").replaceAll(",","").toLowerCase().split(" ");
        return cleaned;
    }

}

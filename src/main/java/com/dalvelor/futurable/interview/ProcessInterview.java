/*
 * Runs a scripted dialogue for one of two speakers chosen by the controller name. initialize
 * builds a list of [speaker, sentence] pairs for a given status, and getquestion hands the pairs
 * out in order while advancing a shared index. putanswer classifies each reply through
 * CheckUserIntent and stores 1 or 0 in the answer list, which ProcessResult later reads. The Alto
 * interview at status 1 has seven prompts, and replies are only recorded once the index passes 2,
 * so the farm, tool, car, full-time and exercise prompts fill answer slots 0 to 4 in that order.
 * The controller must be set and initialize called before getquestion, and putanswer must follow
 * the getquestion that asked its question, because it reads the index that call left behind.
 */
package com.dalvelor.futurable.interview;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

public class ProcessInterview {
   /**
    * Compared case-insensitively against "alto" and "helper"; with any other value initialize
    * leaves question_list as it was.
    */
   private String controller = new String();
   /**
    * Index of the next pair getquestion returns; after a call it equals the number of prompts
    * handed out, which is how putanswer tells which question was answered.
    */
   private int current_index  = 0 ;
   /**
    * Slot in AnswerList for the next recorded reply; setController does not reset it.
    */
   private int answer_index = 0;
   private int current_status = 0;

   private Context ctx;

   private ArrayList<ArrayList<String>> question_list = new ArrayList<ArrayList<String>>();

   private ArrayList<Integer> AnswerList = new ArrayList<Integer>();

   public int INT_STATUS_BEFORE_INTERVIEW      = 0;
   public int INT_STATUS_DURING_INTERVIEW      = 1;
   public int INT_STATUS_AFTER_INTERVIEW       = 2;

   public int INT_USER_INTENT_POSITIVE = 1;
   public int INT_USER_INTENT_NEGATIVE = 0;

    public ProcessInterview(Context c){ctx = c;}

    public ProcessInterview(String user, Context c){
        ctx = c;
        controller = user;
    }

    public ArrayList<Integer> getAnswerList() {
        return AnswerList;
    }

    public void setAnswerList(ArrayList<Integer> answerList) {
        AnswerList = answerList;
    }

    public String getController() {
        return controller;
    }

    /**
     * Resets only current_index, so answer_index, current_status and the answers already stored
     * carry over to the new speaker.
     */
    public void setController(String controller) {current_index = 0;
        this.controller = controller;
    }

    /**
     * A status with no script for the chosen speaker yields an empty list: Alto at status 0 or 2,
     * or Helper at status 1.
     */
    public void  initialize(int status){
        if(controller.toLowerCase().equals("alto"))
            question_list = initAltoList(status);
        else if(controller.toLowerCase().equals("helper"))
            question_list = initHelperList(status);
    }



    /**
     * Gives the length of the current script: 7 for the Alto interview, 12 for the Helper script
     * before it and 7 after it.
     */
    public int process(){
        return question_list.size();

    }

    private ArrayList<ArrayList<String>> initAltoList(int status){
        ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
        // current_status is only written here, so the end check in getquestion follows the status
        // of the last Alto initialization.
        current_status = status;
        if(status == INT_STATUS_DURING_INTERVIEW){
            ret.add(addSentence("Charles","Hi there. I got a call from the Visitor Center about your job search."));
            ret.add(addSentence("Charles","Why do you want to work here?"));
            ret.add(addSentence("Charles","Have you ever worked on a farm?"));
            ret.add(addSentence("Charles","Do you have a farming tool?"));
            ret.add(addSentence("Charles","Do you have a car?"));
            ret.add(addSentence("Charles","Are you available to work on a full-time basis?"));
            ret.add(addSentence("Charles","Do you do some exercise?"));
        }
        return ret;
    }

    private ArrayList<ArrayList<String>> initHelperList(int status){
        ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
        if(status == INT_STATUS_BEFORE_INTERVIEW){
            ret.add(addSentence("AIME","Hi, welcome to Summer City Visitor Center"));
            ret.add(addSentence("AIME","What can I do for you?"));
            ret.add(addSentence("Tony","Hi, I’m visiting this city and I’d like to find a part-time job during my stay."));
            ret.add(addSentence("Tony","May I have some information about it?"));
            ret.add(addSentence("AIME","Of course, wait a minute please! I will check out some available jobs for you now."));
            ret.add(addSentence("Tony","Thanks"));
            ret.add(addSentence("AIME","Thanks for your patience. I have found a part-time job available currently."));
            ret.add(addSentence("AIME","There is a farm nearby. You need to get an interview with the owner of the farm."));
            ret.add(addSentence("AIME","Are you be able to get the interview right now?"));
            ret.add(addSentence("Tony","Sure, that would be great. Thanks!"));
            ret.add(addSentence("AIME","Please visit again whenever you want."));
            ret.add(addSentence("AIME",",,,"));
        }
        else if(status == INT_STATUS_AFTER_INTERVIEW){

            ret.add(addSentence("Guide","How long will you stay in this city?"));
            ret.add(addSentence("Tony","For 3 months"));
            ret.add(addSentence("Guide","May I recommand a place for you to stay?"));
            ret.add(addSentence("Tony","Yes please"));
            ret.add(addSentence("Guide","OK, this house goes for US$1000. Does it fit your budget?"));
            ret.add(addSentence("Tony","Yes, it does. I will take it."));
            ret.add(addSentence("Guide","It is done. Welcome and have a good time in Summer City."));
        }
        return ret;
    }

    public ArrayList<String> getquestion(){
        ArrayList<String> list;
        // Past index 6, after all seven Alto prompts, a fresh ["null","end"] pair is returned and
        // the index stops advancing. A Helper script gets this guard only if an earlier Alto
        // initialization left current_status at 1; otherwise reading past its last pair makes get
        // throw IndexOutOfBoundsException.
        if(current_status == INT_STATUS_DURING_INTERVIEW && current_index > 6){
            list = new ArrayList<String>();
            list.add("null");
            list.add("end");
        }
        else{
            // Hands back the stored pair itself, not a copy.
            list = question_list.get(current_index);
            current_index++;
        }

        return list;
    }

    public void putanswer(String answer) throws IOException {
        CheckUserIntent userIntent = new CheckUserIntent();

        // current_index is 3 right after the farm prompt (pair 2) was handed out, so replies to
        // the greeting and to the why-work-here prompt are ignored.
        if(current_index > 2){
            if(userIntent.check(answer,ctx) )
                AnswerList.add(answer_index,INT_USER_INTENT_POSITIVE);
            else {

                AnswerList.add(answer_index,INT_USER_INTENT_NEGATIVE);
                // A negative answer to the farm question skips the tool question and records it as negative too
                if(controller.toLowerCase().equals("alto") && current_index == 3){
                    // Moving the index from 3 to 4 makes the next getquestion return the car
                    // prompt instead of the tool prompt.
                    current_index++;
                    // Example: with answer_index 0, add(0,0) and then add(0,0) leave two zeros and
                    // answer_index at 1, and the increment below makes it 2, so the car reply
                    // lands in slot 2.
                    AnswerList.add(answer_index++,INT_USER_INTENT_NEGATIVE);
                }
            }
            answer_index++;
        }

    }

    /**
     * Index 0 of each pair is the speaker name and index 1 the line spoken.
     */
    public ArrayList<String> addSentence(String user,String con)  {
        ArrayList<String> set = new ArrayList<String>();
        set.add(user);
        set.add(con);

        return set;
    }






}

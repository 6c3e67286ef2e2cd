/*
 * Turns the answers recorded by ProcessInterview into a five-bit mask and maps that mask to the
 * farm owner's closing reply lines. process reads answer slots 0 to 4 (experience, tool, car,
 * full-time, exercise) and sets the values 1, 2, 4, 8 and 16 for each positive one. getResult then
 * switches on the mask. getResult takes the mask as an argument, so a caller passes it the value
 * process returned.
 */
package com.dalvelor.futurable.interview;

import java.util.ArrayList;

public class ProcessResult {

        /**
         * process replaces this with the interview's own list before reading it, so the initial
         * empty list is never read.
         */
        private ArrayList<Integer> AnswerList = new ArrayList<Integer>();
        /**
         * One bit per answer slot, in slot order: slot 0 gives 1, slot 1 gives 2, up to slot 4
         * giving 16.
         */
        public static final int INCLUDE_EXPERIENCE = 1<<0;
        public static final int INCLUDE_TOOL = 1<<1;
        public static final int INCLUDE_CAR = 1<<2;
        public static final int INCLUDE_FULLTIME = 1<<3;
        public static final int INCLUDE_EXERCISE = 1<<4;

    /**
     * Kept between calls and only ever ORed into, so a second process call on the same object
     * returns the union of both interviews' bits.
     */
    int result = 0;

        /**
         * Needs at least five stored answers; with fewer, get throws IndexOutOfBoundsException.
         * Entries are Integers unboxed for comparison with the int constants, so a null entry
         * throws NullPointerException. Example: answers [1,1,0,1,0] give 1|2|8 = 11, which
         * getResult sends to the 9/11/13/15 reply.
         */
        public int process(ProcessInterview intent){
            AnswerList =  intent.getAnswerList();
            if(AnswerList.get(0) == intent.INT_USER_INTENT_POSITIVE)
                result |= INCLUDE_EXPERIENCE;

            if(AnswerList.get(1) == intent.INT_USER_INTENT_POSITIVE)
                result |= INCLUDE_TOOL;

            if(AnswerList.get(2) == intent.INT_USER_INTENT_POSITIVE)
                result |= INCLUDE_CAR;

            if(AnswerList.get(3) == intent.INT_USER_INTENT_POSITIVE)
                result |= INCLUDE_FULLTIME;

            if(AnswerList.get(4) == intent.INT_USER_INTENT_POSITIVE)
                result |= INCLUDE_EXERCISE;

            return result;
        }

    /**
     * Each non-empty list ends with a ",,," entry, the same last line as the Helper script before
     * the interview. Masks outside 0 to 31 also fall to default and get an empty list.
     */
    public ArrayList<String> getResult(int result) {
        ArrayList<String> list = new ArrayList<String>();

        // A negative farm answer also records the tool answer as negative, so the tool value 2
        // only appears together with 1. That is why no case holds 2 without 1; such masks fall to
        // default and return an empty list.
        switch (result){
            case 0: /* 0 */
                list.add("No worries, you will train on the job under my direct guidance");
                list.add(",,,");
                break;
            // Paired cases differ only by the tool value 2, so owning a tool does not change the
            // reply for these masks. With experience, the car value 4 doesn't either for 13, 15,
            // 21 and 23.
            case 1: case 3://1,3
                // 1 is experience alone and 3 is experience plus tool; car, full-time and exercise
                // are negative in both.
                list.add("You fit the job description we are looking for very well.");
                list.add("As you say you live far, I will appreciate you by paying for your gasoline and also raise your hourly pay.");
                list.add("You’ll need to be in a very good physical condition for this type of work. As you can’t work full-time, I will hire you from 9 to 1.");
                list.add("Please, come with your working tool or else you will need to lease one from us at a cost.");
                list.add(",,,");
                break;


            // 4 is car alone: no experience, tool, full-time or exercise.
            case 4: /* 4 */
                list.add("Even with no much experience I will give you an opportunity and support you to gain enough experience on a part-time schedule from 9 to 1.");
                list.add("You are advised to do some exercises as you’ll require physical strength for the job.");
                list.add("Come with your own working tool or be ready to hire from us at a minimum cost.");
                list.add(",,,");
                break;

            // 5 is experience with car; 7 adds the tool. Full-time and exercise are negative in
            // both.
            case 5: case 7:   /* 5 7 */
                list.add("You seem to have a wide experience and I would really like to work with you.");
                list.add("I will appreciate you by paying for your gasoline and also raise your hourly pay.");
                list.add("You’ll need to be in a very good physical condition for this type of work.");
                list.add("As you can’t work full-time, I will hire you from 9 to 1.");
                list.add("Please, come with your working tool or else you will need to lease one from us at a cost.");
                list.add(",,,");
                break;

            // 8 is full-time alone.
            case 8: /* 8 */
                list.add("With lack of experience we’ll need to work together to get support.");
                list.add("The hourly pay is US $10 but we’ll support with your commuting expenses.");
                list.add("Good physical fitness is mandatory for the task demands you be strong and healthy.");
                list.add("Note that you need your own working tool or else you might incurr some other expenses by hiring from us.");
                list.add(",,,");
                break;

            // 9 is experience with full-time; 11 adds the tool, 13 the car and 15 both. Exercise
            // is negative in all four.
            case 9: case 11: case 13: case 15: /* 9, 11, 13, 15 */
                list.add("You are one of the experienced people I was looking for! I’m sure you will make a good partner!");
                list.add("I will support with transportation expenses if you live far from here and offer you a higher hourly pay than usual.");
                list.add("Physical fitness is very important for this kind of work. I’ll recommend you do some exercises.");
                list.add("For your information, we do charge for the farming tool if you don’t have one.");
                list.add("Most workers have their own for convenience and savings.");
                list.add(" Every worker has to have own tool.");
                list.add(",,,");
                break;

            // 12 is car and full-time without experience or exercise.
            case 12: /* 12 */
                list.add("Well, I hire strong and dedicated people even with less experience as you.");
                list.add("I bet you will do a good job with a good backing. Your fuel expenses will be taken care of by me.");
                list.add("The hourly pay is at US $10, but you need to bring your own farm tools, otherwise we’ll lease you one at a price.");
                list.add("You’d better have a good physical health condition as the job is quite tasking.");
                list.add(",,,");
                break;

            // 16 is exercise alone.
            case 16:  /* 16 */
                list.add("No worries, you will train on the job under my direct guidance and we do support your transportation expenses to-and-from work as you live far.");
                list.add("The hourly rate is US $10, so for part-time you’ll work from 9 to 1. Please bring your working tool with you to avoid hiring one from us.");
                list.add("Most workers save on this by buying their own.");
                list.add(",,,");
                break;
            // 17 is experience with exercise; 19, 21 and 23 add the tool, the car or both. All
            // four are without full-time.
            case 17: case 19: case 21: case 23: /* 17,19,21,23 */
                list.add("You are the kind of person I was looking for. Your experience is impressive! I’m looking forward to working with you.");
                list.add("I will offer higher hourly pay plus cover your commuting expenses if you live far from here.");
                list.add("I will consider you for part-time work from 9 to 1. We normally charge for the farming tools if you don’t own one.");
                list.add(",,,");
               break;
            // 20 is car and exercise without experience or full-time.
            case 20: /* 20 */
                list.add("I will hire you even though you have no experience at all.");
                list.add("You will have my full support to help you improve. Your cooperation will be needed.");
                list.add("I offer US $10 per hour and support your fuel expenses.");
                list.add("The contract will be for part-time from 9 to 1 on condition that you coem with your own working tools or hire from us at a price.");
                list.add(",,,");
                break;
            // 24 is full-time and exercise without experience or car.
            case 24: /* 24 */
                list.add("We accept even starters on the job as I believe you’ve potential to be the best.");
                list.add("While transportation expenses are provided for as you live far from here, you’ll need to bring your own working tools.");
                list.add("You’ve the option of hiring from us at a minimal cost. Our hourly rate is US $10.");
                list.add(",,,");
                break;
            // 25 is experience, full-time and exercise with neither car nor tool. Unlike the lower
            // pairs, adding the tool (27) changes the reply.
            case 25: /* 25 */
                list.add("You are one of the experienced people I was looking for! I’m sure you will make a good partner!");
                list.add("I will support with transportation expenses if you live far from here and offer you a higher hourly pay than usual.");
                list.add("By the way I will charge you for the farming tool since you don’t have one.");
                list.add("Every worker has his/her own tool.");
                list.add(",,,");
               break;
            // 28 is car, full-time and exercise: every answer positive except experience and tool.
            case 28: /* 28 */
                list.add("Well, you don’t seem to have enough experience on this job, but I will give you a chance to work with me.");
                list.add("I will give the support needed. I will take care of your fuel expenses. The hourly pay here is US $10.");
                list.add("The farming tool is hired at a price, so it would be beter if you have your own.");
                list.add(",,,");
                break;
            // 29 is every answer positive except the tool.
            case 29: /* 29 */
                list.add("You are one of the experienced people I was looking for! I’m sure you will be a good partner!");
                list.add("I will pay for your gas if you drive and a better hourly rate than normal.");
                list.add("By the way, we do charge for the farming tool if you don’t have one.");
                list.add("Most workers have their own for convenience and savings.");
                list.add(",,,");
                break;

            // 31 differs from 29 only by the tool value 2, and 27 from 31 only by the car value 4.
            // It is the one reply with experience that leaves out the tool charge.
            case 27: case 31: /* 27, 31 */
                list.add("You are one of the experienced people I’m looking for! I’m sure you will make a good partner!");
                list.add("I will pay for your gas if you drive and a better hourly rate than average.");
                list.add(",,,");
                break;
            default:break;
        }
        return list;
    }
}

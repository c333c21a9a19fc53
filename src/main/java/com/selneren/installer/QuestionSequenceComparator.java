/*
 * Orders questions by ascending sequence number, using one shared comparator instance that is
 * created on first request.
 */
package com.selneren.installer;

import java.util.Comparator;

public class QuestionSequenceComparator implements Comparator<Object> {

    private static QuestionSequenceComparator instance = null;

    public static QuestionSequenceComparator getInstance() {

        if (instance == null) {
            instance = new QuestionSequenceComparator();
        }
        return instance;
    }

    @Override
    public int compare(Object o1, Object o2) {

        // throws NullPointerException where arguments are null
        // and throws ClassCastException where they are not Questions
        if (!(o1 instanceof Question)) {
            throw new ClassCastException(o1.getClass()
                    + " is not an instance of InterviewQuestion");
        }
        Question iq1 = (Question) o1;
        if (!(o2 instanceof Question)) {
            throw new ClassCastException(o2.getClass()
                    + " is not an instance of InterviewQuestion");
        }
        Question iq2 = (Question) o2;
        // The result is the difference of the sequence numbers. For example, 3 against 7 gives -4,
        // so the question numbered 3 sorts first; equal numbers give 0.
        return iq1.getSequenceNumber() - iq2.getSequenceNumber();
    }
}

/*
 * Wraps a native sub-question handle and reads its number, type, answer rates, objective answers
 * and per-student answers through native calls. The addRef flag decides ownership: true takes a
 * new reference, and false adopts one the caller already holds. In both cases finalize releases
 * one reference when the handle is non-zero.
 */
package com.selvelio.wktkernel;

public class WktSubQuestion {

    private int ref;

    public int getRef() {
        return ref;
    }

    public WktSubQuestion(int ref, boolean addRef) {
        this.ref = ref;
        if (addRef) {
            AddRef(ref);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (ref != 0) {
            Release(ref);
        }
    }

    private native int AddRef(int ref);

    private native int Release(int ref);

    private native String guid(int ref);

    private native int question_type(int ref);

    private native int no(int ref);

    private native String Stat(int ref, int item);

    private native float answered_rate(int ref);

    private native float correct_rate(int ref);

    private native boolean is_objective(int ref);

    private native int objective_answer(int ref);

    private native int student_objective_answer(int ref, int student_id);

    private native boolean student_subjective_answered(int ref, int student_id);


    public int getQuestionType() {
        return question_type(ref);
    }

    public String getGuid() {
        return guid(ref);
    }

    public int getNo() {
        return no(ref);
    }

    /**
     * item goes to the native side unchanged.
     */
    public String Stat(int item) {
        return Stat(ref, item);
    }

    public float getAnsweredRate() {
        return answered_rate(ref);
    }

    public float getCorrectRate() {
        return correct_rate(ref);
    }

    public boolean getIsObjective() {
        return is_objective(ref);
    }

    public int getObjectiveAnswer() {
        return objective_answer(ref);
    }

    public int getStudentObjectiveAnswer(int student_id) {
        return student_objective_answer(ref, student_id);
    }

    public boolean getStudentSubjectiveAnswered(int student_id) {
        return student_subjective_answered(ref, student_id);
    }


    /**
     * The flag values are bit patterns, so they can be combined with |.
     */
    public static final int kWktSubQuestionStatFlagNone = 0;
    public static final int kWktSubQuestionStatFlagBase = 1;
    public static final int kWktSubQuestionStatFlagAnswerList = 2;
    /**
     * Combines the base bit with 0x00100000, giving 0x00100001; the error-answer list flag is that
     * high bit alone, 0x00100000.
     */
    public static final int kWktSubQuestionStatFlagNoAnswerStudentList = kWktSubQuestionStatFlagBase|0x00100000;
    public static final int kWktSubQuestionStatFlagErrorAnswerStudentList = 0x00100000;

}

/*
 * Wraps a native question sub-activity handle. Native calls on that handle expose its question,
 * per-student answer packages, commented students and sub-questions. Object results come back as
 * handles: 0 means none and yields null, and other handles are wrapped in new Java objects. The
 * handle is reference counted; the superclass constructor and this constructor each add a
 * reference, and finalize releases one here and one through super.finalize.
 */
package com.selvelio.wktkernel;

public class WktQuestionSubActivity extends WktSubActivity {
    /**
     * This field shadows the superclass handle, and both hold the same value.
     */
    private int ref = 0;

    public WktQuestionSubActivity(int ref) {
        super(ref);
        this.ref = ref;
        // This second reference is balanced by the Release in this class's finalize; the
        // superclass takes and releases its own.
        AddRef(ref);
    }

    @Override
    public int getRef() {
        return ref;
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


    private native void set_question(int ref, int question_ref);

    private native int question(int ref);

    private native int question_type(int ref);

    private native String question_guid(int ref);

    private native String answer_guid(int ref,int student_id);

    private native void set_answer(int ref, int student_id, int answer_ref);

    private native int answer(int ref, int student_id);

    private native void set_commented_student(int ref, int student_id);

    private native int commented_student_count(int ref,int my_student_id);

    private native int commented_student(int ref, int comment_student_index);

    private native int sub_question_count(int ref);

    private native int sub_question(int ref, int sub_question_index);

    private native int sub_question_by_no(int ref, int no);

    private native int answered_student_count(int ref);

    public void setQuestion(Question q) {
        // A null question is ignored.
        if (q != null) {
            set_question(ref, q.getRef());
        }
    }

    public Question getQuestion() {
        int q_ref = question(ref);
        if (q_ref == 0) {
            return null;
        } else {
            Question question = new Question(q_ref, true);
            return question;
        }
    }

    public int getQuestionType() {
        return question_type(ref);
    }

    public String getQuestionGuid() {
        return question_guid(ref);
    }

    public AnswerPackage getAnswerPackage(int student_id) {
        int ans_ref = answer(ref, student_id);
        if (ans_ref == 0) {
            return null;
        } else {
            AnswerPackage answer = new AnswerPackage(ans_ref, true);
            return answer;
        }
    }

    public String getAnswerPackageGuid(int student_id) {
        return answer_guid(ref, student_id);
    }

    public void setAnswerPackage(int student_id, AnswerPackage answer) {
        // answer must be non-null.
        set_answer(ref, student_id, answer.getRef());
    }

    public void setCommentedStudent(int student_id) {
        set_commented_student(ref, student_id);
    }

    public int getCommentedStudentCount(int my_student_id) {
        return commented_student_count(ref, my_student_id);
    }

    public int getCommentedStudent(int comment_student_index) {
        return commented_student(ref, comment_student_index);
    }

    public int getSubQuestionCount() {

        return sub_question_count(ref);
    }

    public WktSubQuestion getSubQuestionByIndex(int index) {
        int sq_ref = sub_question(ref, index);
        if (sq_ref == 0) {
            return null;
        } else {
            // The true flag makes the WktSubQuestion take its own reference, which it releases
            // when finalized.
            return new WktSubQuestion(sq_ref, true);
        }
    }

    public WktSubQuestion getSubQuestionByNo(int no) {
        int sq_ref = sub_question_by_no(ref, no);
        if (sq_ref == 0) {
            return null;
        } else {
            return new WktSubQuestion(sq_ref, true);
        }
    }

    public int getAnsweredStudentCount() {
        return answered_student_count(ref);
    }
}

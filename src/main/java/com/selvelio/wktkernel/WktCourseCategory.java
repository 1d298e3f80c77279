/*
 * Mirrors a course category (three integer codes plus three display names) into a native object
 * known by an int handle. Each public setter first updates the Java fields and then pushes all six
 * values to the native side. It creates the native object on first use, so the handle stays 0
 * until a setter runs. finalize releases the handle if one was created.
 */
package com.selvelio.wktkernel;

public class WktCourseCategory
{
    public int getRef() {
        return ref;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // A category built with the no-argument constructor and never set has no native object, so
        // nothing is released.
        if(ref != 0) {
            Detach(ref);
        }
    }

    public native int Attach();

    public native void Detach(int ref);

    public native void SetCategoryRef(int ref, int stage, int grade, int subject);

    public native void SetCategoryNameRef(int ref, String stageName, String gradeName, String subjectName);

    private int ref;

    public int getStage() {
        return stage;
    }

    public int getGrade() {
        return grade;
    }

    public int getSubject() {
        return subject;
    }

    public String getStageName() {
        return stageName;
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getSubjectName() {
        return subjectName;
    }

    /**
     * Direct writes to these public fields reach the native object only at the next SetCategory or
     * SetCategoryName call.
     */
    public int stage;
    public int grade;
    public int subject;
    public String stageName = "";
    public String gradeName = "";
    public String subjectName = "";

    public WktCourseCategory() {
    }

    public WktCourseCategory(int stage, int grade, int subject, String stageName, String gradeName, String subjectName) {
        // Each setter pushes all six values, so the first call sends the default empty names and
        // the second sends everything again with the real names.
        SetCategory(stage, grade, subject);
        SetCategoryName(stageName, gradeName, subjectName);
    }

    private void SetCategoryNoRef(int stage, int grade, int subject) {
        this.stage = stage;
        this.grade = grade;
        this.subject = subject;
    }

    private void SetCategoryNameNoRef(String stageName, String gradeName, String subjectName) {
        this.stageName = stageName;
        this.gradeName = gradeName;
        this.subjectName = subjectName;
    }

    public void SetCategory(int stage, int grade, int subject) {
        SetCategoryNoRef(stage, grade, subject);
        SetCategoryRef();
    }

    public void SetCategoryName(String stageName, String gradeName, String subjectName) {
        SetCategoryNameNoRef(stageName, gradeName, subjectName);
        SetCategoryRef();
    }

    private void SetCategoryRef() {
        // The native object is created lazily, and later calls reuse the same handle.
        if(ref == 0) {
            ref = Attach();
        }
        SetCategoryRef(ref, this.stage, this.grade, this.subject);
        SetCategoryNameRef(ref, this.stageName, this.gradeName, this.subjectName);
    }

    @Override
    public String toString() {
        // Names are joined with no separator, so stage "A", grade "B" and subject "C" give "ABC";
        // a null name appears as the text null.
        return stageName + gradeName + subjectName;
    }

}

/*
 * Java handle for a native student list that counts, indexes, finds by id and appends Student
 * records by handle. Like Student, it attaches a new list or calls AddRef on an adopted handle,
 * and finalize calls Release for a nonzero handle. Lookups return null for a zero handle and
 * otherwise wrap it in a new Student, whose constructor calls AddRef again.
 */
package com.selvelio.wktkernel;

public class Students {

    private int ref = 0;

    public Students() {
        ref = Attach();
    }

    public Students(int ref) {
        this.ref = ref;
        this.AddRef(this.ref);
    }

    public int getRef() {
        return this.ref;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (this.ref != 0) {
            this.Release(this.ref);
        }
    }

    public int getCount() {
        return this.count(this.ref);
    }

    public Student getStudentByIndex(int index) {
        int student_ref = this.student(this.ref, index);
        return (student_ref == 0) ? null : (new Student(student_ref));
    }

    public boolean AppendStudent(Student student) {
        boolean ret_bool = false;
        // A null student gives false with no native call; otherwise success means a native return
        // of 0.
        if (student != null) {
            // Resolves to the private native overload taking two ints, not this method, because
            // the argument types differ.
            int ret = this.AppendStudent(this.ref, student.getRef());
            if (0 == ret) {
                ret_bool = true;
            }
        }

        return ret_bool;
    }

    public Student Find(int id) {
        int student_ref = this.Find(this.ref, id);
        return (student_ref == 0) ? null : (new Student(student_ref));
    }


    private native int Attach();
    private native int AppendStudent(int ref, int student_ref);
    private native void Release(int ref);

    private native int AddRef(int ref);

    private native int count(int ref);
    private native int student(int ref, int index);

    private native int Find(int ref, int id);
}

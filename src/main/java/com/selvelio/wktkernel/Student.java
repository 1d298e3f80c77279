/*
 * Java handle for a native student record with an id, a name and an online flag, each read or
 * written through a native call, so nothing is cached in Java. The no-argument constructor
 * attaches a new record, and the int constructor takes an existing handle and calls AddRef on it.
 * finalize calls Release for a nonzero handle, so each wrapper pairs its Attach or AddRef with one
 * Release.
 */
package com.selvelio.wktkernel;

public class Student {

    private int ref;

    public Student() {
        ref = Attach();
    }

    public Student(int ref) {
        this.ref = ref;
        // Needed because finalize releases every nonzero handle, including an adopted one.
        this.AddRef(this.ref);
    }

    public int getRef() {
        return this.ref;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if(this.ref != 0){
            Release(this.ref);
        }
    }

    public void setId(int id) {
        set_id(this.ref, id);
    }

    public int getId() {
        return id(this.ref);
    }

    public void setName(String name){
        set_name(this.ref, name);
    }

    public String getName(){
        return name(this.ref);
    }

    public boolean getOnline() {
        return online(this.ref);
    }

    private native int Attach();
    private native int Release(int student_ref);
    private native int AddRef(int ref);

    private native void set_id(int student_ref, int id);
    private native int id(int student_ref);
    private native void set_name(int student_ref, String name);
    private native String name(int student_ref);

    private native boolean online(int student_ref);
}

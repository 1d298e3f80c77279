/*
 * Reference-holding wrapper over a native class handle that carries an id, a name and a Students.
 * The no-argument constructor creates a new native class through Attach. The int constructor wraps
 * an existing handle and calls AddRef. In both cases finalize calls Release once when ref is
 * nonzero.
 */
package com.selvelio.wktkernel;

public class WktClass {
	private int ref = 0; 
	public WktClass() {
		ref = Attach();
	}
	
	public WktClass(int wkt_class_ref) {
		ref = wkt_class_ref; 
		AddRef(ref);
	}
	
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
	
	public void setId(int id) {
		set_id(ref, id);
	}
	
	public int getId() {
		return id(ref);
	}
	
	public void setName(String name) {
		set_name(ref, name);
	}
	
	public String getName() {
		return name(ref);
	}
	
	/**
	 * A null Students is ignored. getStudents wraps a nonzero handle in a new Students or returns
	 * null.
	 */
	public void setStudents(Students students) {
		if (students != null) {
			set_students(ref, students.getRef());
		}
	}
	
	public Students getStudents() {
		int students_ref = students(ref);
		return (students_ref == 0)?null:new Students(students_ref);
	}
	
	private native int Attach();
	private native int AddRef(int ref);
	private native void Release(int ref);
	private native void set_id(int ref, int id); 
	private native int id(int ref);
	private native void set_name(int ref, String name);
	private native String name(int ref);
	private native void set_students(int ref, int students_ref);
	private native int students(int ref);
} // end WktClass.

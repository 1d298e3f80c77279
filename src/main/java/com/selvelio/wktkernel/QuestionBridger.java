/*
 * Native entry points for one question, each taking the question's native handle first, so a
 * single instance can serve any number of questions. Getters read fields such as guid, name and
 * creation time, and setters write them. The three whiteboard setters attach zip files and return
 * an int status, and Save persists the object. Sub-questions can be reached by position with
 * GetSubQuestionCount and GetSubQuestionInfo, or by number with GetSubQuestionInfoByNo.
 */
package com.selvelio.wktkernel;

public class QuestionBridger {
	
	//*************************引用****************************************
	
	public native void AddRef(int ref);
	
	public native void Detach(int ref);
	
	//*********************************************************************
	public native String guid(int ref);
	
	public native int metadata_version(int ref);
	
	/**
	 * Declared as Object, so callers must cast whatever native code returns.
	 */
	public native Object category(int ref);
	
	public native String name(int ref);
	
	public native String create_time(int ref);
	
	//***************************************************************************
	public native void setInfo(int ref, int source);
	
	public native void set_metadata_version(int ref, int version);
	
	/**
	 * Takes the category's native handle rather than a Java object.
	 */
	public native void set_category(int ref, int category_ref);
	
	public native void set_name(int ref, String name);
	
	//*******************************Item********************************************
	
	public native int set_title_whiteboard_zip_file(int ref, String zip_file);
	
	public native int set_answer_whiteboard_zip_file(int ref, String zip_file);
	
	public native int set_explain_whiteboard_zip_file(int ref, String zip_file);
	 
	//**************************描述性文件*******************************************
	  
	public native String zip_file(int ref);
	
	public native String title_whiteboard_image_file(int ref);
	
	public native String answer_whiteboard_image_file(int ref);
	
	public native String explain_whiteboard_image_file(int ref);
	
	//**************************************************************************

	public native int GetQuestionType(int ref);
	
	
	/**
	 * The renderType selects which render entry to return.
	 */
	public native String GetRenderJson(int ref, int renderType);
	
	
	
	public native int GetSubQuestionCount(int ref);
	/**
	 * The index and the number are separate lookups; an index is a position within
	 * GetSubQuestionCount.
	 */
	public native Object GetSubQuestionInfo(int ref, int index);
	public native Object GetSubQuestionInfoByNo(int ref, int no);
	
	public native int Save(int ref);
}

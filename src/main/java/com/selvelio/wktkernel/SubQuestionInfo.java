/*
 * Holds the answer data for one sub-question: an identifier string, a number, a type code, an
 * objective answer and a listening answer, all read through getters.
 */
package com.selvelio.wktkernel;

public class SubQuestionInfo {
	private String guid;
	private int no;
	private int questionType;
	private int objectiveAnswer;
	private String listenAnswer;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public String getGuid() {
		return guid;
	}

	public int getNo() {
		return no;
	}

	public int getQuestionType() {
		return questionType;
	}

	public int getObjectiveAnswer() {
		return objectiveAnswer;
	}

	public String getListenAnswer() {
		return listenAnswer;
	}

	/**
	 * This is the only writer of the fields, and it replaces all five at once; no Java code in
	 * this class calls it.
	 */
	private void SetInfoFromRef(String guid, int no, int questionType, int objectiveAnswer, String listenAnswer) {
		this.guid = guid;
		this.no = no;
		this.questionType = questionType;
		this.objectiveAnswer = objectiveAnswer;
		this.listenAnswer = listenAnswer;
	}
}

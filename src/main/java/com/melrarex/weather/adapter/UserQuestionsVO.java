/*
 * Serializable record of one user question and its answer, with the question and answer texts,
 * their times and a status string. Text fields default to "" and times to 0. UserQuestionsAdapter
 * reads times as epoch milliseconds and treats status "2" as answered.
 */
package com.melrarex.weather.adapter;

import java.io.Serializable;

public class UserQuestionsVO implements Serializable {

	/**
	 * A fixed serial version keeps previously serialized instances readable while the field set
	 * stays unchanged.
	 */
	private static final long serialVersionUID = 100000L;

	/**
	 * 提问内容
	 */
	private String QuestionContent = "";

	/**
	 * 回答内容
	 */
	private String AnswerContent = "";

	/**
	 * 提问时间
	 */
	private long QuestionTime = 0;

	/**
	 * 回答时间
	 */
	private long AnswerTime = 0;

	/**
	 * Compared as text by UserQuestionsAdapter, where "2" marks an answered question.
	 */
	private String Status = "";

	public String getQuestionContent() {
		return QuestionContent;
	}

	public void setQuestionContent(String questionContent) {
		QuestionContent = questionContent;
	}

	public String getAnswerContent() {
		return AnswerContent;
	}

	public void setAnswerContent(String answerContent) {
		AnswerContent = answerContent;
	}

	public long getQuestionTime() {
		return QuestionTime;
	}

	public void setQuestionTime(long questionTime) {
		QuestionTime = questionTime;
	}

	public long getAnswerTime() {
		return AnswerTime;
	}

	public void setAnswerTime(long answerTime) {
		AnswerTime = answerTime;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

}

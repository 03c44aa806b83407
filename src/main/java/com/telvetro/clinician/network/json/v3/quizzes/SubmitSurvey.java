/*
 * Builds the JSON body for submitting survey answers and reads the server's reply, both through
 * Gson.
 */
package com.telvetro.clinician.network.json.v3.quizzes;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class SubmitSurvey {
	private static final String CORRECT_RESPONSE = "Success";

	/**
	 * Keyed by string, each entry holding that question's answer details. Gson writes this map as
	 * a JSON object.
	 */
	Map<String, SurveyAnswerDetails[]> questions;

	private long student_course_id;
	private long student_quiz_id;

	public static SubmitSurvey createFromString(String string) {
		return new Gson().fromJson(string, SubmitSurvey.class);
	}

	/**
	 * Creates an empty HashMap on first use, so callers can put entries straight into the returned
	 * map.
	 */
	public Map<String, SurveyAnswerDetails[]> getQuestions() {
		if (questions == null)
			questions = new HashMap<>();

		return questions;
	}

	public long getStudentCourseId() {
		return student_course_id;
	}

	public long getStudentQuizId() {
		return student_quiz_id;
	}

	public void setQuestions(Map<String, SurveyAnswerDetails[]> questions) {
		this.questions = questions;
	}

	public void setStudent_course_id(long student_course_id) {
		this.student_course_id = student_course_id;
	}

	public void setStudent_quiz_id(long student_quiz_id) {
		this.student_quiz_id = student_quiz_id;
	}

	public String toJson() {
		return new Gson().toJson(this, SubmitSurvey.class);
	}

	public static class Response {
		private String result;

		/**
		 * True only when result is exactly "Success", compared case-sensitively.
		 */
		public boolean isSuccessful() {
			return result.equals(CORRECT_RESPONSE);
		}
	}
	
	public static class SurveyAnswerDetails {
		private long answer_id;
		private long question_id;
		private String text;
		/**
		 * A chosen answer is sent with text "1" alongside its answer id.
		 */
		public SurveyAnswerDetails(long question_id, long answer_id)
		{
			this.answer_id = answer_id;
			this.question_id = question_id;
			this.text = "1";
		}
		
		/**
		 * A free-text answer leaves answer_id at 0.
		 */
		public SurveyAnswerDetails(long question_id, String text)
		{
			this.text = text;
			this.question_id = question_id;
		}

		public long getAnswerId()
		{
			return answer_id;
		}
		
		public long getQuestionId()
		{
			return question_id;
		}

		public String getText() {
			return text;
		}

		public void setAnswerId(long answer_id) {
			this.answer_id = answer_id;
		}

		public void setQuestionId(long question_id) {
			this.question_id = question_id;
		}

		public void setText(String text) {
			this.text = text;
		}
	}
}

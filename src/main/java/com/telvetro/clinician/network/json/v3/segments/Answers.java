/*
 * Gson target for a reply that lists answered questions under "msg", each with its answers.
 */
package com.telvetro.clinician.network.json.v3.segments;

import java.util.List;

public class Answers {
	private List<Question> msg;
	private String status;

	public List<Question> getQuestions() {
		return msg;
	}

	public class Question {
		private List<Answer> answers;

		private String type;

		private int question_sort_key;

		public List<Answer> getAnswers() {
			return answers;
		}

		public int getQuestion_sort_key() {
			return question_sort_key;
		}

		public String getType() {
			return type;
		}

		public class Answer {
			/**
			 * These are typed Object, so Gson keeps whatever JSON type arrives: numbers as Double,
			 * strings as String, booleans as Boolean. Callers must check the type at runtime.
			 */
			private Object did_choose_answer, answer_sort_key;
			private String reason;
			private boolean should_have_chosen_answer;

			public Object didChooseAnswer() {
				return did_choose_answer;
			}

			public Object getAnswerSortKey() {
				return answer_sort_key;
			}

			public String getReason() {
				return reason;
			}

			public boolean shouldHaveChosenAnswer() {
				return should_have_chosen_answer;
			}
		}
	}
}

/*
 * Turns a quiz into one Quiz object, either parsed by Gson from a JSON reply or built from an LMS
 * track item, with yes/no settings stored as 0/1 ints. On the LMS path the quiz items are sorted
 * by sort key, and each group is recorded as a QuestionGroup. The group's questions and the loose
 * questions go into a single question list, numbered in order. Each Question turns its LMS answers
 * into Answer objects whose text and correct value depend on the question type. The getters hand
 * back the internal lists themselves.
 */
package com.telvetro.clinician.network.json.v3.quizzes;

import com.google.gson.Gson;
import com.telvetro.clinician.model.KnowledgeTrackItem;
import com.telvetro.clinician.model.Question.Type;
import com.telvetro.clinician.model.QuestionGroup;
import com.telvetro.clinician.network.json.lms.LmsQuizAnswer;
import com.telvetro.clinician.network.json.lms.LmsQuizItem;
import com.telvetro.clinician.network.json.lms.LmsQuizItemDetails;
import com.telvetro.clinician.network.json.lms.LmsTrackItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Questions {
	private Quiz quiz;

	/**
	 * Gson fills the single quiz field from the top-level "quiz" key, so a reply without that key
	 * leaves getQuiz returning null.
	 */
	public static Questions createFromString(String string) {
		return new Gson().fromJson(string, Questions.class);
	}

	public Quiz getQuiz() {
		return quiz;
	}

	public static class Quiz {
		/**
		 * Each flag is 0 or 1. show_answers and show_correct_response start at 1, so they stay on
		 * unless the source turns them off.
		 */
		private int allow_retake, average_score, count_completed, grade_at_end, min_score,
				randomized_question_order, show_timer, single_page, survey, time_limit, show_answers = 1, show_correct_response = 1;

		private long quiz_id;

		private String image_filepath, instructions, name;

		private List<Question> questions;

		private List<QuestionGroup> sections;

		/**
		 * Gson builds the quiz through this, so the defaults above hold for flags the reply omits.
		 */
		private Quiz() {
		}

		/**
		 * Null settings in the track item details fall back to 0, or to 1 for the two
		 * answer-display flags, so no Integer or Boolean is unboxed from null here.
		 */
		public Quiz(LmsTrackItem segment) {
			quiz_id = segment.getType_id();
			// A segment counts as a survey only when its type string exactly matches the SURVEY
			// web service name. The same test is repeated below when building each question.
			if (KnowledgeTrackItem.KnowledgeTrackItemType.SURVEY.getWebServiceName().equals(segment.getType()))
				survey = 1;
			else
				survey = 0;
			name = segment.getTrack_item_details().getName();

			instructions = segment.getTrack_item_details().getInstructions();

			if (segment.getTrack_item_details().getMin_score() != null)
				min_score = segment.getTrack_item_details().getMin_score();
			else
				min_score = 0;

			time_limit = 0;
			if (segment.getTrack_item_details().getTime_limit() != null)
				time_limit = segment.getTrack_item_details().getTime_limit();

			show_timer = 0;
			if (segment.getTrack_item_details().getShow_timer() != null && segment.getTrack_item_details().getShow_timer())
				show_timer = 1;

			single_page = 0;
			if (segment.getTrack_item_details().getSingle_page() != null && segment.getTrack_item_details().getSingle_page())
				single_page = 1;

			show_answers = 1;

			// For a survey the answers are always shown. show_answers drops to 0 only for a
			// non-survey whose details explicitly say false.
			if (segment.getTrack_item_details().getShow_answers() != null && !KnowledgeTrackItem.KnowledgeTrackItemType.SURVEY.getWebServiceName().equals(
					segment.getType()) && !segment.getTrack_item_details().getShow_answers())
				show_answers = 0;

			show_correct_response = 1;
			// Only an explicit false turns this off. A null keeps the default of 1.
			if (segment.getTrack_item_details().getShow_correct_response() != null && !segment.getTrack_item_details().getShow_correct_response())
				show_correct_response = 0;

			grade_at_end = 0;
			if (segment.getTrack_item_details().getGrade_at_end() != null && segment.getTrack_item_details().getGrade_at_end())
				grade_at_end = 1;

			// Copies the Integer as given rather than folding it to 0/1.
			allow_retake = 0;
			if (segment.getTrack_item_details().getAllow_retake() != null)
				allow_retake = segment.getTrack_item_details().getAllow_retake();

			randomized_question_order = 0;
			if (segment.getTrack_item_details().getShuffle_questions())
				randomized_question_order = 1;

			questions = new ArrayList<>();
			sections = new ArrayList<>();

			// Sorts the list returned by getQuiz_items in place, ascending by sort key, so
			// numbering and section order follow that key.
			Collections.sort(segment.getTrack_item_details().getQuiz_items(), new Comparator<LmsQuizItem>() {
				public int compare(LmsQuizItem item1, LmsQuizItem item2) {
					return Integer.compare(item1.getQuiz_item_details().getSort_key(), item2.getQuiz_item_details().getSort_key());
				}
			});

			// Numbers run across groups and loose items alike. For example, a loose item, then a
			// group of two questions, then another loose item get 1, 2, 3 and 4.
			int questionNumber = 0;
			for (LmsQuizItem item : segment.getTrack_item_details().getQuiz_items()) {
				if (item.isGroup()) {
					// A group whose question list is null adds no section and uses up no numbers.
					if (item.getQuiz_item_details().getQuestions() != null) {
						sections.add(new QuestionGroup(item.getQuiz_item_details().getId(), item.getQuiz_item_details().getName(), item.getQuiz_item_details()
								.getDetails()));
						// Every question in this group carries the group's id, which links it to
						// the QuestionGroup added just above.
						long id = item.getQuiz_item_details().getId();
						for (LmsQuizItemDetails quizItem : item.getQuiz_item_details().getQuestions()) {
							questionNumber++;
							questions.add(new Question(quizItem, id, questionNumber, segment.getQuestionAnsweredDate(quizItem.getId()), KnowledgeTrackItem.KnowledgeTrackItemType.SURVEY.getWebServiceName().equals(segment.getType())));
						}
					}
				} else {
					questionNumber++;
					// Passing null for the section leaves the question's section_id at 0.
					questions.add(new Question(item.getQuiz_item_details(), null, questionNumber, segment.getQuestionAnsweredDate(item.getQuiz_item_details().getId()), KnowledgeTrackItem.KnowledgeTrackItemType.SURVEY.getWebServiceName().equals(segment.getType())));
				}
			}
		}

		public int getAllow_retake() {
			return allow_retake;
		}

		public int getAverage_score() {
			return average_score;
		}

		public int getCount_completed() {
			return count_completed;
		}

		public int getGradeAtEnd() {
			return grade_at_end;
		}

		public String getImage_filepath() {
			return image_filepath;
		}

		public String getInstructions() {
			return instructions;
		}

		public int getMin_score() {
			return min_score;
		}

		public String getName() {
			return name;
		}

		public List<QuestionGroup> getQuestionGroups() {
			return sections;
		}

		public List<Question> getQuestions() {
			return questions;
		}

		public long getQuiz_id() {
			return quiz_id;
		}

		public int getRandomized_question_order() {
			return randomized_question_order;
		}

		public int getShowAnswers() {
			return show_answers;
		}

		/**
		 * Exposed as a boolean, unlike the other flags, which are returned as raw 0/1 ints.
		 */
		public boolean getShowCorrectResponse() {
			return show_correct_response != 0;
		}

		public int getShow_timer() {
			return show_timer;
		}

		public int getSingle_page() {
			return single_page;
		}

		public int getSurvey() {
			return survey;
		}

		public int getTime_limit() {
			return time_limit;
		}

		/**
		 * A quiz parsed by Gson may have sections null when the reply omits them, hence the null
		 * check.
		 */
		public boolean hasGroups() {
			return (sections != null && sections.size() > 0);
		}

		public static class Question {
			private long section_id, id;

			private String excerpt, encoded_text, token;
			private boolean lmsAnswered;
			private Date lmsDateAnswered;

			private int number_correct, type, optional, sort_key;

			private List<Answer> answers;

			/**
			 * sortKey receives the running question number from Quiz, not the LMS sort key.
			 */
			public Question(LmsQuizItemDetails quizItem, Long sectionId, int sortKey, Date dateAnswered, boolean isSurvey) {
				id = quizItem.getId();
				encoded_text = quizItem.getEncoded_text();
				type = quizItem.getQuestion_type();
				// Single-answer types expect 1 correct choice and multiple choice expects 2. Any
				// other type keeps the int default of 0.
				if (type == Type.RADIO.getId() || type == Type.TRUE_FALSE.getId() || type == Type.LINEAR.getId())
					number_correct = 1;
				else if (type == Type.MULTIPLE_CHOICE.getId())
					number_correct = 2;
				sort_key = sortKey;
				excerpt = quizItem.getExcerpt();
				optional = 0;
				// Only survey questions can be optional. In a graded quiz the item's optional flag
				// is ignored.
				if (isSurvey && quizItem.getOptional())
					optional = 1;
				token = quizItem.getToken();

				lmsAnswered = quizItem.getAnswered();
				lmsDateAnswered = dateAnswered;
				answers = new ArrayList<>();
				// When the item has no answer list, answers stays an empty list rather than null.
				if (quizItem.getAnswers() != null) {
					for (LmsQuizAnswer answer : quizItem.getAnswers()) {
						answers.add(new Answer(answer, type));
					}
				}

				if (sectionId != null)
					section_id = sectionId.longValue();

			}

			public List<Answer> getAnswers() {
				return answers;
			}

			public Date getDateAnswered() {
				return lmsDateAnswered;
			}

			public String getEncoded_text() {
				return encoded_text;
			}

			public String getExcerpt() {
				return excerpt;
			}

			public long getId() {
				return id;
			}

			public int getNumber_correct() {
				return number_correct;
			}

			public int getOptional() {
				return optional;
			}

			/**
			 * Returns 0 for a question that belongs to no group.
			 */
			public long getQuestionGroupId() {
				return section_id;
			}

			public int getSort_key() {
				return sort_key;
			}

			public String getToken() {
				return token;
			}

			public int getType() {
				return type;
			}

			public boolean isLmsAnswered() {
				return lmsAnswered;
			}

			public static class Answer {
				private int correct, sort_key;

				private long id;
				private String reason, text;
				private Date answeredDate;

				/**
				 * type is the owning question's type id and decides how text and correct are
				 * filled.
				 */
				public Answer(LmsQuizAnswer answer, int type) {
					id = answer.getId();
					sort_key = answer.getSort_key();
					// Linear answers show their scale position before the text. For example, sort
					// key 3 and text "Agree" give "3 Agree".
					if (type == Type.LINEAR.getId())
						text = answer.getSort_key().toString() + " " + answer.getText();
					else
						text = answer.getText();
					// For sorting questions the correct value is the answer's position
					if (type == Type.SORTING.getId())
						correct = answer.getSort_key();
					else {
						// For every other type, correct is 1 when the answer is marked correct and
						// 0 otherwise.
						correct = 0;
						if (answer.getCorrect())
							correct = 1;
					}
					// reason stays null when the LMS answer has none.
					if (answer.getReason() != null)
						reason = answer.getReason();
				}

				public int getCorrect() {
					return correct;
				}

				public long getId() {
					return id;
				}

				public String getReason() {
					return reason;
				}

				public int getSort_key() {
					return sort_key;
				}

				public String getText() {
					return text;
				}
			}
		}

	}
}

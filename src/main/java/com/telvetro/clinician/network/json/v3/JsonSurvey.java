/*
 * Parses a survey payload with Gson into a quiz definition, the student's course-quiz link and the
 * quiz attempt records. Gson fills the private fields of the nested classes by reflection. Only
 * the quiz and the student quiz id are read back out through this class.
 */
package com.telvetro.clinician.network.json.v3;

import com.google.gson.Gson;
import com.telvetro.clinician.network.json.v3.quizzes.Questions;

import java.util.Date;

public class JsonSurvey {

    private long[] student_questions;
    private Questions.Quiz quiz;
    private StudentCourseQuiz student_course_quiz;
    private StudentQuiz student_quiz;

    public static JsonSurvey createFromString(String json) {
        return new Gson().fromJson(json, JsonSurvey.class);
    }

    public Questions.Quiz getJsonQuiz() {
        return quiz;
    }

    public long getStudentQuizId() {
        // Goes through the course-quiz link, so it throws NullPointerException when the JSON had
        // no student_course_quiz object.
        return student_course_quiz.student_quiz_id;
    }


    public static class StudentCourseQuiz {
        private long id;
        private long student_course_id;
        private long student_quiz_id;
        private Date created_at;
        private Date updated_at;
    }

    public static class StudentQuiz {
        private long id;
        private String completed_at;
        private int deleted;
        private String deleted_at;
        private int score;
        private int num_correct;
        private int total;
        private long quiz_id;
        private long student_id;
        private int preview;
        private Date created_at;
        private Date updated_at;
        /**
         * Gson fills this only from a key spelled exactly as this field name.
         */
        private StudentQuestionDetails[] student_question_detals;
    }

    public static class StudentQuestionDetails {
        private long id;
        private long student_quiz_id;
        private long question_id;
        private boolean flagged;
        private long[] answers_crossed_out;
        private boolean highlights;
        private long time;
    }
}

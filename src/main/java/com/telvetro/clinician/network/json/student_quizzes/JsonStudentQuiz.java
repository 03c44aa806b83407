/*
 * Builds a student quiz record from the student details of an LMS track item. The constructor
 * copies the score, pass flag, totals and completion time, and turns every student answer into a
 * StudentQuestionAnswer. It keeps one StudentQuestion per distinct question, taking its correct
 * flag from that question's first answer. getAnswersCorrected and getStudentAnswers then index
 * these arrays by question id, building a new map on each call.
 */
package com.telvetro.clinician.network.json.student_quizzes;

import com.telvetro.clinician.network.json.lms.LmsStudentQuestionAnswer;
import com.telvetro.clinician.network.json.lms.LmsTrackItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonStudentQuiz {
    private long id;
    private long student_id;
    private long quiz_id;
    private int score;
    private int num_correct;
    private int total;
    private Date completed_at;
    private Date created_at;
    private Date updated_at;
    private int min_score;
    private int deleted;
    private String deleted_at;
    private boolean passed;
    private int count_questions;
    private StudentQuestionAnswer[] student_question_answers;
    private StudentQuestion[] student_questions;
    private int preview;

    /**
     * Number of distinct questions with at least one answer, set in the constructor; it is counted
     * from the answers, not taken from total.
     */
    private int questionsAnswered = 0;

    public static class StudentQuestionAnswer {
        private long id;
        private long student_quiz_id;
        private long question_id;
        private long answer_id;
        private String text; // "0" for unselected, "1" for selected
        private Date created_at;
        private Date updated_at;

        /**
         * Copies the ids, the answer and the text from the source answer; created_at and
         * updated_at stay null.
         */
        public StudentQuestionAnswer(LmsStudentQuestionAnswer answer) {
            id = answer.getStudent_question_answer_id();
            student_quiz_id = answer.getStudent_question_answer_id();
            question_id = answer.getQuestion_id();
            answer_id = answer.getAnswer_id();
            text = answer.getText();
        }

        public long getAnswerId() {
            return answer_id;
        }
        public long getId() {
            return id;
        }

        public String getText() {
            return text;
        }
    }

    public static class StudentQuestion {
        private long id;
        private long student_quiz_id;
        private long question_id;
        private int correct; // 1 for correct
        private Date created_at;
        private Date updated_at;
        private Date completed_at;

        /**
         * Takes its id and question id from the given answer and stores the answer's boolean
         * correct as 1 or 0, matching isCorrect.
         */
        public StudentQuestion (LmsStudentQuestionAnswer answer, long studentQuizId) {
            id = answer.getStudent_question_answer_id();
            student_quiz_id = studentQuizId;
            question_id = answer.getQuestion_id();
            correct = answer.getCorrect() ? 1 : 0;
        }

        public boolean isCorrect() {
            return correct == 1;
        }

        @Override
        public String toString() {
            return "StudentQuestionAnswer" + question_id + " correct=" + isCorrect();
        }
    }

    public JsonStudentQuiz(LmsTrackItem trackItem) {
        id = trackItem.getStudent_track_item().getStudent_track_item_details().getStudent_quiz_id();
        quiz_id = trackItem.getStudent_track_item().getStudent_track_item_details().getStudent_quiz_id();
        num_correct = trackItem.getStudent_track_item().getStudent_track_item_details().getNum_correct();
        // A missing score or pass flag becomes 0 or false.
        if(trackItem.getStudent_track_item().getStudent_track_item_details().getScore() != null) {
            score = trackItem.getStudent_track_item().getStudent_track_item_details().getScore();
        } else {
            score = 0;
        }
        if(trackItem.getStudent_track_item().getStudent_track_item_details().getPassed() != null) {
            passed = trackItem.getStudent_track_item().getStudent_track_item_details().getPassed();
        } else {
            passed = false;
        }
        total = trackItem.getStudent_track_item().getStudent_track_item_details().getTotal();
        completed_at = trackItem.getStudent_track_item().getStudent_track_item_details().getCompleted_at();


        // The array is sized to the answer list so i fills it exactly; with no list it is empty
        // rather than null, which the length checks in getStudentAnswers rely on.
        int i = 0;
        if (trackItem.getStudent_track_item().getStudent_track_item_details().getStudent_question_answers() != null) {
            student_question_answers = new StudentQuestionAnswer[trackItem.getStudent_track_item().getStudent_track_item_details().getStudent_question_answers().size()];
            for (LmsStudentQuestionAnswer lmsA : trackItem.getStudent_track_item().getStudent_track_item_details().getStudent_question_answers()) {
                student_question_answers[i++] = new StudentQuestionAnswer(lmsA);
            }
        } else {
            student_question_answers = new StudentQuestionAnswer[0];
        }

        Set<Long> questions = new HashSet<>();
        List<StudentQuestion> studentQuestions = new ArrayList<>();
        if (trackItem.getStudent_track_item().getStudent_track_item_details().getStudent_question_answers() != null) {
            for (LmsStudentQuestionAnswer lmsA : trackItem.getStudent_track_item().getStudent_track_item_details().getStudent_question_answers()) {
                // count each question only once, even if it has several answers
                if (!questions.contains(lmsA.getQuestion_id())) {
                    questions.add(lmsA.getQuestion_id());
                    // getStudentQuizId returns id, which was assigned at the start, so each
                    // StudentQuestion carries this quiz's id. Example: answers for questions 7, 7
                    // and 9 give two StudentQuestions and questionsAnswered 2, and the first
                    // answer to question 7 decides its correct flag.
                    studentQuestions.add(new StudentQuestion(lmsA, getStudentQuizId()));
                }
            }
        }
        questionsAnswered = questions.size();
        student_questions = new StudentQuestion[questionsAnswered];
        // The target array already has exactly the list's size, so toArray fills it in place.
        studentQuestions.toArray(student_questions);
    }

    /**
     * Keyed by question id; since the constructor keeps one StudentQuestion per question, no entry
     * overwrites another.
     */
    public Map<Long, StudentQuestion> getAnswersCorrected() {
        Map<Long, StudentQuestion> map = new HashMap<>();

        for (int i = 0; i < student_questions.length; i++) {
            map.put(student_questions[i].question_id, student_questions[i]);
        }

        return map;
    }


    public long getId() {
        return id;
    }

    public int getNumberAnswered() {
        return questionsAnswered;
    }

    public int getScore() {
        return score;
    }

    /**
     * Groups answers by question id in their original order, e.g. answers a and b to question 7
     * and c to question 9 give {7: [a, b], 9: [c]}.
     */
    public Map<Long, List<StudentQuestionAnswer>> getStudentAnswers() {
        Map<Long, List<StudentQuestionAnswer>> map = new HashMap<>();

        for (int i = 0; i < student_question_answers.length; i++) {
            if (map.containsKey(student_question_answers[i].question_id)) {
                map.get(student_question_answers[i].question_id).add(student_question_answers[i]);
            } else {
                List<StudentQuestionAnswer> list = new ArrayList<>();
                list.add(student_question_answers[i]);
                map.put(student_question_answers[i].question_id, list);
            }
        }

        return map;
    }

    /**
     * Same value as getId, because the student quiz id is held in id.
     */
    public long getStudentQuizId() {
        return id;
    }

    public int getTotalNumberOfQuestions() {
        return total;
    }

    /**
     * Complete only when a completion time was copied in.
     */
    public boolean isComplete() {
        return completed_at != null;
    }

    public boolean isPassed() {
        return passed;
    }
}

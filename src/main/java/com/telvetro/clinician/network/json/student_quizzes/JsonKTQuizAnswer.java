/*
 * Gathers, for one question of a quiz track item, the student's recorded answers and that
 * question's answer options, and offers lookups by answer id over both. The constructor fills both
 * lists once. isCorrect and getStudentAnswerById read the student answers, while getAPIAnswerById
 * and getReasonById read the options and turn matches into the nested KTAnswer and
 * KTStudentQuestionAnswer types. Each lookup logs and returns null when no entry has the given id.
 */
package com.telvetro.clinician.network.json.student_quizzes;

import android.util.Log;

import com.telvetro.clinician.network.json.lms.LmsQuizAnswer;
import com.telvetro.clinician.network.json.lms.LmsQuizItem;
import com.telvetro.clinician.network.json.lms.LmsQuizItemDetails;
import com.telvetro.clinician.network.json.lms.LmsStudentQuestionAnswer;
import com.telvetro.clinician.network.json.lms.LmsTrackItem;
import com.telvetro.core.etc.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class JsonKTQuizAnswer {
    private static final String TAG = FormatUtils.buildLogTag(JsonKTQuizAnswer.class.getSimpleName());
    /**
     * Values of a student answer's text; isSelected parses the text as an integer, so "1" reads as
     * selected and "0" as not.
     */
    public static final String KTQUIZ_ANSWER_NOT_SELECTED = "0";
    public static final String KTQUIZ_ANSWER_SELECTED = "1";
    private Long studentQuizId;
    private Long question_id;
    private List<LmsQuizAnswer> answerOptions;
    private List<LmsStudentQuestionAnswer> studentAnswers;

    /**
     * Copy of one answer option, filled field by field in getAPIAnswerById, where correct is set
     * to 1 or 0.
     */
    public static class KTAnswer {
        private long id;
        private String text;
        private int correct;
        private String reason;
        private int sort_key;
        private long question_id;

        public long getAnswerId() {
            return this.id;
        }

        public int getCorrectSortKey() {
            return this.sort_key;
        }

        /**
         * Any non-zero correct value counts as should be selected.
         */
        public boolean shouldBeSelected() {
            return this.correct != 0;
        }

        @Override
        public String toString() {
            return "KTStudentQuestionAnswer{" +
                    "id=" + id +
                    ", text=" + text +
                    ", correct=" + correct +
                    ", reason=" + reason +
                    ", sort_key=" + sort_key +
                    ", question_id=" + question_id +
                    '}';
        }
    }

    /**
     * Student answer tied to a student quiz and a question, built in getStudentAnswerById from the
     * outer object's ids.
     */
    public static class KTStudentQuestionAnswer {
        private long student_quiz_id;
        private Long id;
        private long question_id;
        private Long answer_id;
        private String text;

        public KTStudentQuestionAnswer(Long newId, Long newQuizId, Long newQuestionid, Long newAnswerId, String newText) {
            id = newId;
            question_id =newQuestionid;
            answer_id = newAnswerId;
            text = newText;
            student_quiz_id = newQuizId;
        }

        /**
         * Equal when all five fields match; id and answer_id may both be null, but the argument's
         * text must not be null or the comparison throws.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if(!(obj instanceof KTStudentQuestionAnswer)) return false;
            KTStudentQuestionAnswer kt = (KTStudentQuestionAnswer)obj;
            return ((kt.getId() != null ? kt.getId().equals(this.id) : this.id == null) &&
                (kt.student_quiz_id == this.student_quiz_id) &&
                (kt.answer_id != null ? kt.answer_id.equals(this.answer_id) : this.answer_id == null) && kt.text.equals(this.text) &&
                (kt.question_id == this.question_id));
        }

        /**
         * Unboxes answer_id, so it must not be null here.
         */
        public long getAnswerId() {
            return this.answer_id;
        }

        public Long getId() {
            return id;
        }

        /**
         * Parses text as an integer, e.g. "1" is selected and "0" is not; text that is not a
         * number throws NumberFormatException.
         */
        public boolean isSelected() {
            return Integer.valueOf(this.text) != 0;
        }

        @Override
        public String toString() {
            return "KTStudentQuestionAnswer{" +
                    "question_id=" + question_id +
                    ", id=" + id +
                    ", answer_id=" + answer_id +
                    ", text=" + text +
                    ", student_quiz_id=" + student_quiz_id +
                    '}';
        }
    }

    public JsonKTQuizAnswer(LmsTrackItem trackItem, Long questionId) {
        studentQuizId = trackItem.getStudent_track_item().getStudent_track_item_details().getStudent_quiz_id();
        question_id = questionId;
        studentAnswers = new ArrayList<>();
        // Keeps only answers whose question id equals questionId; the answer list must be non-null
        // and each answer's question id must be set, since equals is called on it.
        for(LmsStudentQuestionAnswer a : trackItem.getStudent_track_item().getStudent_track_item_details().getStudent_question_answers()) {
            if (a.getQuestion_id().equals(question_id)) {
                studentAnswers.add(a);
            }
        }

        // Searches top-level questions and questions nested in groups. The last match wins. With
        // no match answerOptions stays null, so the lookups below need a matching question.
        for(LmsQuizItem item : trackItem.getTrack_item_details().getQuiz_items()) {
            if(item.isGroup()) {
                if(item.getQuiz_item_details().getQuestions() != null) {
                    for (LmsQuizItemDetails itemDetails : item.getQuiz_item_details().getQuestions()) {
                        if (itemDetails.getId().equals(question_id)) {
                            answerOptions = itemDetails.getAnswers();
                        }
                    }
                }
            } else {
                if(item.getQuiz_item_details().getId().equals(question_id)) {
                    answerOptions = item.getQuiz_item_details().getAnswers();
                }
            }
        }
    }


    /**
     * Uses the correct flag of the first kept answer only; a question with no student answers
     * counts as not correct.
     */
    public boolean isCorrect() {
        if (this.studentAnswers.size() > 0) {
           return this.studentAnswers.get(0).getCorrect();
        } else {
            return false;
        }
    }

    /**
     * Linear search over the options; the matching option is copied into a new KTAnswer, with its
     * boolean correct stored as 1 or 0 so shouldBeSelected mirrors it.
     */
    public KTAnswer getAPIAnswerById(long answerId) {
        for(LmsQuizAnswer a : this.answerOptions) {
            if (a.getId() == answerId) {
                Log.d(TAG, "found answer for ansId:" + answerId + " text:" + a.getText()) ;
                KTAnswer k = new KTAnswer();
                k.correct = a.getCorrect() ? 1 : 0;
                k.id = a.getId();
                k.question_id = a.getQuestion_id();
                k.reason = a.getReason();
                k.text = a.getText();
                k.sort_key = a.getSort_key();
                return k;
            }
        }
        Log.d(TAG, "getAPIAnswerById: Answer with ID="+answerId+" *** NOT FOUND");

        return null;
    }

    /**
     * Same linear search as getAPIAnswerById, returning just the option's reason, or null when no
     * option matches.
     */
    public String getReasonById(long answerId) {
        for (LmsQuizAnswer a : this.answerOptions) {
            if (a.getId() == answerId) {
                return a.getReason();
            }
        }

        Log.d(TAG, "getReasonById: Answer with ID=" + answerId + " **** NOT FOUND");
        return null;
    }

    /**
     * Searches only this question's student answers; each must have a non-null answer id, which is
     * unboxed for the comparison. The match is rebuilt with this object's student quiz id and
     * question id.
     */
    public KTStudentQuestionAnswer getStudentAnswerById(long answerId) {
        for(LmsStudentQuestionAnswer a : this.studentAnswers) {
            if (a.getAnswer_id().longValue() == answerId) {
                Log.d(TAG, "found StudentAnswer for ansId:" + answerId + " text:" + a.getText()) ;
                return new KTStudentQuestionAnswer(a.getStudent_question_answer_id(),studentQuizId,question_id,a.getAnswer_id(),a.getText());
            }
        }

        Log.d(TAG, "getStudentAnswerById: Answer with ID="+answerId+" ***** NOT FOUND");

        return null;
    }
}

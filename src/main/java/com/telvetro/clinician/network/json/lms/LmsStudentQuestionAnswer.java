/*
 * Records a student's answer to one question: the question and chosen answer ids, an id for the
 * answer record itself, free text, whether it was correct, a flagged value, a time value and when
 * it was completed. Every field is boxed or a reference, so any of them may be null.
 */
package com.telvetro.clinician.network.json.lms;

import java.util.Date;

public final class LmsStudentQuestionAnswer {
    private Long answer_id;
    /**
     * java.util.Date is mutable and the getter returns the stored object, so calling a mutating
     * method on the result changes this record as well.
     */
    private Date completed_at;
    private Boolean correct;
    /**
     * Typed as Long, not Boolean, so it is read as a number; nothing here maps it to true or
     * false.
     */
    private Long flagged;
    private Long question_id;
    private Long student_question_answer_id;
    private String text;
    private Long time;

    public final Long getAnswer_id() {
        return this.answer_id;
    }

    public final Date getCompleted_at() {
        return this.completed_at;
    }

    public final Boolean getCorrect() {
        return this.correct;
    }

    public final Long getFlagged() {
        return this.flagged;
    }

    public final Long getQuestion_id() {
        return this.question_id;
    }

    public final Long getStudent_question_answer_id() {
        return this.student_question_answer_id;
    }

    public final String getText() {
        return this.text;
    }

    public final Long getTime() {
        return this.time;
    }

    public final void setAnswer_id(Long answer_id) {
        this.answer_id = answer_id;
    }

    public final void setCompleted_at(Date completed_at) {
        this.completed_at = completed_at;
    }

    public final void setCorrect(Boolean correct) {
        this.correct = correct;
    }

    public final void setFlagged(Long flagged) {
        this.flagged = flagged;
    }

    public final void setQuestion_id(Long question_id) {
        this.question_id = question_id;
    }

    public final void setStudent_question_answer_id(Long student_question_answer_id) {
        this.student_question_answer_id = student_question_answer_id;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setTime(Long time) {
        this.time = time;
    }
}

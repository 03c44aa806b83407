/*
 * Holds one answer option of a quiz question: its id, the question_id it belongs to, display text,
 * sort_key order, whether it is correct, and a reason text.
 */
package com.telvetro.clinician.network.json.lms;

public final class LmsQuizAnswer {
    /**
     * A boxed Boolean that can be null; if (getCorrect()) would then throw NullPointerException,
     * so use Boolean.TRUE.equals(getCorrect()).
     */
    private Boolean correct;
    /**
     * id and question_id are primitive long, so an unset value reads as 0 rather than null.
     */
    private long id;
    private long question_id;
    private String reason;
    private Integer sort_key;
    private String text;

    public final Boolean getCorrect() {
        return this.correct;
    }

    public final long getId() {
        return this.id;
    }

    public final long getQuestion_id() {
        return this.question_id;
    }

    public final String getReason() {
        return this.reason;
    }

    public final Integer getSort_key() {
        return this.sort_key;
    }

    public final String getText() {
        return this.text;
    }

    public final void setCorrect(Boolean correct) {
        this.correct = correct;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final void setQuestion_id(long question_id) {
        this.question_id = question_id;
    }

    public final void setReason(String reason) {
        this.reason = reason;
    }

    public final void setSort_key(Integer sort_key) {
        this.sort_key = sort_key;
    }

    public final void setText(String text) {
        this.text = text;
    }
}

/*
 * Describes a quiz item as a tree. Each node has its own id, name, text fields, sort_key,
 * question_type and token, a list of LmsQuizAnswer options, and a questions list of further
 * LmsQuizItemDetails. One object can therefore hold a quiz whose questions carry their own
 * answers. Walking it means recursing over getQuestions and stopping where that list is null or
 * empty.
 */
package com.telvetro.clinician.network.json.lms;

import java.util.List;

public final class LmsQuizItemDetails {
    private Boolean answered;
    private List<LmsQuizAnswer> answers;
    private String details;
    private String encoded_text;
    private String excerpt;
    private Long id;
    private String name;
    /**
     * A primitive boolean, so unset reads as false, whereas answered is a Boolean that can be
     * null; checks on the two need different handling.
     */
    private boolean optional;
    private Integer question_type;
    /**
     * Holds child nodes of this same type with no depth limit here, so recursive processing goes
     * as deep as the data nests.
     */
    private List<LmsQuizItemDetails> questions;
    private Integer sort_key;
    private String token;

    public final Boolean getAnswered() {
        return this.answered;
    }

    public final List<LmsQuizAnswer> getAnswers() {
        return this.answers;
    }

    public final String getDetails() {
        return this.details;
    }

    public final String getEncoded_text() {
        return this.encoded_text;
    }

    public final String getExcerpt() {
        return this.excerpt;
    }

    public final Long getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean getOptional() {
        return this.optional;
    }

    /**
     * A boxed Integer, so == between two values compares references outside the cached -128 to 127
     * range; use equals, or unbox after a null check.
     */
    public final Integer getQuestion_type() {
        return this.question_type;
    }

    public final List<LmsQuizItemDetails> getQuestions() {
        return this.questions;
    }

    public final Integer getSort_key() {
        return this.sort_key;
    }

    public final String getToken() {
        return this.token;
    }

    public final void setAnswered(Boolean answered) {
        this.answered = answered;
    }

    public final void setAnswers(List<LmsQuizAnswer> answers) {
        this.answers = answers;
    }

    public final void setDetails(String details) {
        this.details = details;
    }

    public final void setEncoded_text(String encoded_text) {
        this.encoded_text = encoded_text;
    }

    public final void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setOptional(boolean optional) {
        this.optional = optional;
    }

    public final void setQuestion_type(Integer question_type) {
        this.question_type = question_type;
    }

    public final void setQuestions(List<LmsQuizItemDetails> questions) {
        this.questions = questions;
    }

    public final void setSort_key(Integer sort_key) {
        this.sort_key = sort_key;
    }

    public final void setToken(String token) {
        this.token = token;
    }
}

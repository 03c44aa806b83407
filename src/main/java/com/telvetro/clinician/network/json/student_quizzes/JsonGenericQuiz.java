/*
 * Wraps an LMS track item as a quiz: the id comes from the item, and the title and description are
 * read from the Questions.Quiz built from it.
 */
package com.telvetro.clinician.network.json.student_quizzes;

import com.telvetro.clinician.network.json.lms.LmsTrackItem;
import com.telvetro.clinician.network.json.v3.quizzes.Questions;

public class JsonGenericQuiz {
    private long id;
    private String type;
    private int sort_key;
    private long track_id;
    private long section_id;
    private int type_id;
    private boolean optional;
    private Questions.Quiz item;

    public JsonGenericQuiz(LmsTrackItem item) {
        this.id = item.getId();
        this.item = new Questions.Quiz(item);
    }

    public String getDescription() {
        return item.getInstructions();
    }

    public Questions.Quiz getQuiz() {
        return item;
    }

    public String getTitle() {
        return item.getName();
    }

    /**
     * The constructor sets neither type nor optional, so after it they hold null and false.
     */
    public String getTypeName() {
        return this.type;
    }

    public boolean isOptional() {
        return optional;
    }
}

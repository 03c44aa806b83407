/*
 * Holds a quiz item's type string and details, and tells whether the item is a question group.
 */
package com.telvetro.clinician.network.json.lms

class LmsQuizItem {

    companion object {
        val LMS_QUESTION_GROUP = "questiongroup"
    }

    fun isGroup(): Boolean {
        // Matches on a prefix, so any type beginning with "questiongroup" counts; a null type is
        // not a group.
        return item_type?.startsWith(LMS_QUESTION_GROUP) ?: false
    }

    var item_type: String? = null
    var quiz_item_details: LmsQuizItemDetails? = null
}

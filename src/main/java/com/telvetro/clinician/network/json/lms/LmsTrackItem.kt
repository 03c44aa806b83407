/*
 * Describes one track item with its details and the student's progress on it, and looks up when a
 * given question was answered.
 */
package com.telvetro.clinician.network.json.lms

import java.util.Date

class LmsTrackItem {
    var id: Long = 0
    var type: String = ""
    var type_id: Long = 0
    var sort_key: Int = 0
    var thumbnail: String? = null
    var name: String = ""
    var optional: Boolean = false
    var subscription_error_message: String? = null
    var track_item_details: LmsTrackItemDetails? = null
    var student_track_item: LmsStudentTrackItem? = null

    fun getQuestionAnsweredDate(questionId: Long): Date?{
        // Returns completed_at of the first answer whose question_id matches; it returns null if
        // any link in the chain is null or nothing matches.
        student_track_item?.student_track_item_details?.student_question_answers?.forEach {
            if(questionId == it.question_id) {
                return it.completed_at
            }
        }
        return null
    }
}

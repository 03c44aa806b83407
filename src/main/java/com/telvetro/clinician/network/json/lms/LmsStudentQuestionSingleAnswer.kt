/*
 * One answer row, pairing answer and question ids with a student answer id and a text value.
 */
package com.telvetro.clinician.network.json.lms

class LmsStudentQuestionSingleAnswer {
    var answer_id: Long = 0
    var question_id: Long = 0
    var student_question_answer_id: Long = 0
    var text: String = ""
}

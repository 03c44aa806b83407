/*
 * Builds a student's answers to one quiz as a flat list of rows, with one add method for each
 * question kind. Each row's text carries the answer value, and rows are appended in call order.
 * Only the constructor taking a quiz id creates the list; each add method dereferences it with !!,
 * so adds on a no-arg instance throw.
 */
package com.telvetro.clinician.network.json.lms

import com.telvetro.clinician.model.Question

class LmsStudentQuizAnswer {
    var student_quiz_id: Long = 0
    var student_question_answers: MutableList<LmsStudentQuestionSingleAnswer>? = null

    constructor(studentQuizId: Long) {
        student_quiz_id = studentQuizId
        student_question_answers = mutableListOf<LmsStudentQuestionSingleAnswer>()
    }

    constructor()

    fun addTrueFalseAnswer(questionId: Long, trueIsChosen: Boolean) {
        student_question_answers!!.add(
            LmsStudentQuestionSingleAnswer().apply {
                answer_id = 0
                question_id = questionId
                // True/false has no answer id, so the choice is sent as text "1" or "0".
                text = if (trueIsChosen) "1" else "0"
            }
        )
    }

    fun addRadioAnswer(question: Question) {
        question.answers.forEach{
            // Radio adds rows only for chosen answers; if none is chosen, nothing is added.
            if(it.studentChoseAnswer()) {
                student_question_answers!!.add(LmsStudentQuestionSingleAnswer().apply {
                    answer_id = it.id
                    question_id = question.id
                    student_question_answer_id = 0
                    text = "1"
                })
            }
        }
    }

    fun addMultipleChoiceAnswer(question: Question) {
        question.answers.forEach {
            student_question_answers!!.add(LmsStudentQuestionSingleAnswer().apply {
                answer_id = it.id
                question_id = question.id
                student_question_answer_id = 0
                // Multiple choice adds a row for every answer, flagged "1" if chosen and "0" if
                // not.
                text = if(it.studentChoseAnswer()) "1" else "0"
            })
        }
    }

    fun addSortingAnswer(question: Question) {
        var position = 0
        question.answers.forEach {
            student_question_answers!!.add(LmsStudentQuestionSingleAnswer().apply {
                answer_id = it.id
                question_id = question.id
                student_question_answer_id = 0
                // Positions count from 1 in the current order of question.answers, so three
                // answers get "1", "2" and "3".
                text = (++position).toString()
            })
        }
    }

    fun addFreeFormAnswer(question: Question, userText: String) {
        student_question_answers!!.add(LmsStudentQuestionSingleAnswer().apply {
            // Free-form text is stored exactly as given, with answer id 0.
            answer_id = 0
            question_id = question.id
            text = userText
        })
    }
}

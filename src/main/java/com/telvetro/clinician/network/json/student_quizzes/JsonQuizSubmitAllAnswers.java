/*
 * Carries a submission result; only the nested student quiz is readable through a getter.
 */
package com.telvetro.clinician.network.json.student_quizzes;

public class JsonQuizSubmitAllAnswers {
    private int score;
    private boolean passed;
    private JsonStudentQuiz student_quiz;

    public JsonStudentQuiz getStudentQuiz() {
        return student_quiz;
    }
}

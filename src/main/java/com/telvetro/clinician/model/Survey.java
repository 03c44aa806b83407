/*
 * Pairs a quiz with the student quiz id it was taken under. It is built either from a survey
 * record or from a track item plus a student quiz id supplied separately. The track-item path
 * wraps the item as both a generic quiz and a student quiz before building the Quiz, and the
 * Parcelable methods write and read the id and then the quiz.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvetro.clinician.network.json.lms.LmsTrackItem;
import com.telvetro.clinician.network.json.student_quizzes.JsonGenericQuiz;
import com.telvetro.clinician.network.json.student_quizzes.JsonStudentQuiz;
import com.telvetro.clinician.network.json.v3.JsonSurvey;

public class Survey implements Parcelable {
    private long _student_quiz_id;
    private Quiz _quiz;

    public Survey(JsonSurvey surveyDto){
        _student_quiz_id = surveyDto.getStudentQuizId();
        _quiz = new Quiz(surveyDto.getJsonQuiz());
    }

    /**
     * studentQuizId is auto-unboxed into a long field, so passing null throws a
     * NullPointerException.
     */
    public Survey(LmsTrackItem surveyItem, Long studentQuizId) {
        _student_quiz_id = studentQuizId;
        JsonGenericQuiz jsonGenericQuiz = new JsonGenericQuiz(surveyItem);
        JsonStudentQuiz studentQuiz = new JsonStudentQuiz(surveyItem);
        _quiz = new Quiz(jsonGenericQuiz.getQuiz(), studentQuiz, true);
    }

    public Quiz getQuiz() {
        return _quiz;
    }

    public long getStudentQuizId() {
        return _student_quiz_id;
    }

    public void setStudentQuizId(long studentQuizId) {
        this._student_quiz_id = studentQuizId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Survey)) return false;

        Survey survey = (Survey) o;

        // Two surveys are equal only with the same student quiz id and the very same Quiz
        // instance, because the quiz is compared by reference.
        if (_student_quiz_id != survey._student_quiz_id) return false;
        return _quiz == survey._quiz;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits, then mixes in the quiz's hash, or 0 when there is no
        // quiz.
        int result = (int) (_student_quiz_id ^ (_student_quiz_id >>> 32));
        result = 31 * result + (_quiz != null ? _quiz.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Survey{" +
                "_student_quiz_id=" + _student_quiz_id +
                ", _quiz='" + _quiz.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this._student_quiz_id);
        dest.writeParcelable(this._quiz, flags);
    }

    private Survey(Parcel in) {
        this._student_quiz_id = in.readLong();
        this._quiz = in.readParcelable(Quiz.class.getClassLoader());
    }

    public static final Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>() {
        @Override
        public Survey createFromParcel(Parcel source) {
            return new Survey(source);
        }

        @Override
        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };
}

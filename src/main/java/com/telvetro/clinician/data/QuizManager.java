package com.telvetro.clinician.data;

import android.app.Activity;
import android.util.Log;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.model.Answer;
import com.telvetro.clinician.model.Question;
import com.telvetro.clinician.model.QuestionGroup;
import com.telvetro.clinician.model.Quiz;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.etc.NetworkErrorDialog;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Tracks the position in one quiz and sends answers. Questions are posted one at a time through
 * submitCurrentAnswer, all at once for grade-at-end through submitQuiz, or as a survey through
 * submitSurvey. Results go back through the listener.
 */
public class QuizManager {

    private static final String TAG = FormatUtils.buildLogTag(QuizManager.class.getSimpleName());

    public interface QuizListener {
        void refreshQuiz();
        void setLoading(boolean loading);
        void onQuizSubmitted();
        void onSurveySubmitted();
        void onSegmentCompleted();
        Activity getActivity();
        long getCourseItemId();
    }
    private long courseItemId = ClinicianApp.NO_VALUE;
    private long unitId = ClinicianApp.NO_VALUE;
    private int currentIndex;
    public List<Question> questions;
    private QuizListener listener;
    private Quiz quiz;
    private long studentQuizId;

    public QuizManager(QuizListener listener, long studentQuizId, long courseItemId, long unitId, Quiz quiz){
        this.listener = listener;
        // The quiz is checked only after the listener field is set; a null quiz always throws.
        if(quiz==null){
            throw new IllegalArgumentException("quiz required for the QuizManager");
        }
        this.quiz = quiz;

        // when no studentQuizId is passed ("NO_VALUE"), the quiz id is used instead
        if(studentQuizId == ClinicianApp.NO_VALUE) {
            this.studentQuizId = this.quiz.getId();
            Log.d(TAG, "dont have studentQuizId, using quiz id:" + this.studentQuizId);
        } else {
            this.studentQuizId = studentQuizId;
            Log.d(TAG, "HAVE studentQuizId:" + this.studentQuizId);
        }

        this.courseItemId = courseItemId;
        this.unitId = unitId;

        // Set the current index
        if(this.quiz.isKTQuizCompleted()){
            this.currentIndex = 0;
        } else {
            // Student hasn't done this 'quiz' segment yet
            if (this.quiz.isSurvey() || this.quiz.isGradeAtEnd()) {
                this.currentIndex = this.firstUnansweredIndex();
            } else {
                this.currentIndex = this.firstUnsubmittedIndex();
            }
        }
        // Set the questions we're actually asking: 0 shows no answers, 2 shows only the wrong ones
        if(this.quiz.isKTQuizCompleted() && this.getFeedbackMode()==0){
            this.questions = Collections.emptyList();
        } else if(this.quiz.isKTQuizCompleted() && this.getFeedbackMode()==2){
            this.questions = new ArrayList<>();
            for(Question q : this.quiz.getQuestionsByReviewOrder()){
                if(!q.isStudentCorrect()){
                    this.questions.add(q);
                }
            }
        } else {
            this.questions = quiz.getQuestionsByReviewOrder();
        }
    }

    /**
     * Returns 0 both when the first question is unanswered and when every question has been
     * answered.
     */
    private int firstUnansweredIndex() {
        for(int i=0; i<quiz.getQuestionsByReviewOrder().size(); i++){
            if(!quiz.getQuestionsByReviewOrder().get(i).hasStudentAnswered()){
                return i;
            }
        }
        return 0;
    }

    private int firstUnsubmittedIndex() {
        for(int i=0; i<quiz.getQuestionsByReviewOrder().size(); i++){
            if(!quiz.getQuestionsByReviewOrder().get(i).hasAnswerBeenSubmitted()){
                return i;
            }
        }
        return 0;
    }

    /**
     * Marks all questions as answered to push form into Completion state
     */
    private void markAllAnswered() {
        // Sets both flags, so isComplete reports true locally once the server has accepted the
        // survey.
        for(Question question: quiz.getQuestions()){
            question.markQuestionAnswered();
            question.markAnswersSubmitted(true);
        }
    }

    public Question.Type getQuestionType() {
        return questions.get(currentIndex).getType();
    }

    /**
     * One-based for display: index 0 shows as 1.
     */
    public Integer getQuestionNumber() {
        return currentIndex+1;
    }

    public boolean usesQuestionGroups() {
        // Only group ids above zero count as grouped; 0 or a negative value means no group.
        return getCurrentQuestion().getQuestionGroupId()>0;
    }

    public boolean hasNextQuestion() {
        return currentIndex < questions.size() - 1;
    }

    public boolean hasPreviousQuestion() {
        return currentIndex > 0;
    }
    /**
     * Returns true if the user may move on from the current question.
     */
    public boolean isCurrentAnswerable() {
        // additional rule for sequential groups: if this is a question in a group and is sequential that user cannot
        // go forward in the group until we have answered
        if(usesQuestionGroups()
                && getQuestionGroup(getCurrentQuestion().getQuestionGroupId()).isSequential()
                && !getCurrentQuestion().hasStudentAnswered()){
           return false;
        }

        // optional or answered questions, and any question of a survey or grade at end quiz
        return getCurrentQuestion().isOptional()
                || getCurrentQuestion().hasStudentAnswered()
                || quiz.isSurvey() || quiz.isGradeAtEnd();
    }
    /**
     * Sets the current index to the next question if there is one
     */
    public void moveToNext() {
        if (hasNextQuestion()) {
            currentIndex++;
        }
    }

    /**
     * Sets the current index to the previous question if there is one
     */
    public void moveToPrevious() {
        if(hasPreviousQuestion()){
            currentIndex--;
        }
    }

    /**
     * Returns the question object that the user is currently answering
     * @return Question object
     */
    public Question getCurrentQuestion() {
        return questions.get(currentIndex);
    }

    /**
     * Returns the question object that the user was answering
     * @return Question object
     */
    public Question getPreviousQuestion() {
        if(currentIndex>0) {
            return questions.get(currentIndex-1);
        }
        return null;
    }

    /**
     * Returns the number of questions in the quiz
     */
    public int getQuestionCount() {
        // Counts every question in the quiz, not the possibly filtered review list, so during
        // review it can differ from questions.size().
        return quiz.getQuestions().size();
    }

    /**
     * @return True if this is a grade at the end quiz
     */
    public boolean submitsAllAtEnd(){
        return quiz.isGradeAtEnd();
    }

    /**
     * Returns true if the quiz has been completed
     */
    public boolean isQuizComplete(){
        return quiz.isKTQuizCompleted();
    }

    public long getUnitId(){
        return this.unitId;
    }

    public boolean isKnowledgeTrack(){
        return courseItemId == ClinicianApp.NO_VALUE;
    }

    public boolean allowsRetake(){
        return quiz.shouldAllowRetakes();
    }

    public boolean isSurvey(){
        return quiz.isSurvey();
    }

    public boolean allQuestionsAnswered(){
        return quiz.allQuestionsAnsweredAndSubmitted();
    }

    public boolean requiredQuestionsAnswered(){
        return quiz.allRequiredQuestionsAnswered();
    }

    public long getCourseItemId(){
        return courseItemId;
    }

    public void submitCurrentAnswer() {
        // Surveys and grade-at-end quizzes send everything at once through submitSurvey or
        // submitQuiz, so this only logs and returns.
        if(isSurvey() || submitsAllAtEnd()){
            Log.e(TAG, "submitAnswer should not be called for surveys or grade at the end!");
            return;
        }
        // Marked submitted before the request and reset on error. The callbacks use the index the
        // answer was sent from, even if the user has moved on by the time they run.
        final int submittedIndex = currentIndex;
        quiz.getQuestionsByReviewOrder().get(submittedIndex).markAnswersSubmitted(true);
        // Do the post answer
        ClinicianApp.getNetworkManager().submitKTAnswer(
                studentQuizId,
                getCurrentQuestion(), new ErrorLoggingCallback<Void>(){
                    @Override
                    public void success(Response<Void> response) {
                        Log.d(TAG, "submitKTAnswer: Post-Answer Success");
                        // The answered flag is set only after the server has accepted the answer.
                        questions.get(submittedIndex).markAnswersSubmitted(true);
                        questions.get(submittedIndex).markQuestionAnswered();

                        // Without a course item, the course item completion call is not made
                        if(!isKnowledgeTrack()) {

                            // check to see if this is the last question
                            if (submittedIndex == quiz.getQuestions().size() - 1) {
                                // complete the quiz segment
                                ClinicianApp.getNetworkManager()
                                        .completeCourseItem(listener.getCourseItemId(), courseItemId,
                                                new ErrorLoggingCallback<Void>() {
                                                    @Override
                                                    public void success(Response<Void> response) {
                                                        Log.d(TAG, "completeSegment: success");
                                                        if (listener != null) {
                                                            listener.onSegmentCompleted();
                                                        }
                                                        // common state update
                                                        refreshAfterAnswer();
                                                    }

                                                    @Override
                                                    public void genericError(ErrorType errorType, String message) {
                                                        super.genericError(errorType, message);
                                                        Log.d(TAG, "completeSegment: failure");
                                                        if (listener != null && listener.getActivity() != null) {
                                                            NetworkErrorDialog.showNetworkError(
                                                                    listener.getActivity(), errorType, () -> {
                                                                    });
                                                        }
                                                        // hide the loading spinner state
                                                        hideLoading();
                                                    }
                                                });
                            } else {
                                // common state update
                                refreshAfterAnswer();
                            }
                        } else {
                            // Without a course item, the segment is reported completed after
                            // the last question, as with one.
                            if (listener != null && submittedIndex == quiz.getQuestions().size() - 1) {
                                listener.onSegmentCompleted();
                            }
                            refreshAfterAnswer();
                        }
                    }


                    @Override
                    public void genericError(ErrorType errorType, String message) {
                        super.genericError(errorType, message);
                        Log.d(TAG, "submitKTAnswer: Post-Answer Failure"+(message==null?"NONE":message));
                        // The flag is cleared so the same question can be submitted again.
                        quiz.getQuestionsByReviewOrder().get(submittedIndex).markAnswersSubmitted(false);
                        if(listener != null && listener.getActivity()!=null) {
                            NetworkErrorDialog.showNetworkError(
                                    listener.getActivity(), errorType, () -> {
                                    });
                        }
                        // hide the loading spinner state
                        hideLoading();
                    }
        });
    }
    public void hideLoading() {
        if(listener!=null){
            listener.setLoading(false);
        }
    }

    public void refreshAfterAnswer(){
        if(listener!=null) {
            listener.refreshQuiz();
            // Surveys refresh without turning loading on; in this class hideLoading is the only
            // place that turns it off.
            if(!isSurvey()) {
                listener.setLoading(true);
            }
        }
    }

    /**
     * Post all answers back at once for quizzes that are set to "Grade at the End"
     */
    public void submitQuiz(){
        // Posts every question under the quiz id, whereas surveys post under studentQuizId.
        if(!submitsAllAtEnd()){
            Log.e(TAG, "submit all answers should only be for grade at end quiz");
            return;
        }
       ClinicianApp.getNetworkManager()
               .submitAllQuizAnswers(quiz.getId(), quiz.getQuestions(),new ErrorLoggingCallback<Void>(){

            @Override
            public void success(Response<Void> response) {
                Log.d(TAG, "submitAllQuizAnswers: Success");
                listener.onQuizSubmitted();
            }

            @Override
            public void genericError(ErrorType errorType, String message) {
                super.genericError(errorType, message);
                Log.e(TAG, "submitAllQuizAnswers: Failure");
                if(listener != null && listener.getActivity()!=null) {
                    NetworkErrorDialog.showNetworkError(listener.getActivity(),
                            errorType, ()->{});
                }
                //hide the loading spinner
                hideLoading();
            }
        });
    }

    public int getFeedbackMode(){
        return quiz.shouldShowAnswers();
    }

    public boolean showsCorrectAnswers(){
        return quiz.shouldShowCorrectResponse();
    }

    /**
     * Sorts the current question's answers by their chosen sort key.
     */
    public void sortAnswersByStudentOrder() {
        Collections.sort(getCurrentQuestion().getAnswers(), new Comparator<Answer>() {
            @Override
            public int compare(Answer lhs, Answer rhs) {
                // Ascending order. The list returned by getAnswers is sorted in place, so the
                // question's order changes.
                return lhs.getChosenSortKey()-rhs.getChosenSortKey();
            }
        });
    }

    /**
     * Sorts the current question's answers by their correct sort key.
     */
    public void sortAnswersForReview() {
        Collections.sort(getCurrentQuestion().getAnswers(), new Comparator<Answer>() {
            @Override
            public int compare(Answer lhs, Answer rhs) {
                // Ascending by correct key, sorting the same list in place.
                return lhs.getCorrectSortKey()-rhs.getCorrectSortKey();
            }
        });
    }

    /**
     * Returns the question group object with the given id
     * @param givenId matching questionGroupId
     * @return question group object, nullable
     */
    public QuestionGroup getQuestionGroup(long givenId) {
        // Linear scan where the first match wins; returns null when no group has this id.
        for(QuestionGroup questionGroup : quiz.getQuestionGroups()){
            if(questionGroup.getId() == givenId){
                return questionGroup;
            }
        }
        Log.e(TAG, "Question Group for id="+givenId+" NOT FOUND");
        return null;
    }

    public void setCurrentIndex(long wrongQuestionIndex) {
        // An index out of range, including negatives or any index when the list is empty, leaves
        // the current position unchanged. The bounds check keeps the value below questions.size(),
        // so the cast to int keeps its value.
        if(questions.size()>0
                &&wrongQuestionIndex>-1
                &&wrongQuestionIndex<questions.size()){
            try{
                currentIndex = (int)wrongQuestionIndex;
            } catch (ClassCastException cce){
                Log.e(TAG,"unable to convert index to int, ignore");
                currentIndex =0;
            }
        }
    }

    public void submitSurvey() {
        if(!isSurvey()){
            Log.e(TAG, "submit survey should not be called on a non survey quiz");
            return;
        }

        ClinicianApp.getNetworkManager()
                .submitSurvey(studentQuizId, quiz.getQuestions(), new ErrorLoggingCallback<Void>() {
                    @Override
                    public void success(Response<Void> response) {
                        Log.d(TAG, "Submit Survey Success");
                        // Marked before the refresh so the refreshed view already sees every
                        // question as answered and submitted.
                        markAllAnswered();
                        refreshAfterAnswer();
                        listener.onSurveySubmitted();
                    }

                    @Override
                    public void genericError(ErrorType errorType, String message) {
                        super.genericError(errorType, message);
                        Log.e(TAG, "submitAllQuizAnswers: Failure");
                        if(listener != null && listener.getActivity()!=null) {
                            NetworkErrorDialog.showNetworkError(listener.getActivity(), errorType, ()->{});
                        }
                        //hide the loading spinner
                        hideLoading();
                    }
                });
    }
}

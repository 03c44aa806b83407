/*
 * Renders one quiz or survey question inside a QuizActivity and writes the student's choices back
 * into a shared QuizManager, which holds all question and answer state. renderQuestion lays out
 * the excerpts, the numbering, the question text and either a RecyclerView of answers or a
 * free-text field. It then calls updateActionButton, which picks one of several button states from
 * the manager's mode flags. Answer taps, drags and text edits change the current Question's Answer
 * objects and call updateActionButton again. Video excerpts are requested through the network
 * manager, and once VideoDetailsCallback stores the stream URI a PlayerFragment is created and
 * attached. The player's playback and fullscreen callbacks come back through the ContentHost
 * methods here.
 */
package com.telvetro.clinician.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.activities.ClinicianActivity;
import com.telvetro.clinician.activities.LoginActivitySlides;
import com.telvetro.clinician.activities.QuizActivity;
import com.telvetro.clinician.data.QuizManager;
import com.telvetro.clinician.etc.GrayableLayout;
import com.telvetro.clinician.etc.LoadingListener;
import com.telvetro.clinician.model.Answer;
import com.telvetro.clinician.model.Excerpt;
import com.telvetro.clinician.model.Question;
import com.telvetro.core.activities.ContentHost;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.etc.NetworkErrorDialog;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.player.PlayerFragment;
import com.telvetro.core.views.ProgressSpinner;

import java.util.Collections;

/**
 * Shows the QuizManager's current question: excerpts, question text, an answer list or free-text
 * field, and one action button whose label and listener depend on the quiz mode. bindQuiz and the
 * onCreateView can run in either order, and whichever runs second calls renderQuestion.
 */
public class QuestionFragment extends MedBridgeFragment implements ContentHost {


    /**
     * Used by showContinueButton. It hands the tap to onNextQuestion, which forwards it to
     * QuizActivity.viewNextQuestion only while this fragment is added.
     */
    private class NextQuestionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            QuestionFragment.this.onNextQuestion(v);
        }
    }

    /**
     * Used by showReviewButton, and finishing the host activity is its only action. The isAdded
     * check keeps getActivity non-null for the cast to QuizActivity.
     */
    private class ReviewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(QuestionFragment.this.isAdded()) {
                ((QuizActivity) QuestionFragment.this.getActivity()).finish();
            }
        }
    }

    /**
     * Attached by showSubmitAllButton and, for knowledge-track surveys, by showSurveySubmitButton.
     * Those buttons stay enabled even when required answers are missing. That case is caught here
     * and sent to showIncompleteDialog instead of the confirmation dialog.
     */
    private class SubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(QuestionFragment.this.isAdded()) {
                if (QuestionFragment.this.quizManager.requiredQuestionsAnswered()) {
                    QuestionFragment.this.showSubmitDialog();
                } else {
                    QuestionFragment.this.showIncompleteDialog();
                }
            }
        }
    }

    /**
     * Works like SubmitClickListener but skips the confirmation dialog. When every required
     * question is answered it goes straight to onSurveyConfirmed, which shows the spinner and
     * submits. Only showSurveySubmitButton attaches it, for surveys outside knowledge tracks.
     */
    private class SurveySubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(QuestionFragment.this.isAdded()) {
                if (QuestionFragment.this.quizManager.requiredQuestionsAnswered()) {
                    QuestionFragment.this.onSurveyConfirmed();
                } else {
                    QuestionFragment.this.showIncompleteDialog();
                }
            }
        }
    }

    /**
     * Attached by showSubmitButton, whose label is Submit in every mode. Surveys that submit per
     * question and quizzes that submit all at the end both advance to the next question here. Only
     * the remaining case actually submits the current answer.
     */
    private class SubmitOrNextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(QuestionFragment.this.quizManager.isSurvey() && !QuestionFragment.this.quizManager.submitsAllAtEnd()){
                QuestionFragment.this.onNextQuestion(v);
            } else if(QuestionFragment.this.quizManager.submitsAllAtEnd()){
                // no submitting until they are all done
                QuestionFragment.this.onNextQuestion(v);
            } else {
                // The spinner state goes up before submitCurrentAnswer, so the button is disabled
                // and has no listener while the submit is in flight. It stays that way until
                // updateActionButton runs again, for instance from setAnswerRevealed.
                QuestionFragment.this.showButtonLoading();
                QuestionFragment.this.quizManager.submitCurrentAnswer();
            }
        }
    }

    /**
     * Shared by the excerpt header and the excerpt container, so tapping either one collapses or
     * expands the excerpts. The player fragment is removed on collapse and added again on expand,
     * and the caret image follows the chosen state.
     */
    private class ExcerptToggleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if(QuestionFragment.this.fullExcerptContainer.getVisibility() == View.VISIBLE) {
                QuestionFragment.this.detachPlayer();
                QuestionFragment.this.fullExcerptContainer.setVisibility(View.GONE);
                QuestionFragment.this.excerptCaret.setImageResource(R.drawable.ic_expand_more_black_36dp);
            } else {
                QuestionFragment.this.attachPlayer();
                QuestionFragment.this.fullExcerptContainer.setVisibility(View.VISIBLE);
                QuestionFragment.this.excerptCaret.setImageResource(R.drawable.ic_expand_less_black_36dp);
            }
        }
    }

    /**
     * Holds the views of one listitem_answer row. Every row carries a check box, a radio button
     * and the sort controls all at once. onBindViewHolder shows only the ones the question type
     * needs.
     */
    public class AnswerViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView answerText, reasonText;
        public View selectionBackground;
        public CheckBox checkBox;
        public RadioButton radioButton;
        public ImageView sortHandle;
        public TextView sortNumber;
        public LinearLayout sortTopDivider, sortBottomDivider;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            this.container = itemView;
            this.answerText = itemView.findViewById(R.id.answer_text);
            this.reasonText = itemView.findViewById(R.id.answer_reason);
            this.selectionBackground = itemView.findViewById(R.id.selection_bg);
            this.checkBox = itemView.findViewById(R.id.selection_check);
            this.radioButton = itemView.findViewById(R.id.selection_radio);
            this.sortHandle = itemView.findViewById(R.id.sort_handle);
            this.sortNumber = itemView.findViewById(R.id.sort_number);
            itemView.findViewById(R.id.answer_reason_container);
            sortTopDivider = itemView.findViewById(R.id.sort_answer_top_dividing_line);
            sortBottomDivider = itemView.findViewById(R.id.sort_answer_bottom_dividing_line);


            // By default a row tap is forwarded to both buttons, and only one of them is visible
            // at a time. On answerable multiple-choice, radio, linear and true/false rows,
            // onBindViewHolder replaces this listener with one that edits the answer directly, and
            // nothing there restores it.
            this.container.setOnClickListener(view -> {
                this.checkBox.callOnClick();
                this.radioButton.callOnClick();
            });

            // Reacts to framework drag-and-drop events, not to ItemTouchHelper moves. The row's
            // elevation animates to 8 when a drag starts and back to 0 when it ends, and returning
            // false means the row takes no drop.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.container.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View view, DragEvent dragEvent) {
                        switch (dragEvent.getAction()) {
                            case DragEvent.ACTION_DRAG_STARTED:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    AnswerViewHolder.this.container.animate().z(8f).start();
                                break;
                            case DragEvent.ACTION_DRAG_ENDED:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    AnswerViewHolder.this.container.animate().z(0f).start();
                                break;
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Gives each answer row a negative top offset, so consecutive rows overlap vertically by
     * sortOverlap pixels rounded up.
     */
    public class AnswerSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int offset;

        AnswerSpacingDecoration() {
            // Computed once, from the sortOverlap that bindQuiz sets. The decoration is built in
            // onCreateView, so if onCreateView runs before bindQuiz the offset is 0. Example: an
            // overlap of 4.3 px rounds up to 5 and gives an offset of -5, pulling each row 5 px up
            // over the one above.
            offset = -(int) Math.ceil(sortOverlap);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Applied to every row, including the first one, whatever the question type.
            outRect.set(0, offset, 0, 0);
        }
    }

    /**
     * Package-private so that the static VideoDetailsCallback can store the parsed stream URI
     * here. createPlayer requires it to be set, and getContentUri returns it.
     */
    Uri videoUri;
    private QuizManager quizManager;
    private View rootView;
    private ImageView excerptCaret;
    private TextView questionText, answerInstructions, questionNumber, correctIncorrectMessage;
    private View correctIncorrectBarTop, correctIncorrectBarReview;
    private RecyclerView answerList;
    private View correctIncorrectDivider;
    private View actionButtonContainer;
    private PlayerFragment playerFragment;
    /**
     * Reported through getContentType, and it stays 0 until createPlayer sets it.
     */
    private int contentType;
    private Button actionButton;
    private ProgressSpinner actionSpinner;
    private GrayableLayout answersGrayableLayout;
    /**
     * Turns on the reason text in answer rows, and in review it swaps the sort handle for the sort
     * number. renderQuestion only ever sets it to true, so once set it stays set for the life of
     * this fragment.
     */
    private boolean showReasons = false;
    /**
     * Set by showVideoLoading and cleared by setAnswerRevealed. While it is true,
     * updateActionButton shows the spinner ahead of every other state.
     */
    private boolean loading = false;
    private RecyclerView.Adapter<AnswerViewHolder> answerAdapter;
    /**
     * Recomputed on each renderQuestion and can be overridden through setAnswerRevealed. For a
     * submitted answer, updateActionButton reads it to choose Continue over Submit.
     */
    private boolean answerRevealed = false;
    /**
     * Created only while a sorting question is unsubmitted. The sort handle's touch listener uses
     * it to start drags.
     */
    private ItemTouchHelper answerItemTouchHelper;
    private LinearLayout textExcerptContainer, correctIncorrectContainer, excerptHeader, mainTextContainer;
    private EditText freeTextAnswer;
    private FrameLayout videoExcerptContainer;
    private RelativeLayout fullExcerptContainer;
    private View bottomDivider;

    /**
     * Pixel sizes read from dimension resources in bindQuiz. The first is the left margin of the
     * sort dividers in review, and the second is the row overlap used by AnswerSpacingDecoration.
     */
    private int sortIndent = 0;
    private float sortOverlap = 0;

    /**
     * Does nothing when there is no player, when playerFragment.isAdded() is already true, when this
     * fragment's isAdded() is false, or when getActivity() is finishing.
     */
    private void attachPlayer(){
        // isAdded is tested before getActivity is used, so the activity reference is non-null
        // below. The player goes into the excerpt_video container through the activity's fragment
        // manager, not through this fragment's child manager.
        if(playerFragment != null && !playerFragment.isAdded() && isAdded() && !getActivity().isFinishing()) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(R.id.excerpt_video, playerFragment);
            ft.commit();
        }
    }

    /**
     * Builds the confirmation dialog for submitting the whole quiz or survey. The positive button
     * runs onSubmitConfirmed, while the negative one only cancels the dialog and leaves the action
     * button as it was.
     */
    private void showSubmitDialog() {

        if(isAdded()) {
            String quizTitle = getString(R.string.knowledge_tracks_quiz_submit_your_quiz);
            String quizConfirm = getString(R.string.knowledge_tracks_quiz_submit_review_results);
            String quizPositive = getString(R.string.knowledge_tracks_quiz_submit_confirm);
            String quizNegative = getString(R.string.knowledge_tracks_quiz_submit_cancel);

            // For a quiz that allows a retake, the retake sentence is appended to the review
            // message, so the student sees the review text followed by the retake text.
            if (quizManager.allowsRetake()) {
                quizConfirm += getString(R.string.knowledge_tracks_quiz_submit_retake);
            }

            // A survey replaces all four strings, so the retake suffix added above never reaches a
            // survey's dialog.
            if (quizManager.isSurvey()) {
                quizTitle = getString(R.string.knowledge_track_item_submit_your_survey);
                quizConfirm = getString(R.string.knowledge_track_item_survey_review_responses);
                quizPositive = getString(R.string.knowledge_tracks_survey_submit_confirm);
                quizNegative = getString(R.string.knowledge_tracks_survey_submit_cancel);
            }

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

            alertBuilder.setTitle(quizTitle);
            alertBuilder.setMessage(quizConfirm);
            alertBuilder.setPositiveButton(quizPositive, (dialog, id) -> {
                onSubmitConfirmed();
            });
            alertBuilder.setNegativeButton(quizNegative, (dialog, id) -> {
                dialog.cancel();
            });

            Dialog dialog = alertBuilder.create();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;

            dialog.show();
        } else {
            Log.e(logTag, "not fully loaded, unable to show submit survey/quiz dialog");
        }

    }

    /**
     * Tells the student that required questions remain. Dismissing the dialog, by OK or any other
     * way, runs this fragment's finish() override.
     */
    private void showIncompleteDialog(){

        // The message is chosen before the isAdded() check so the else branch can log it.
        String quizNotComplete = getString(R.string.knowledge_tracks_quiz_incomplete);

        if(quizManager.isSurvey()){
            quizNotComplete = getString(R.string.survey_incomplete);
        }

        if(isAdded()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
            alertBuilder.setMessage(quizNotComplete);
            alertBuilder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                dialog.dismiss();
            });
            alertBuilder.setOnDismissListener(dialog -> {
                finish();
            });
            alertBuilder.create().show();
        } else {
            Log.e(logTag, "not fully loaded, unable to notify user of error=" + quizNotComplete);
        }
    }

    /**
     * Makes both the excerpt container and the video container fill their parent and center in it.
     * It is used for landscape and fullscreen playback, and uncenterExcerpts restores the stacked
     * layout.
     */
    private void centerExcerpts() {
        if(fullExcerptContainer != null && videoExcerptContainer != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            fullExcerptContainer.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            vlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            videoExcerptContainer.setLayoutParams(vlp);
        } else {
            Log.e(logTag, "not centering because one of the containers was null");
        }
    }

    /**
     * Fills every view from the quizManager's current question. It needs both the views from
     * onCreateView and a bound quizManager, which is why bindQuiz and onCreateView each call it
     * only once the other has run.
     */
    private void renderQuestion() {

        Question question = quizManager.getCurrentQuestion();

        // An answer counts as revealed once it is submitted, or for every question once the whole
        // quiz is complete. So reviewing a finished quiz shows verdicts on all of its questions.
        answerRevealed = question.hasAnswerBeenSubmitted() || quizManager.isQuizComplete();

        // The divider under the excerpts is hidden for grouped questions and shown otherwise.
        if(quizManager.usesQuestionGroups()){
            bottomDivider.setVisibility(View.GONE);
        } else {
            bottomDivider.setVisibility(View.VISIBLE);
        }

        // should we show correct/incorrect message
        if (answerRevealed && !quizManager.isSurvey()) {
            // deliver verdict
            if(quizManager.getFeedbackMode() != 0) {
                // Feedback mode 0 suppresses the verdict entirely, and any other mode shows
                // correct or incorrect text. Only quizzes with question groups also color the top
                // and review bars green or red.
                if (question.isStudentCorrect()) {
                    correctIncorrectMessage.setText(R.string.question_is_correct);
                    if(quizManager.usesQuestionGroups()) {
                        correctIncorrectBarTop.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorCorrectGreen));
                        correctIncorrectBarReview.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorCorrectGreen));
                    }
                } else {
                    correctIncorrectMessage.setText(R.string.question_is_incorrect);

                    if(quizManager.usesQuestionGroups()) {
                        correctIncorrectBarTop.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorIncorrectRed));
                        correctIncorrectBarReview.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorIncorrectRed));
                    }
                }
                correctIncorrectContainer.setVisibility(View.VISIBLE);

                correctIncorrectDivider.setVisibility(View.VISIBLE);
            } else {
                // With feedback mode 0 the answers are grayed out instead of showing a verdict,
                // and the verdict container keeps whatever visibility it already had.
                answersGrayableLayout.setGrayedOut(true);
            }

        } else {
            // hide verdict message
            correctIncorrectContainer.setVisibility(View.GONE);
            correctIncorrectDivider.setVisibility(View.GONE);
        }

        // pull excerpt, prompt player to load it
        if (question.getExcerpts().size() > 0) {
            // Each render starts with both the text and the video containers hidden. The loop
            // below makes visible only the kinds of excerpt actually present.
            excerptHeader.setVisibility(View.VISIBLE);
            fullExcerptContainer.setVisibility(View.VISIBLE);
            textExcerptContainer.setVisibility(View.GONE);
            videoExcerptContainer.setVisibility(View.GONE);

            LayoutInflater textInflater = LayoutInflater.from(textExcerptContainer.getContext());
            LayoutInflater videoInflater = LayoutInflater.from(videoExcerptContainer.getContext());

            for (Excerpt excerpt : question.getExcerpts()) {
                if (excerpt.isVideo()) {
                    // Every video excerpt starts its own video-details request, and the player is
                    // created only when that request's callback delivers a URI. The excerpt's own
                    // view is added to the container right away.
                    loadVideo(((Question.VideoExcerpt) excerpt).getToken());
                    videoExcerptContainer.setVisibility(View.VISIBLE);
                    videoExcerptContainer.addView(excerpt.buildView(videoInflater, videoExcerptContainer, false));
                } else {
                    textExcerptContainer.setVisibility(View.VISIBLE);
                    textExcerptContainer.addView(excerpt.buildView(textInflater, textExcerptContainer, false));
                }
            }

            // don't show excerpts if this is the same as the last question
            // or if studentAnswer isn't null (you're reading the answer reasons)
            boolean excerptsSameAsPrevious = quizManager.getPreviousQuestion() != null && question.getExcerpts().equals(quizManager.getPreviousQuestion().getExcerpts());
            // Overrides the VISIBLE set above: the excerpts stay collapsed when this answer was
            // already submitted or when the previous question had equal excerpts. Example: two
            // consecutive questions on one video show it expanded only on the first. The header
            // stays visible, so the student can still expand them by tapping it.
            fullExcerptContainer.setVisibility(!question.hasAnswerBeenSubmitted() && !excerptsSameAsPrevious ? View.VISIBLE : View.GONE);

        } else {
            // chuck excerpt after it's done, we don't need it
            fullExcerptContainer.removeAllViews();

            excerptHeader.setVisibility(View.GONE);
            fullExcerptContainer.setVisibility(View.GONE);
        }

        // The caret follows the final visibility and points up while the excerpts are expanded.
        if(fullExcerptContainer.getVisibility() == View.VISIBLE){
            excerptCaret.setImageResource(R.drawable.ic_expand_less_black_36dp);
        } else {
            excerptCaret.setImageResource(R.drawable.ic_expand_more_black_36dp);
        }

        // set question number
        if(quizManager.isQuizComplete() || (quizManager.getCurrentQuestion().hasAnswerBeenSubmitted() && !quizManager.isSurvey())){
            // Review numbering shows only the question number, while the required and optional
            // formats also include the total. A survey question that is merely submitted still
            // gets an "of total" format, since the submitted case applies only outside surveys.
            questionNumber.setText(getString(R.string.quiz_question_num_review, quizManager.getQuestionNumber()));
        } else if(!question.isOptional()) {
            questionNumber.setText(getString(R.string.quiz_question_num_of_total_required, quizManager.getQuestionNumber(), quizManager.getQuestionCount()));
        } else {
            questionNumber.setText(getString(R.string.quiz_question_num_of_total, quizManager.getQuestionNumber(), quizManager.getQuestionCount()));
        }

        // show question
        // make sure there's a method to make links clickable
        questionText.setText(FormatUtils.htmlToSpanned(question.getQuestionText()));
        // Without LinkMovementMethod, links in the spanned HTML would render but would not respond
        // to taps.
        questionText.setMovementMethod(LinkMovementMethod.getInstance());

        // populate answers
        if (Question.Type.MULTIPLE_CHOICE.equals(quizManager.getQuestionType()) ||
                Question.Type.TRUE_FALSE.equals(quizManager.getQuestionType()) ||
                Question.Type.SORTING.equals(quizManager.getQuestionType()) ||
                Question.Type.RADIO.equals(quizManager.getQuestionType()) ||
                Question.Type.LINEAR.equals(quizManager.getQuestionType())) {

            // All list-based types share one RecyclerView, and the free-text field is hidden for
            // them.
            freeTextAnswer.setVisibility(View.GONE);
            answerList.setVisibility(View.VISIBLE);

            // A submitted sorting question is shown in review order when correct answers are
            // shown, and in the student's order otherwise. An unsubmitted question the student has
            // already answered is also shown in the student's order.
            if(Question.Type.SORTING.equals(quizManager.getQuestionType()) && quizManager.getCurrentQuestion().hasAnswerBeenSubmitted()){

                if(quizManager.showsCorrectAnswers()){
                    quizManager.sortAnswersForReview();
                } else {
                    quizManager.sortAnswersByStudentOrder();
                }
            } else if(Question.Type.SORTING.equals(quizManager.getQuestionType()) && quizManager.getCurrentQuestion().hasStudentAnswered()){
                quizManager.sortAnswersByStudentOrder();
            }

            // A new adapter is built on every render instead of being reused, so it always reads
            // the current question.
            setupAnswerAdapter();
        } else if (Question.Type.FREE_TEXT.equals(quizManager.getQuestionType())) {
            freeTextAnswer.setVisibility(View.VISIBLE);
            answerList.setVisibility(View.GONE);

            // Each edit writes the text into the question's first Answer and rechecks the button.
            // This is how an optional answer, or one that is now non-empty, gets Submit enabled.
            freeTextAnswer.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // A free-text question may arrive with no answers at all. A blank Answer is
                    // added so that element 0 exists to hold the text, and later renders read
                    // element 0 back into the field.
                    if(quizManager.getCurrentQuestion().getAnswers().size() == 0){
                        quizManager.getCurrentQuestion().getAnswers().add(new Answer());
                    }
                    quizManager.getCurrentQuestion().markFreetextQuestionAnswered(s.toString());
                    updateActionButton();
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            if(quizManager.getCurrentQuestion().getAnswers().size() > 0) {
                // The watcher is registered before this call, so restoring saved text also fires
                // afterTextChanged, which marks the answer again and updates the button.
                freeTextAnswer.setText(quizManager.getCurrentQuestion().getAnswers().get(0).getStudentTextAnswer());
            }

            // Once the answer is submitted, or once the quiz is complete, the field becomes
            // read-only.
            if(quizManager.getCurrentQuestion().hasAnswerBeenSubmitted() || quizManager.isQuizComplete()){
                freeTextAnswer.setEnabled(false);
            }
        }

        // set answer instructions
        answerInstructions.setVisibility(View.VISIBLE);
        // These instructions must agree with the adapter's checkbox-or-radio choice and the click
        // handler's single-choice rule. Knowledge-track survey multiple choice is always "choose
        // all". Otherwise any other survey, or exactly one correct answer, means "choose one".
        switch (quizManager.getQuestionType()) {
            case MULTIPLE_CHOICE:
                if(quizManager.isSurvey() && quizManager.isKnowledgeTrack()){
                    answerInstructions.setText(R.string.quiz_answer_choose_all);
                } else if (quizManager.isSurvey() || quizManager.getCurrentQuestion().getNumCorrectAnswers() == 1) {
                    answerInstructions.setText(R.string.quiz_answer_choose_one);
                } else {
                    answerInstructions.setText(R.string.quiz_answer_choose_all);
                }

                break;
            case LINEAR:
                // Linear questions get no instruction line at all: the text is cleared and the
                // view hidden.
                answerInstructions.setText("");
                answerInstructions.setVisibility(View.GONE);
                break;
            case RADIO:
                answerInstructions.setText(R.string.quiz_answer_choose_one);
                break;
            case TRUE_FALSE:
                answerInstructions.setText(R.string.quiz_answer_choose_tf);
                break;
            case SORTING:
                answerInstructions.setText(R.string.quiz_answer_sort);
                break;
            case FREE_TEXT:
                answerInstructions.setText(R.string.quiz_answer_text);
                break;
            default:
                break;
        }

        // enable sortable lists
        if(Question.Type.SORTING.equals(quizManager.getQuestionType()) && !quizManager.getCurrentQuestion().hasAnswerBeenSubmitted()) {
            // build sorter callbacks
            ItemTouchHelper.Callback sorterCallback =
                    new ItemTouchHelper.Callback() {
                        // Long-press dragging is enabled as well as the immediate drag that the
                        // sort handle starts on touch down.
                        @Override
                        public boolean isLongPressDragEnabled() {
                            return true;
                        }

                        @Override
                        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                            // vertical drag only
                            return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
                        }

                        @Override
                        public boolean onMove(final RecyclerView recyclerView, RecyclerView.ViewHolder source,
                                                 RecyclerView.ViewHolder target) {

                            // The backing answers list is reordered first so it matches what the
                            // list shows, then every answer is renumbered 1..n from its new index.
                            // Example: A,B,C with A dragged one step down becomes B,A,C, with sort
                            // positions B=1, A=2 and C=3.
                            Collections.swap(quizManager.getCurrentQuestion().getAnswers(), source.getAdapterPosition(), target.getAdapterPosition());

                            int position = 0;
                            for(Answer answer : quizManager.getCurrentQuestion().getAnswers()){
                                answer.setStudentSortPosition(++position);
                            }

                            answerAdapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
                            return true;
                        }

                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int actionState) { }
                    };

            // assign it to recyclerview
            this.answerItemTouchHelper = new ItemTouchHelper(sorterCallback);
            this.answerItemTouchHelper.attachToRecyclerView(answerList);

            // to cover case of prefilling with correct answer so that adapter will show sort
            // digits, sync our answers with under the hood answers
            int count = 0;
            // An unsubmitted sorting question counts as answered as soon as it is shown, with its
            // current order numbered 1..n. This is why updateActionButton offers Submit for
            // sorting before any touch.
            for(Answer answer : quizManager.getCurrentQuestion().getAnswers()){
                answer.setStudentSortPosition(++count);
            }
            quizManager.getCurrentQuestion().markSortingQuestionAnswered();
        }

        // change button from submit to next question
        if(!quizManager.isSurvey() && quizManager.getCurrentQuestion().hasAnswerBeenSubmitted() && quizManager.showsCorrectAnswers()) {
            // Reasons are shown only for quizzes that are not surveys, once the answer is
            // submitted and correct answers are shown.
            showReasons = true;
        }

        updateActionButton();
    }

    /**
     * The isAdded() check runs on the calling thread. Player creation and attachment are posted with
     * runOnUiThread, so they run on the main thread whichever thread the callback arrives on.
     */
    final void onVideoUriReady() {
        if(isAdded()) {
            // change controller inside main block
            getActivity().runOnUiThread(() -> {
                // createPlayer throws when videoUri is null, so this depends on the callback
                // having stored the URI first.
                createPlayer();
                attachPlayer();
            });
        }
    }

    /**
     * Playback is switched off first, even when playerFragment.isAdded() is false and no transaction
     * follows.
     */
    private void detachPlayer() {
        if(playerFragment != null) {
            playerFragment.setThumbnailHidden(false);

            if(playerFragment.isAdded()){
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(playerFragment);
                ft.commit();
            }
        }
    }

    /**
     * Builds the RecyclerView adapter over the current question's answers and installs it on
     * answerList. Each bind styles the row for the question type. While the question is still
     * open, it also installs the tap or drag handling that edits answers.
     */
    private void setupAnswerAdapter() {

        answerAdapter = new RecyclerView.Adapter<QuestionFragment.AnswerViewHolder>() {
            @Override
            public int getItemCount() {
                // True/false always shows two rows, True and False, although the question holds a
                // single Answer. Every other type has one row per Answer.
                return Question.Type.TRUE_FALSE.equals(quizManager.getQuestionType()) ? 2 : quizManager.getCurrentQuestion().getAnswers().size();
            }

            @Override
            public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                View answerView = inflater.inflate(R.layout.listitem_answer, parent, false);
                return new AnswerViewHolder(answerView);
            }

            @Override
            public void onBindViewHolder(AnswerViewHolder holder, final int position) {
                Question.Type questionType = quizManager.getQuestionType();


                // Both true/false rows bind the same Answer at index 0, so the row position, not
                // the Answer, decides whether a row stands for True or False.
                final Answer answer = quizManager.getCurrentQuestion().getAnswers().get(
                        Question.Type.TRUE_FALSE.equals(questionType) ? 0 : position);

                holder.container.setTag(answer.getApiSortKey());

                if(Question.Type.TRUE_FALSE.equals(questionType)){
                    holder.answerText.setText(position == 0 ? R.string.quiz_answer_true : R.string.quiz_answer_false);
                } else {
                    holder.answerText.setText(FormatUtils.htmlToSpanned(answer.getAnswerText()));
                }

                // The reason text is always set, and is blank when there is no reason, because
                // holders are reused and would otherwise keep an earlier row's text.
                if(answer.getReason() != null) {
                    holder.reasonText.setText(FormatUtils.htmlToSpanned(answer.getReason()));
                } else {
                    holder.reasonText.setText("");
                }
                // set reason text if we're in the answer review phase and there's text in the reason to show in the first place of course
                if(showReasons && holder.reasonText.getText().length() > 0){
                    holder.reasonText.setVisibility(View.VISIBLE);
                } else {
                    holder.reasonText.setVisibility(View.GONE);
                }

                switch (questionType) {
                    case MULTIPLE_CHOICE:
                        // Knowledge-track surveys, and questions with more than one correct
                        // answer, get check boxes. Every other multiple-choice question gets a
                        // radio button.
                        if(quizManager.isSurvey() && quizManager.isKnowledgeTrack()) {
                            // show checkbox
                            holder.radioButton.setVisibility(View.GONE);
                            holder.checkBox.setVisibility(View.VISIBLE);
                            holder.checkBox.setChecked(answer.studentChoseAnswer());
                        } else if(quizManager.getCurrentQuestion().getNumCorrectAnswers() > 1) {
                            // show checkbox
                            holder.radioButton.setVisibility(View.GONE);
                            holder.checkBox.setVisibility(View.VISIBLE);
                            holder.checkBox.setChecked(answer.studentChoseAnswer());
                        } else {
                            // show radio button
                            holder.radioButton.setVisibility(View.VISIBLE);
                            holder.checkBox.setVisibility(View.GONE);
                            holder.radioButton.setChecked(answer.studentChoseAnswer());
                        }

                        // Every branch sets all four sort controls, so no row keeps a state left
                        // over from an earlier bind.
                        holder.sortHandle.setVisibility(View.GONE);
                        holder.sortNumber.setVisibility(View.GONE);
                        holder.sortTopDivider.setVisibility(View.GONE);
                        holder.sortBottomDivider.setVisibility(View.GONE);

                        break;
                    case RADIO:
                    case LINEAR:
                        // show radio button
                        holder.radioButton.setVisibility(View.VISIBLE);
                        holder.checkBox.setVisibility(View.GONE);
                        holder.radioButton.setChecked(answer.studentChoseAnswer());
                        holder.sortHandle.setVisibility(View.GONE);
                        holder.sortNumber.setVisibility(View.GONE);
                        holder.sortTopDivider.setVisibility(View.GONE);
                        holder.sortBottomDivider.setVisibility(View.GONE);

                        break;
                    case TRUE_FALSE:
                        // show radio button
                        holder.radioButton.setVisibility(View.VISIBLE);
                        holder.checkBox.setVisibility(View.GONE);
                        holder.sortHandle.setVisibility(View.GONE);
                        holder.sortNumber.setVisibility(View.GONE);
                        // A true/false row is checked only after an answer exists, and then only
                        // the row matching studentChoseAnswer: row 0 when it is true, row 1 when
                        // it is false. Before any answer both rows stay unchecked, even though
                        // studentChoseAnswer is false.
                        holder.radioButton.setChecked(quizManager.getCurrentQuestion().hasStudentAnswered() &&
                                answer.studentChoseAnswer() == (position == 0));
                        holder.sortTopDivider.setVisibility(View.GONE);
                        holder.sortBottomDivider.setVisibility(View.GONE);

                        break;
                    case SORTING:
                        // show sort handle
                        holder.radioButton.setVisibility(View.GONE);
                        holder.checkBox.setVisibility(View.GONE);

                        // In review, the sort number and its colored circle appear only when
                        // correct answers are shown and the feedback mode is not 0. Before review,
                        // the drag handle shows instead.
                        if (showReasons) {
                            holder.sortHandle.setVisibility(View.GONE);
                            if(quizManager.showsCorrectAnswers() && quizManager.getFeedbackMode() != 0) {
                                holder.sortNumber.setVisibility(View.VISIBLE);
                                holder.selectionBackground.setVisibility(View.VISIBLE);
                            } else {
                                holder.sortNumber.setVisibility(View.GONE);
                                holder.selectionBackground.setVisibility(View.GONE);
                            }
                        } else {
                            holder.sortHandle.setVisibility(View.VISIBLE);
                            holder.sortNumber.setVisibility(View.GONE);
                            holder.selectionBackground.setVisibility(View.GONE);
                        }

                        holder.sortTopDivider.setVisibility(View.VISIBLE);
                        holder.sortBottomDivider.setVisibility(View.VISIBLE);

                        break;
                }


                // Editing handlers are added only while the question is open. A submitted question
                // or a completed quiz gets none here.
                if(!quizManager.getCurrentQuestion().hasAnswerBeenSubmitted() && !quizManager.isQuizComplete()) {
                    // clickable answers!
                    switch (questionType) {
                        case MULTIPLE_CHOICE:
                        case RADIO:
                        case LINEAR:
                            holder.container.setOnClickListener(new View.OnClickListener(){

                                @Override
                                public void onClick(View v) {
                                    // The Answer is read again by the position captured at bind
                                    // time and then toggled. The question is marked unanswered
                                    // before the loop, so it ends up answered only if some answer
                                    // is still chosen after the clearing.
                                    Answer answer = quizManager.getCurrentQuestion().getAnswers().get(position);
                                    answer.setStudentChoseAnswer(!answer.studentChoseAnswer());
                                    quizManager.getCurrentQuestion().markQuestionUnanswered();

                                    // for single-choice questions the other answers have to be unchecked
                                    for(Answer otherAnswer : quizManager.getCurrentQuestion().getAnswers()) {
                                        // Clears the other answers when the question is single
                                        // choice. That covers radio and linear questions in any
                                        // survey, every question in a survey outside knowledge
                                        // tracks, and, outside surveys, any question with exactly
                                        // one correct answer. Example: in a graded multiple-choice
                                        // question with one correct answer and A chosen, tapping B
                                        // chooses B, clears A and marks the question answered.
                                        // Tapping B again leaves nothing chosen and the question
                                        // unanswered.
                                        if(((quizManager.isSurvey() &&
                                                (questionType == Question.Type.RADIO || questionType == Question.Type.LINEAR)) ||
                                                ((!quizManager.isSurvey() || !quizManager.isKnowledgeTrack()) &&
                                                (quizManager.isSurvey() || quizManager.getCurrentQuestion().getNumCorrectAnswers() == 1))) &&
                                                answer != otherAnswer) {
                                            otherAnswer.setStudentChoseAnswer(false);
                                        }

                                        if (otherAnswer.studentChoseAnswer()) {
                                            quizManager.getCurrentQuestion().markQuestionAnswered();
                                        }
                                    }

                                    // The whole list is rebound because the clearing may have
                                    // changed any row.
                                    answerAdapter.notifyDataSetChanged();

                                    updateActionButton();
                                }
                            });

                            break;
                        case TRUE_FALSE:
                            holder.container.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The tapped row's position becomes the answer: row 0 passes
                                    // true and row 1 passes false.
                                    quizManager.getCurrentQuestion().markTrueFalseQuestionAnswered(position == 0);
                                    answerAdapter.notifyDataSetChanged();

                                    updateActionButton();
                                }
                            });
                            break;
                        case SORTING:
                            holder.sortHandle.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Pressing the handle starts a drag at once, without waiting
                                    // for a long press, and returning false lets the touch go on
                                    // to other handling. The helper exists here because
                                    // renderQuestion creates it whenever a sorting question is
                                    // unsubmitted, which this branch's own condition implies.
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        answerItemTouchHelper.startDrag(holder);
                                    }
                                    return false;
                                }
                            });
                            break;
                    }
                } else{
                    Log.d(logTag, "question is answered or quiz is complete, or both:  do we need to do anything???");
                }

                // The background is reset before the review marking below. Only some review cases
                // set a background, and a reused holder could otherwise keep an earlier marker.
                holder.selectionBackground.setBackgroundResource(0);
                // Review marks appear only for quizzes that are not surveys, show correct answers
                // and have a feedback mode other than 0. The question must also be submitted or
                // the quiz complete. The styled drawables replace the defaults first, and the
                // cases below then swap in green or red ones.
                if(quizManager.showsCorrectAnswers() && !quizManager.isSurvey() && quizManager.getFeedbackMode() != 0 && (quizManager.getCurrentQuestion().hasAnswerBeenSubmitted() || quizManager.isQuizComplete())){

                    holder.checkBox.setButtonDrawable(R.drawable.ic_checkbox_styled);
                    holder.radioButton.setButtonDrawable(R.drawable.ic_radiobtn_styled);
                    holder.sortNumber.setText("");
                    switch(questionType){
                        // A chosen correct answer is marked green and a chosen wrong one red. A
                        // correct answer the student missed gets a highlight circle behind it, and
                        // unchosen wrong answers stay plain.
                        case MULTIPLE_CHOICE:
                        case RADIO:
                        case LINEAR:
                            // show correct
                            if(answer.studentChoseAnswer() && answer.isCorrect()){
                                holder.checkBox.setButtonDrawable(R.drawable.ic_checkbox_green);
                                holder.radioButton.setButtonDrawable(R.drawable.ic_done_green);
                            } else if(answer.studentChoseAnswer() && !answer.isCorrect()){
                                holder.checkBox.setButtonDrawable(R.drawable.ic_checkbox_red);
                                holder.radioButton.setButtonDrawable(R.drawable.ic_cancel_red);
                            } else if(answer.isCorrect()){
                                holder.selectionBackground.setBackgroundResource(R.drawable.bg_correct_circle);
                            }
                            break;
                        case TRUE_FALSE:
                            // These tests read isCorrect as "True is right" and studentChoseAnswer
                            // as "True was picked". If True is right and was picked, row 0 turns
                            // green; if False was picked instead, row 1 turns red and row 0 gets
                            // the circle. If False is right and was picked, row 1 turns green; if
                            // True was picked instead, row 0 turns red and row 1 gets the circle.
                            if((answer.isCorrect() && answer.studentChoseAnswer() && position == 0) ||
                                    (!answer.isCorrect() && !answer.studentChoseAnswer() && quizManager.getCurrentQuestion().hasStudentAnswered() && position == 1)){
                                holder.radioButton.setButtonDrawable(R.drawable.ic_done_green);
                            } else if(
                                (answer.isCorrect() && !answer.studentChoseAnswer() && quizManager.getCurrentQuestion().hasStudentAnswered() && position == 1) ||
                                (!answer.isCorrect() && answer.studentChoseAnswer() && position == 0)){
                                holder.radioButton.setButtonDrawable(R.drawable.ic_cancel_red);
                            } else if((answer.isCorrect() && position == 0) || (!answer.isCorrect() && position == 1)) {
                                holder.selectionBackground.setBackgroundResource(R.drawable.bg_correct_circle);
                            }

                            break;
                        case SORTING:
                            // The number shown is the student's chosen position, and its circle is
                            // green only when that equals the correct position. Example: chosen 2
                            // with correct 3 shows a red circle around 2.
                            holder.sortNumber.setText(String.valueOf(answer.getChosenSortKey()));

                            // show chosen
                            if(answer.getChosenSortKey() == answer.getCorrectSortKey()){
                                holder.selectionBackground.setBackgroundResource(R.drawable.ic_sort_circle_green);
                            } else {
                                holder.selectionBackground.setBackgroundResource(R.drawable.ic_sort_circle_red);
                            }
                            // In review the top and bottom sort dividers are shifted right by
                            // sortIndent pixels.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            layoutParams.setMargins(sortIndent, 0, 0, 0);
                            holder.sortTopDivider.setLayoutParams(layoutParams);
                            holder.sortBottomDivider.setLayoutParams(layoutParams);
                            break;
                    }
                }
            }
        };

        answerList.setAdapter(answerAdapter);
    }

    /**
     * The last-question state for quizzes that submit every answer at the end. The button stays
     * enabled even when required questions remain, and gray styling is the only signal.
     * SubmitClickListener then routes the tap to the incomplete dialog.
     */
    private void showSubmitAllButton() {
        if(isAdded()) {
            actionButton.setText(R.string.knowledge_tracks_quiz_submit_all_answers);
            actionButton.setEnabled(true);
            if (quizManager.requiredQuestionsAnswered()) {
                actionButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextLight100));
                actionButton.setBackgroundResource(R.drawable.button_blue);
            } else {
                actionButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark26));
                actionButton.setBackgroundResource(R.drawable.button_grey);
            }
            actionButton.setOnClickListener(new SubmitClickListener());
            actionButtonContainer.setVisibility(View.VISIBLE);
            actionSpinner.setVisibility(View.GONE);
            actionSpinner.stopSpin();
        }
    }

    /**
     * The final state once the work is in. The label depends on whether this is a survey, a
     * knowledge-track quiz or another quiz, and the tap finishes the activity through
     * ReviewClickListener.
     */
    private void showReviewButton() {
        if(isAdded()) {
            if (quizManager.isSurvey()) {
                actionButton.setText(R.string.knowledge_track_back_to_track);
            } else if (quizManager.isKnowledgeTrack()) {
                actionButton.setText(R.string.quiz_answer_review_kt_quiz);
            } else {
                actionButton.setText(R.string.quiz_answer_review);
            }
            actionButton.setEnabled(true);

            actionButton.setOnClickListener(new ReviewClickListener());
            actionButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorBackground));
            actionButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            actionButtonContainer.setVisibility(View.VISIBLE);
            actionSpinner.setVisibility(View.GONE);
            actionSpinner.stopSpin();
        }
    }

    /**
     * A neutral white button that moves on to the next question.
     */
    private void showContinueButton() {
        if(isAdded()) {
            actionButton.setText(R.string.quiz_answer_continue);
            actionButton.setEnabled(true);
            actionButton.setOnClickListener(new NextQuestionClickListener());
            actionButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark87));
            actionButton.setBackgroundResource(R.drawable.button_white);
            actionButtonContainer.setVisibility(View.VISIBLE);
            actionSpinner.setVisibility(View.GONE);
            actionSpinner.stopSpin();
        }
    }

    /**
     * Hides the whole action area instead of showing a disabled button. The listener is also
     * cleared, so nothing fires if the area is shown again before it is reset.
     */
    private void disableSubmitButton() {
        if(isAdded()) {
            actionButton.setText(R.string.quiz_answer_submit);
            actionButton.setEnabled(false);
            actionButton.setOnClickListener(null);
            actionButtonContainer.setVisibility(View.GONE);
            actionSpinner.setVisibility(View.GONE);
            actionSpinner.stopSpin();
        }
    }

    /**
     * A blue Submit button. SubmitOrNextClickListener decides at click time, from the quiz mode,
     * whether the tap submits or advances.
     */
    private void showSubmitButton() {
        if(isAdded()) {
            // enable and revalidate submit button
            actionButton.setText(R.string.quiz_answer_submit);
            actionButton.setEnabled(true);
            actionButton.setOnClickListener(new SubmitOrNextClickListener());
            actionButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextLight100));
            actionButton.setBackgroundResource(R.drawable.button_blue);
            actionButtonContainer.setVisibility(View.VISIBLE);
            actionSpinner.setVisibility(View.GONE);
            actionSpinner.stopSpin();
        }
    }

    /**
     * Uses the same styling rule as showSubmitAllButton. Knowledge-track surveys go through the
     * confirmation dialog, and other surveys submit directly.
     */
    private void showSurveySubmitButton() {
        if(isAdded()) {
            actionButton.setText(R.string.survey_submit);
            actionButton.setEnabled(true);
            if (quizManager.requiredQuestionsAnswered()) {
                actionButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextLight100));
                actionButton.setBackgroundResource(R.drawable.button_blue);
            } else {
                actionButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark26));
                actionButton.setBackgroundResource(R.drawable.button_grey);
            }
            if(quizManager.isKnowledgeTrack()){
                actionButton.setOnClickListener(new SubmitClickListener());
            } else {
                actionButton.setOnClickListener(new SurveySubmitClickListener());
            }
            actionButtonContainer.setVisibility(View.VISIBLE);
            actionSpinner.setVisibility(View.GONE);
            actionSpinner.stopSpin();
        }
    }

    /**
     * A blank, disabled button with the spinner running. It has no listener, so the button stays
     * inert until another show method replaces this state.
     */
    private void showButtonLoading(){
        if(isAdded()) {
            actionButton.setText("");
            actionButton.setEnabled(false);
            actionButton.setOnClickListener(null);
            actionButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark87));
            actionButton.setBackgroundResource(R.drawable.button_white);
            actionButtonContainer.setVisibility(View.VISIBLE);
            actionSpinner.setVisibility(View.VISIBLE);
            actionSpinner.startSpin();
        }
    }

    /**
     * Builds a new PlayerFragment and stores it in playerFragment. This fragment is passed to the
     * player as its ContentHost, whose getContentUri returns videoUri, which is why the URI is
     * checked first.
     */
    private void createPlayer() {
        if (videoUri == null) {
            throw new IllegalArgumentException("need a valid URL");
        }

        // video content
        contentType = 2;
        playerFragment = new PlayerFragment();
        playerFragment.onSourceReady(this);
        playerFragment.setThumbnailHidden(false);
    }

    /**
     * The spinner is posted only when isAdded() is true, but the quiz is submitted either way.
     */
    private void onSubmitConfirmed() {
        if(isAdded()) {
            getActivity().runOnUiThread(() -> showButtonLoading());
        }

        quizManager.submitQuiz();
    }

    /**
     * Unlike onSubmitConfirmed, the spinner is set directly with no hop to the UI thread;
     * showButtonLoading makes its own isAdded check.
     */
    private void onSurveyConfirmed(){
        showButtonLoading();
        quizManager.submitSurvey();
    }

    /**
     * Restores the stacked layout: the excerpts sit below their header at content height, and the
     * video sits below the text excerpts.
     */
    private void uncenterExcerpts() {
        if(fullExcerptContainer != null && videoExcerptContainer != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.question_excerpt_header);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            fullExcerptContainer.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            vlp.addRule(RelativeLayout.BELOW, R.id.question_text_excerpt_container);
            vlp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            videoExcerptContainer.setLayoutParams(vlp);
        } else {
            Log.e(logTag, "not UNcentering because one of the containers was null");
        }
    }

    /**
     * Picks exactly one button state. The branches are tried in order and the first match wins,
     * then QuizActivity's next button is refreshed to match. Example: a quiz outside knowledge
     * tracks with every question answered gets the review button even before its last question,
     * because that test comes before the survey and submit-all cases.
     */
    private void updateActionButton() {

        if(loading){
            showButtonLoading();
        } else if(quizManager.usesQuestionGroups() && quizManager.getQuestionGroup(quizManager.getCurrentQuestion().getQuestionGroupId()).isSequential() &&
            !quizManager.getCurrentQuestion().hasStudentAnswered()){
            // sequential questions until you answer this one
            disableSubmitButton();
        } else if((!quizManager.isKnowledgeTrack() && quizManager.allQuestionsAnswered()) ||
                (quizManager.isKnowledgeTrack() && quizManager.isQuizComplete()) ||
                (!quizManager.submitsAllAtEnd() && quizManager.allQuestionsAnswered())){
            // Review wins once the work is done. Outside knowledge tracks, or when answers are
            // submitted one at a time, that means every question is answered. A knowledge-track
            // quiz also qualifies once it is complete.
            showReviewButton();
        } else if(quizManager.isSurvey() && !quizManager.hasNextQuestion()){
            // survey questions
            showSurveySubmitButton();
        } else if(quizManager.submitsAllAtEnd() && (!quizManager.hasNextQuestion())) {
            showSubmitAllButton();
        } else if((quizManager.isSurvey() || quizManager.submitsAllAtEnd())) {
            // In this chain, surveys and quizzes that submit at the end reach Continue on any
            // question before the last, ahead of the per-question branches below.
            showContinueButton();
        } else if(quizManager.getCurrentQuestion().hasStudentAnswered() && quizManager.getCurrentQuestion().hasAnswerBeenSubmitted()) {

            // An answer that is already submitted shows Continue once it is revealed, and Submit
            // until then.
            if(answerRevealed) {
                showContinueButton();
            } else {
                showSubmitButton();
            }
        } else {
            // For open questions, the choice types need a selection and free text needs text
            // unless the question is optional. Sorting can always be submitted, because
            // renderQuestion marks it answered when it is shown.
            switch (quizManager.getQuestionType()) {
                case MULTIPLE_CHOICE:
                case RADIO:
                case TRUE_FALSE:
                case LINEAR:
                    // must choose at least one, show revalidated submit button
                    if (quizManager.getCurrentQuestion().hasStudentAnswered()) {
                        showSubmitButton();
                    } else {
                        disableSubmitButton();
                    }

                    break;
                case SORTING:
                    // if they touch it they've taken it
                     showSubmitButton();
                     break;
                case FREE_TEXT:
                    if(quizManager.getCurrentQuestion().isOptional() ||
                            freeTextAnswer.getText().length() > 0){
                        showSubmitButton();
                    } else {
                        disableSubmitButton();
                    }
                    break;
            }
        }

        // The isAdded check keeps getActivity non-null for the cast to QuizActivity.
        if(isAdded()) {
            ((QuizActivity) getActivity()).updateNextButton();
        }
    }

    /**
     * When the ContentHost is asked to show loading, this starts the player if there is one; no
     * spinner is shown.
     */
    @Override
    public void showLoading() {
        if(playerFragment != null) {
            playerFragment.start();
        }
    }

    @Override
    public void onPlaybackError(String message) {
    }

    @Override
    public void finish() {
    }

    /**
     * Paired with onPlaybackStarted: the session is restored here after super.onStop().
     */
    @Override
    public void onStop() {
        super.onStop();

        ClinicianApp.restoreSession();
    }

    @Override
    public void onPlaybackStopped() {
        // Undoes onPlaybackStarted: restores the session and drops the keep-screen-on flag.
        ClinicianApp.restoreSession();

        if(isAdded()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showError() {
    }

    /**
     * Suspends the app session for playback and keeps the screen on, and hides the thumbnail now
     * that video is playing. onPlaybackStopped and onStop both restore the session.
     */
    @Override
    public void onPlaybackStarted() {
        ClinicianApp.suspendSession();

        playerFragment.setThumbnailHidden(true);

        if(isAdded()) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Paired with revealFeedback; onFullscreenChanged switches between the two.
     */
    public void hideAnswerChrome() {
        correctIncorrectContainer.setVisibility(View.GONE);
        correctIncorrectDivider.setVisibility(View.GONE);
        excerptHeader.setVisibility(View.GONE);
        // Disabling the header and the container also keeps them from taking clicks, so the
        // excerpts can't be collapsed while in fullscreen.
        excerptHeader.setEnabled(false);
        fullExcerptContainer.setEnabled(false);
        textExcerptContainer.setVisibility(View.GONE);
        mainTextContainer.setVisibility(View.GONE);
        actionButtonContainer.setVisibility(View.GONE);
    }

    /**
     * Sets the loading flag so that the button shows the spinner. Before onCreateView the button
     * is null, so only the flag is recorded, and it takes effect on the next updateActionButton.
     */
    public void showVideoLoading() {
        loading = true;

        // update answer button to show loading spinner
        if (actionButton != null && isAdded()) {
            updateActionButton();
        }
    }

    /**
     * Restores what hideAnswerChrome hid. As in renderQuestion, the verdict rows come back only
     * when the answer was submitted or the quiz is complete, for a quiz that is not a survey and
     * whose feedback mode is not 0.
     */
    public void revealFeedback() {
        // reveal answer chrome
        if((quizManager.getCurrentQuestion().hasAnswerBeenSubmitted() || quizManager.isQuizComplete()) && !quizManager.isSurvey() && quizManager.getFeedbackMode() != 0) {
            correctIncorrectContainer.setVisibility(View.VISIBLE);
            correctIncorrectDivider.setVisibility(View.VISIBLE);

            if (quizManager.usesQuestionGroups()) {
                int verdictColor = quizManager.getCurrentQuestion().isStudentCorrect() ? R.color.colorCorrectGreen : R.color.colorIncorrectRed;
                correctIncorrectBarTop.setBackgroundColor(ContextCompat.getColor(getActivity(), verdictColor));
                correctIncorrectBarReview.setBackgroundColor(ContextCompat.getColor(getActivity(), verdictColor));
            }
        }

        excerptHeader.setVisibility(View.VISIBLE);
        excerptHeader.setEnabled(true);
        fullExcerptContainer.setEnabled(true);
        textExcerptContainer.setVisibility(View.VISIBLE);
        mainTextContainer.setVisibility(View.VISIBLE);

        // The button is rechecked because hideAnswerChrome hid its container.
        updateActionButton();
    }

    @Override
    public int getContentType() {
        return contentType;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation drives fullscreen only while a player exists and the video excerpt is visible.
        // isFullScreen is checked so that a repeated event does not redo the layout.
        if (playerFragment != null && videoExcerptContainer.getVisibility() == View.VISIBLE) {
            switch(newConfig.orientation){
                case Configuration.ORIENTATION_PORTRAIT:
                    if(playerFragment.isFullScreen()) {
                        uncenterExcerpts();
                        playerFragment.setFullScreen(false);
                    }

                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    if(!playerFragment.isFullScreen()) {
                        centerExcerpts();
                        playerFragment.setFullScreen(true);
                    }

                    break;
            }
        } else {
            Log.e(logTag, "don't have player fragment, ignore configuration change event");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The player is detached in onPause() and attached again in onResume().
        detachPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();

        attachPlayer();
    }

    private void onNextQuestion(View v) {
        if(isAdded()) {
            ((QuizActivity) getActivity()).viewNextQuestion(v);
        }
    }

    /**
     * The callback holds this fragment and writes the result into its videoUri.
     */
    private void loadVideo(String requestToken) {
        // fetch the excerpt's video details
        ClinicianApp.getNetworkManager().getVideoDetails(requestToken, new VideoDetailsCallback(QuestionFragment.this));
    }

    @Override
    public int getPlaybackPosition() {
        // Integer division truncates: a player at 90,500 ms reports 90 s.
        if(playerFragment != null) {
            // milliseconds -> seconds
            return playerFragment.getCurrentPosition()/1000;
        }

        // With no player the reported position is 0.
        return 0;
    }

    @Override
    public void onFullscreenChanged(boolean setFullscreen) {
        // The activity, cast to LoadingListener, is told first. For fullscreen the question chrome
        // is then hidden and the excerpts centered; on exit they are restored and stacked again.
        if(isAdded()) {
            // enable and hide question detail
            ((LoadingListener)getActivity()).onFullscreenChanged(setFullscreen);

            if (setFullscreen) {
                hideAnswerChrome();
                centerExcerpts();
            } else {
                revealFeedback();
                uncenterExcerpts();
            }
        } else {
            Log.e(logTag, "unable to setFullScreen: fragment not added");
        }
    }

    /**
     * Clears loading as well as setting the reveal flag, so the next updateActionButton cannot
     * show a spinner left from an earlier video load. The null check covers calls made before
     * onCreateView.
     */
    public void setAnswerRevealed(boolean answerRevealed) {
        this.loading = false;
        this.answerRevealed  = answerRevealed;

        // update answer button
        if (actionButton != null && isAdded()) {
            updateActionButton();
        }
    }

    @Override
    public Uri getContentUri() {
        return videoUri;
    }

    /**
     * Attaches the QuizManager and returns this fragment for chaining. The dimensions are read
     * before the null check, so they are updated even when a null manager then throws.
     */
    public QuestionFragment bindQuiz(Context context, QuizManager quizManager) {

        // getDimension returns pixels as a float. The indent is truncated, so 24.7 becomes 24,
        // while the overlap keeps its fraction for AnswerSpacingDecoration to round up.
        sortIndent = (int) context.getResources().getDimension(R.dimen.sort_question_indent);
        sortOverlap = context.getResources().getDimension(R.dimen.sort_question_overlap);

        if (quizManager == null)
            throw new IllegalArgumentException("Cannot set a null QuizManager!");

        this.quizManager = quizManager;

        // If the view does not exist yet, rendering is left to the onCreateView.
        if (this.questionText != null) {
            renderQuestion();
        }

        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, looks up every view and configures the answer list. The adapter is
        // cleared because it belonged to the previous view, and renderQuestion builds a new one.
        rootView = inflater.inflate(R.layout.fragment_quiz_question, container, false);
        answerAdapter = null;

        correctIncorrectBarTop = rootView.findViewById(R.id.correct_incorrect_bar_card_top);
        correctIncorrectBarReview = rootView.findViewById(R.id.correct_incorrect_bar_card_review);
        correctIncorrectMessage = rootView.findViewById(R.id.correct_incorrect_message);
        correctIncorrectContainer = rootView.findViewById(R.id.correct_incorrect_message_container);
        correctIncorrectDivider = rootView.findViewById(R.id.correct_incorrect_message_divider);
        excerptHeader = rootView.findViewById(R.id.question_excerpt_header);
        excerptCaret = rootView.findViewById(R.id.question_excerpt_carat);
        fullExcerptContainer = rootView.findViewById(R.id.question_full_excerpt_container);
        textExcerptContainer = rootView.findViewById(R.id.question_text_excerpt_container);
        videoExcerptContainer = rootView.findViewById(R.id.question_video_excerpt_container);
        bottomDivider = rootView.findViewById(R.id.excerpt_bottom_divider);
        answerInstructions = rootView.findViewById(R.id.answer_instructions);
        questionText = rootView.findViewById(R.id.question_text);
        questionNumber = rootView.findViewById(R.id.question_number);
        answerList = rootView.findViewById(R.id.question_answer_list);
        // The spacing decoration reads sortOverlap at this point, so it uses whatever value
        // bindQuiz set beforehand.
        answerList.addItemDecoration(new AnswerSpacingDecoration());
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own size.
        answerList.setHasFixedSize(true);
        freeTextAnswer = rootView.findViewById(R.id.question_answer_freetext);

        actionButton = rootView.findViewById(R.id.question_action_button);
        actionSpinner = rootView.findViewById(R.id.question_action_spinner);
        actionButtonContainer = rootView.findViewById(R.id.question_action_button_container);
        mainTextContainer = rootView.findViewById(R.id.question_main_text);
        answersGrayableLayout = rootView.findViewById(R.id.question_answers_main_text);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(answerList.getContext());
        ((LinearLayoutManager)layoutManager).setAutoMeasureEnabled(true);

        answerList.setLayoutManager(layoutManager);
        answerList.setItemAnimator(new DefaultItemAnimator());
        // Nested scrolling is off, so the list moves with the surrounding layout instead of
        // scrolling on its own.
        answerList.setNestedScrollingEnabled(false);

        excerptHeader.setOnClickListener(new ExcerptToggleClickListener());

        fullExcerptContainer.setOnClickListener(new ExcerptToggleClickListener());

        // Renders now only if bindQuiz has already supplied the manager.
        if(quizManager != null) {
            renderQuestion();
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(isAdded()) {
            // Any cancelled result finishes getActivity(). A result for 255, the code used for the login
            // intent in AuthenticatedCallback, finishes it unless the result is OK.
            if (resultCode == android.app.Activity.RESULT_CANCELED) {
                // bail
                getActivity().finish();
            } else if (requestCode == 255 && resultCode != android.app.Activity.RESULT_OK) {
                // bail since the login was not completed
                getActivity().finish();
            }
        }
    }

    /**
     * Network callbacks tied to this fragment. A generic error shows a dialog only when getActivity() is not
     * null. Being unauthenticated logs the user out and asks for login.
     */
    abstract class AuthenticatedCallback<T> extends ErrorLoggingCallback<T> {
        /**
         * Logging comes from the superclass, and the dialog's callback does nothing further.
         */
        @Override
        public void genericError(ErrorType errorType, String errorBody) {
            super.genericError(errorType, errorBody);

            if (QuestionFragment.this.getActivity() != null)
                NetworkErrorDialog.showNetworkError(QuestionFragment.this.getActivity(), errorType, () -> {});
        }

        @Override
        public void unauthenticated(retrofit2.Response<?> response) {
            super.unauthenticated(response);

            // Runs before the isAdded() check, so the user is logged out even when this fragment is not
            // added.
            ClinicianApp.getAppData().logoutUser();

            if(QuestionFragment.this.isAdded()) {
                // kill activity and reload, with log in prompt
                ((ClinicianActivity) QuestionFragment.this.getActivity()).logOut(false);
                // The login screen is started for a result on this fragment, so onActivityResult
                // here receives its outcome.
                Intent intent = new Intent(QuestionFragment.this.getActivity(), LoginActivitySlides.class);

                // login request code
                QuestionFragment.this.startActivityForResult(intent, 255);
            } else {
                Log.e(QuestionFragment.this.logTag, "unauthenticated but not added to activity - ignoring");
            }
        }
    }

    /**
     * This class is static, but its superclass is an inner class of QuestionFragment. The
     * constructor therefore supplies the enclosing instance through questionFragment.super() and
     * also keeps the fragment for its own use.
     */
    static class VideoDetailsCallback extends AuthenticatedCallback<com.telvetro.clinician.model.Video> {
        final QuestionFragment questionFragment;

        VideoDetailsCallback(QuestionFragment questionFragment) {
            questionFragment.super();
            this.questionFragment = questionFragment;
        }

        @Override
        public void success(retrofit2.Response<com.telvetro.clinician.model.Video> response) {

            Log.d(questionFragment.logTag, "Success!\n" + response.body().toString());
            String stream = response.body().getStream();
            // The stream string becomes videoUri before onVideoUriReady runs, because createPlayer
            // inside it needs that URI.
            questionFragment.videoUri = Uri.parse(stream);

            Log.d(questionFragment.logTag, "got URI for case excerpt=" + questionFragment.videoUri.toString());

            questionFragment.onVideoUriReady();
        }
    }
}

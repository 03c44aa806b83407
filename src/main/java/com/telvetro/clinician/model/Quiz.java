/*
 * Holds one quiz or survey for the clinician app: its settings, its ordered questions and the
 * student's progress and score. The main constructor builds questions from the server quiz and,
 * when a student attempt is supplied, restores earlier answers into them and takes the attempt's
 * id, pass flag and score. Later answers are applied by sort key through the mark methods, and the
 * completion, scoring and review-order queries read the same shared question list. Instances
 * travel between Android components as a Parcelable, so the parcel constructor and writeToParcel
 * must keep one field order.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.telvetro.clinician.network.json.student_quizzes.JsonStudentQuiz;
import com.telvetro.clinician.network.json.v3.quizzes.Questions;
import com.telvetro.clinician.network.json.v3.segments.Answers;
import com.telvetro.core.etc.FormatUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Quiz implements Parcelable {
  private static final String TAG = FormatUtils.buildLogTag(Quiz.class.getSimpleName());

  /**
   * Possible values of _showAnswers; the server value is stored as given and never checked against
   * these three.
   */
  public final static int SHOW_ANSWER_NEVER = 0;
  public final static int SHOW_ANSWER_ALWAYS = 1;
  public final static int SHOW_ANSWER_IF_INCORRECT = 2;

  /**
   * Starts as the quiz id from the server but is replaced by the student attempt id when an
   * attempt is supplied, so its meaning depends on how the object was built.
   */
  private long _id = -1;
  private String _name = "";
  private String _instructions = "";
  private int _minScore = 0;
  private int _timeLimit = 0;
  private int _avgScore = 0;
  private int _numCompleted = 0;
  private boolean _isSurvey = false;
  private boolean _showTimer = false;
  private boolean _useSinglePage = false;
  private int _showAnswers = SHOW_ANSWER_NEVER;
  private boolean _isGradeAtEnd = false;
  private boolean _allowRetakes = false;
  private boolean _showCorrectResponse = false;
  private boolean _haveAllAnswers = false;
  private boolean _passedQuiz = false;
  private String _image;

  // true for learning assessments, whose score is computed from the answers instead of the server
  private boolean learningAssessment;
  /**
   * Server-reported score, returned by getUserScorePercent only when this is not a learning
   * assessment.
   */
  private int _apiScore;

  /**
   * Empty immutable lists until a constructor replaces them, so the read-only queries work on a
   * bare Quiz with no null checks.
   */
  private List<QuestionGroup> _questionGroups = Collections.emptyList();
  private List<Question> _questions = Collections.emptyList();
  /**
   * Rebuilt as a fresh copy by each review-order call; lists returned by earlier calls are not
   * changed afterwards.
   */
  private List<Question> _reviewList = Collections.emptyList();
  private boolean _shuffled = false;

  /**
   * Skips optional questions, so a quiz with no questions or only optional ones counts as done;
   * each required one must be both answered and marked submitted.
   */
  public boolean allQuestionsAnsweredAndSubmitted() {
    for (final Question question : _questions) {
      if (!question.isOptional()) {
        if (!question.hasStudentAnswered() || !question.hasAnswerBeenSubmitted()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Same loop as allQuestionsAnsweredAndSubmitted without the submitted check, so a locally
   * answered but unsent required question still passes here.
   */
  public boolean allRequiredQuestionsAnswered() {
    for (final Question question : _questions) {
      if (!question.isOptional()) {
        if (!question.hasStudentAnswered()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Compares the same fields that hashCode mixes in, so equal quizzes hash equally; _passedQuiz,
   * _apiScore, learningAssessment, _shuffled and _reviewList play no part in either.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Quiz)) return false;

    Quiz quiz = (Quiz) o;

    if (_id != quiz._id) return false;
    if (_minScore != quiz._minScore) return false;
    if (_timeLimit != quiz._timeLimit) return false;
    if (_avgScore != quiz._avgScore) return false;
    if (_numCompleted != quiz._numCompleted) return false;
    if (_isSurvey != quiz._isSurvey) return false;
    if (_showTimer != quiz._showTimer) return false;
    if (_useSinglePage != quiz._useSinglePage) return false;
    if (_showAnswers != quiz._showAnswers) return false;
    if (_isGradeAtEnd != quiz._isGradeAtEnd) return false;
    if (_allowRetakes != quiz._allowRetakes) return false;
    if (_showCorrectResponse != quiz._showCorrectResponse) return false;
    if (_haveAllAnswers != quiz._haveAllAnswers) return false;
    if (_name != null ? !_name.equals(quiz._name) : quiz._name != null) return false;
    if (_instructions != null ? !_instructions.equals(quiz._instructions) : quiz._instructions != null)
      return false;
    if (_image != null ? !_image.equals(quiz._image) : quiz._image != null) return false;
    if (_questionGroups != null ? !_questionGroups.equals(quiz._questionGroups) : quiz._questionGroups != null)
      return false;
    return !(_questions != null ? !_questions.equals(quiz._questions) : quiz._questions != null);
  }

  public int getAvgScore() {
    return _avgScore;
  }

  public long getId() {
    return _id;
  }

  public String getImage() {
    return _image;
  }

  public String getInstructions() {
    return _instructions;
  }

  public int getMinScore() {
    return _minScore;
  }

  public String getName() {
    return _name;
  }

  public int getNumCompleted() {
    return _numCompleted;
  }

  public int getNumCorrect() {
    int numCorrect = 0;
    for (final Question question : _questions) {
      if (question.isStudentCorrect()) {
        ++numCorrect;
      }
    }
    return numCorrect;
  }

  public int getNumIncorrect() {
    // Counts every question getNumCorrect does not, so the two always add up to the question
    // count.
    return _questions.size() - getNumCorrect();
  }

  /**
   * Counts answered questions and scales to a percentage, truncated toward zero: 2 answered of 3
   * gives 66.67, returned as 66.
   */
  public int getPercentComplete() {
    float percentComplete = 0;
    boolean anyoneNotAnswered = false;
    if (_questions != null && _questions.size() > 0) {
      for (Question question : _questions) {
        if (question.hasStudentAnswered()) {
          ++percentComplete;
        } else {
          anyoneNotAnswered = true;
        }
      }
      percentComplete = (percentComplete / (float) _questions.size()) * 100;
    }

    // Report 100 whenever every question has been answered
    if (anyoneNotAnswered) {
      return (int) percentComplete;
    } else {
      return 100;
    }
  }

  public List<QuestionGroup> getQuestionGroups() {
    return _questionGroups;
  }

  public List<Question> getQuestions() {
    return _questions;
  }

  /**
   * Copies first so sorting never reorders _questions; unshuffled quizzes already sit in sort-key
   * order from the constructor, so the copy is returned as is.
   */
  public List<Question> getQuestionsByIdOrder() {
    _reviewList = new ArrayList<Question>(_questions);
    if (_shuffled) {
      Collections.sort(_reviewList, new Comparator<Question>() {
        @Override
        public int compare(Question question, Question question2) {
          return Long.compare(question.getId(), question2.getId());
        }
      });
    }

    return _reviewList;
  }

  /**
   * Return list of questions sorted by date answered, in ascending order, if the questions were shuffled
   */
  public List<Question> getQuestionsByReviewOrder() {
    _reviewList = new ArrayList<Question>(_questions);
    // Collections.sort is stable, so questions with equal dates, or with no date at all, keep
    // their relative order from _questions.
    if (_shuffled) {
      Collections.sort(_reviewList, new Comparator<Question>() {
        @Override
        public int compare(Question question, Question question2) {
          // Questions with no answered date sort after every dated one: null against a date
          // returns 1, a date against null returns -1.
          if (question.getAnsweredDate() == null) {
            return question2.getAnsweredDate() == null ? 0 : 1;
          } else if (question2.getAnsweredDate() == null) {
            return -1;
          } else {
            return question.getAnsweredDate().compareTo(question2.getAnsweredDate());
          }
        }
      });
    }

    return _reviewList;
  }

  public int getTimeLimit() {
    return _timeLimit;
  }

  /**
   * For learning assessments the score is truncated from correct over total, so 2 of 3 correct
   * gives 66; with no questions the float division gives NaN, which the int cast turns into 0.
   */
  public int getUserScorePercent() {
    if (isLearningAssessment()) {
      float userScore = (float) getNumCorrect() / (float) _questions.size();
      return (int) (userScore * 100);
    } else {
      return _apiScore;
    }
  }

  @Override public int hashCode() {
    // Folds the 64-bit id into an int by XOR of its high and low halves, then uses the usual
    // multiply-by-31 chain.
    int result = (int) (_id ^ (_id >>> 32));
    result = 31 * result + (_name != null ? _name.hashCode() : 0);
    result = 31 * result + (_instructions != null ? _instructions.hashCode() : 0);
    result = 31 * result + _minScore;
    result = 31 * result + _timeLimit;
    result = 31 * result + _avgScore;
    result = 31 * result + _numCompleted;
    result = 31 * result + (_isSurvey ? 1 : 0);
    result = 31 * result + (_showTimer ? 1 : 0);
    result = 31 * result + (_useSinglePage ? 1 : 0);
    result = 31 * result + _showAnswers;
    result = 31 * result + (_isGradeAtEnd ? 1 : 0);
    result = 31 * result + (_allowRetakes ? 1 : 0);
    result = 31 * result + (_showCorrectResponse ? 1 : 0);
    result = 31 * result + (_haveAllAnswers ? 1 : 0);
    result = 31 * result + (_image != null ? _image.hashCode() : 0);
    result = 31 * result + (_questionGroups != null ? _questionGroups.hashCode() : 0);
    result = 31 * result + (_questions != null ? _questions.hashCode() : 0);
    return result;
  }

  public boolean isGradeAtEnd() {
    return _isGradeAtEnd;
  }

  public boolean isKTPassingScore() {
    return _passedQuiz;
  }

  public boolean isKTQuizCompleted() {
    // allQuestionsAnsweredAndSubmitted runs again inside each log message, so the question list is
    // walked twice per call.
    if (allQuestionsAnsweredAndSubmitted() && _haveAllAnswers) {
      Log.d(TAG, "TRUE: allQuestionsAnsweredAndSubmmited:" + allQuestionsAnsweredAndSubmitted()+" _haveAllAns:"+_haveAllAnswers);
      return true;
    }
    Log.d(TAG, "FALSE: allQuestionsAnsweredAndSubmmited:" + allQuestionsAnsweredAndSubmitted()+" _haveAllAns:"+_haveAllAnswers);
    return false;
  }

  public boolean isLearningAssessment() {
    return learningAssessment;
  }

  /**
   * Uses the same truncated percentage as getUserScorePercent, so with minScore 70 a 7-of-10
   * result passes and 69.9 percent would not; otherwise trusts the server's pass flag.
   */
  public boolean isPassingScore() {
    if (isLearningAssessment()) {

      float userScore = (float) getNumCorrect() / (float) _questions.size();
      return ((int) (userScore * 100) >= getMinScore());
    } else {
      return _passedQuiz;
    }
  }

  public boolean isSurvey() {
    return _isSurvey;
  }

  /**
   * Changes only the first question whose sort key matches; if none matches the call does nothing.
   */
  public void markQuestionAnswered(int sortKey, HashMap<Integer, Boolean> userSelected) {
    for (Question q : _questions) {
      if (q.getSortKey() == sortKey) {
        q.markMultiChoiceQuestionAnswered(userSelected);
        break;
      }
    }
  }

  /**
   * Sort keys link the supplied answers to local questions; if two supplied entries share a key,
   * the later one overwrites the earlier in the map.
   */
  public void markQuestionsAnswered(Collection<Answers.Question> questions, boolean sent) {

    // Build a lookup pool of supplied questions, so we can find them by sort key.
    HashMap<Integer, Answers.Question> lookup = new HashMap<Integer, Answers.Question>();
    for (Answers.Question q : questions) {
      lookup.put(q.getQuestion_sort_key(), q);
    }

    // Questions with no supplied entry are left as they were; a matched question of a type outside
    // the switch gets no answer but can still be marked submitted.
    for (Question question : _questions) {

      Answers.Question answerQ = null;
      if (lookup.containsKey(question.getSortKey())) {
        answerQ = lookup.get(question.getSortKey());
        switch (question.getType()) {
          case MULTIPLE_CHOICE:
          case RADIO:
          case LINEAR:
            question.markMultiChoiceQuestionAnswered(answerQ);
            break;
          case TRUE_FALSE:
            question.markTFQuestionAnswered(answerQ);
            break;
          case SORTING:
            question.markSortingQuestionAnswered(answerQ);
            break;
          case FREE_TEXT:
            question.markFreetextQuestionAnswered(answerQ);
            break;
          default:
            break;
        }

        if (sent) {
          question.markAnswersSubmitted(true);
        }
      }
    }
  }

  /**
   * Unboxing quizId throws NullPointerException when it is null, before any state changes.
   */
  public void resetAnswers(Long quizId) {
    setId(quizId);
    _haveAllAnswers = false;
    _numCompleted = 0;
    for (final Question question : _questions) {
      question.resetAnswer();
    }
  }

  public void setGradeAtEnd(boolean isGradedAtEnd) {
    _isGradeAtEnd = isGradedAtEnd;
  }

  public void setId(long id) {
    _id = id;
  }

  public void setMinScore(int minScore) {
    _minScore = minScore;
  }

  public boolean shouldAllowRetakes() {
    return _allowRetakes;
  }

  public int shouldShowAnswers() {
    return _showAnswers;
  }

  public boolean shouldShowCorrectResponse() {
    return _showCorrectResponse;
  }

  public boolean shouldShowTimer() {
    return _showTimer;
  }

  @Override public String toString() {
    return "Quiz{" +
        "_id=" + _id +
        ", _name='" + _name + '\'' +
        ", _instructions='" + _instructions + '\'' +
        ", _minScore=" + _minScore +
        ", _timeLimit=" + _timeLimit +
        ", _avgScore=" + _avgScore +
        ", _numCompleted=" + _numCompleted +
        ", _isSurvey=" + _isSurvey +
        ", _showTimer=" + _showTimer +
        ", _useSinglePage=" + _useSinglePage +
        ", _showAnswers=" + _showAnswers +
        ", _isGradeAtEnd=" + _isGradeAtEnd +
        ", _allowRetakes=" + _allowRetakes +
        ", _showCorrectResponse=" + _showCorrectResponse +
        ", _haveAllAnswers=" + _haveAllAnswers +
        ", _image=" + _image +
        ", _questions=" + _questions +
        ", _questionGroups=" + _questionGroups +
        '}';
  }

  public boolean useSinglePage() {
    return _useSinglePage;
  }

  /**
   * A bare instance is treated as a survey; all other settings keep their field defaults and the
   * lists stay empty.
   */
  public Quiz() {
    _isSurvey = true;
  }

  public Quiz(Questions.Quiz apiQuiz) {
    this(apiQuiz, null, false);
  }

  /**
   * The Boolean learningAssessment is unboxed on assignment, so passing null throws
   * NullPointerException.
   */
  public Quiz(Questions.Quiz apiQuiz, JsonStudentQuiz apiStudentQuiz, Boolean learningAssessment) {
    this.learningAssessment = learningAssessment;

    _id = apiQuiz.getQuiz_id();
    _name = apiQuiz.getName();
    _instructions = apiQuiz.getInstructions();
    _minScore = apiQuiz.getMin_score();
    _timeLimit = apiQuiz.getTime_limit();
    _avgScore = apiQuiz.getAverage_score();
    _numCompleted = apiQuiz.getCount_completed();
    _isSurvey = (apiQuiz.getSurvey() > 0);
    _showTimer = (apiQuiz.getShow_timer() > 0);
    _useSinglePage = (apiQuiz.getSingle_page() > 0);
    _showAnswers = apiQuiz.getShowAnswers();
    _isGradeAtEnd = (apiQuiz.getGradeAtEnd() > 0);
    _allowRetakes = (apiQuiz.getAllow_retake() > 0);
    _showCorrectResponse = apiQuiz.getShowCorrectResponse();
    _image = apiQuiz.getImage_filepath();
    _questionGroups = apiQuiz.getQuestionGroups();
    _questions = new ArrayList<Question>(apiQuiz.getQuestions().size());
    List<Questions.Quiz.Question> apiQuestionsCopy = new ArrayList<Questions.Quiz.Question>(apiQuiz.getQuestions());
    if (apiQuiz.getRandomized_question_order() > 0) {
      _shuffled = true;
    } else {
      _shuffled = false;
    }

    // Questions are built in ascending server sort-key order whatever the shuffle flag, which the
    // review-order methods later rely on.
    Collections.sort(apiQuestionsCopy, new Comparator<Questions.Quiz.Question>() {
      @Override public int compare(Questions.Quiz.Question lhs, Questions.Quiz.Question rhs) {
        return (lhs.getSort_key() - rhs.getSort_key());
      }
    });

    for (Questions.Quiz.Question apiQuestion : apiQuestionsCopy) {
      Question question = new Question(apiQuestion);
      // When grading is not deferred to the end, every question is made required, whatever
      // Question set from the server data.
      if (!isGradeAtEnd()) {
        question.setOptional(false);
      }
      _questions.add(question);
    }

    // Starts true and is cleared below for any required question with no stored answer, so it
    // stays true only when each required question has one.
    if (apiStudentQuiz != null && apiStudentQuiz.getStudentAnswers() != null && apiStudentQuiz.getStudentAnswers().size() > 0) {
      _haveAllAnswers = true;

      Map<Long, JsonStudentQuiz.StudentQuestion> studentQuestions = apiStudentQuiz.getAnswersCorrected();
      Map<Long, List<JsonStudentQuiz.StudentQuestionAnswer>> studentAnswers = apiStudentQuiz.getStudentAnswers();

      Log.d(TAG, "constructing quiz, have answers, try to merge");

      // Update each question with what the user previously answered
      for (Question question : _questions) {

        // Student answers are keyed by question id, while local marking uses answer sort keys, so
        // each answer id is matched to its possible answer to get that key.
        if (studentAnswers.containsKey(question.getId())) {

          List<JsonStudentQuiz.StudentQuestionAnswer> answers = studentAnswers.get(question.getId());

          switch (question.getType()) {
            case MULTIPLE_CHOICE:
            case LINEAR:
            case RADIO:
              HashMap<Integer, Boolean> selectedAnswers = new HashMap<Integer, Boolean>();
              int userAnswerSortKey = 0;
              for (JsonStudentQuiz.StudentQuestionAnswer answer : answers) {
                userAnswerSortKey = 0;
                // The text must parse as an integer or NumberFormatException leaves the
                // constructor; "0" means unselected and any other number selected.
                boolean isMarked = (Integer.valueOf(answer.getText()).intValue() == 0) ? false : true;

                // Step through possible answers and compare ids until we find the matching
                // sort key.
                for (Answer possibleAnswer : question.getAnswers()) {
                  if (possibleAnswer.getId() == answer.getAnswerId()) {
                    userAnswerSortKey = possibleAnswer.getApiSortKey();
                    possibleAnswer.setKeyId(answer.getId());
                  }
                }
                // An unmatched answer is still stored under key 0 after logging, so the map can
                // hold a 0 entry.
                if (userAnswerSortKey == 0) {
                  // This is some extra data validation, we should always be able to find a sort key.
                  Log.e(TAG, "Error, sortKey NOT FOUND for MC question");
                }
                // Example: an answer with id 17 and text "1" that matches a possible answer with
                // api sort key 3 becomes the entry 3 to true.
                selectedAnswers.put(userAnswerSortKey, isMarked);
              }
              question.markMultiChoiceQuestionAnswered(selectedAnswers);
              break;
            case TRUE_FALSE:
              // Exactly one stored answer is required; zero or several leave the question unmarked
              // and only log.
              if (answers != null && answers.size() == 1) {
                JsonStudentQuiz.StudentQuestionAnswer answer = answers.get(0);

                boolean isTrue = (Integer.valueOf(answer.getText()).intValue() == 0) ? false : true;
                question.markTrueFalseQuestionAnswered(isTrue);

                // A T/F question has a single answer, so the first answer gets the key id.
                question.getAnswers().get(0).setKeyId(answer.getId());
              } else {
                Log.e(TAG, "unable to determine previous answers for T/F question");
              }
              break;
            case SORTING:
              // Maps each answer's sort key to the rank parsed from the student's text, e.g. text
              // "2" for the answer with sort key 5 gives 5 to 2.
              HashMap<Integer, Integer> userAnswers = new HashMap<Integer, Integer>();
              int sortedAnswerSortKey = 0;
              for (JsonStudentQuiz.StudentQuestionAnswer answer : answers) {
                sortedAnswerSortKey = 0;
                int studentRank = Integer.valueOf(answer.getText()).intValue();

                // Step through each answer in the question and compare its id to the
                // student's answer id to find the matching sort key.
                for (Answer possibleAnswer : question.getAnswers()) {
                  if (possibleAnswer.getId() == answer.getAnswerId()) {
                    sortedAnswerSortKey = possibleAnswer.getApiSortKey();
                    possibleAnswer.setKeyId(answer.getId());
                  }
                }

                if (sortedAnswerSortKey == 0) {
                  Log.e(TAG, "Error, sortKey NOT FOUND for SORT question");
                }
                userAnswers.put(sortedAnswerSortKey, studentRank);
              }

              question.markSortingQuestionAnswered(userAnswers);
              break;
            case FREE_TEXT:
              if (answers != null && answers.size() == 1) {
                JsonStudentQuiz.StudentQuestionAnswer answer = answers.get(0);
                String ans = answer.getText();
                question.markFreetextQuestionAnswered(ans);

                // A free text question has a single answer, so the first answer gets the key id.
                question.getAnswers().get(0).setKeyId(answer.getId());

              } else {
                Log.e(TAG, "unable to determine previous answers for free text question");
              }
              break;
          }

          // A question counts as submitted only when the server also lists it among corrected
          // answers; answered but ungraded questions stay unsubmitted.
          if (studentQuestions.containsKey(question.getId())) {
            // Server has graded this question response
            // It's been graded already, so the answer has been submitted
            question.markAnswersSubmitted(true);
          }
        } else {
          if (!question.isOptional()) {
            _haveAllAnswers = false;
          }
        }
      }
    }

    // Runs even when the attempt had no stored answers, so the attempt id, pass flag and score are
    // still taken.
    if (apiStudentQuiz != null) {
      _id = apiStudentQuiz.getStudentQuizId();

      if (isSurvey()) {
        // For surveys passing just means every required question had a stored answer.
        _passedQuiz = _haveAllAnswers;
      } else {
        // For graded quizzes the per-question result above is replaced by the server's answered
        // versus total counts.
        _haveAllAnswers = (apiStudentQuiz.getNumberAnswered() == apiStudentQuiz.getTotalNumberOfQuestions());
        _passedQuiz = apiStudentQuiz.isPassed();
      }

      _apiScore = apiStudentQuiz.getScore();

      Log.d(TAG, "have new quizId from answers = " + _id);
    }
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them. Reordering either side shifts
   * every later value.
   */
  private Quiz(Parcel in) {
    _id = in.readLong();
    _name = in.readString();
    _instructions = in.readString();
    _minScore = in.readInt();
    _timeLimit = in.readInt();
    _avgScore = in.readInt();
    _numCompleted = in.readInt();
    _isSurvey = in.readInt() != 0;
    _showTimer = in.readInt() != 0;
    _useSinglePage = in.readInt() != 0;
    _showAnswers = in.readInt();
    _isGradeAtEnd = in.readInt() != 0;
    _allowRetakes = in.readInt() != 0;
    _showCorrectResponse = in.readInt() != 0;
    _haveAllAnswers = in.readInt() != 0;
    _image = in.readString();
    _questionGroups = new ArrayList<QuestionGroup>();
    // The typed lists are read back with their element CREATORs into new mutable lists, so a quiz
    // from a parcel can be changed where one built with the bare constructor could not.
    in.readTypedList(_questionGroups, QuestionGroup.CREATOR);
    _questions = new ArrayList<Question>();
    in.readTypedList(_questions, Question.CREATOR);
    _passedQuiz = in.readInt() != 0;
    _apiScore = in.readInt();
    learningAssessment = in.readInt() != 0;
    _shuffled = in.readInt() != 0;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Fields added later than the list entries are appended at the end; any new field must be added
   * at the same place here and in the parcel constructor.
   */
  @Override public void writeToParcel(final Parcel inDest, final int inFlags) {
    inDest.writeLong(_id);
    inDest.writeString(_name);
    inDest.writeString(_instructions);
    inDest.writeInt(_minScore);
    inDest.writeInt(_timeLimit);
    inDest.writeInt(_avgScore);
    inDest.writeInt(_numCompleted);
    inDest.writeInt(_isSurvey ? 1 : 0);
    inDest.writeInt(_showTimer ? 1 : 0);
    inDest.writeInt(_useSinglePage ? 1 : 0);
    inDest.writeInt(_showAnswers);
    inDest.writeInt(_isGradeAtEnd ? 1 : 0);
    inDest.writeInt(_allowRetakes ? 1 : 0);
    inDest.writeInt(_showCorrectResponse ? 1 : 0);
    inDest.writeInt(_haveAllAnswers ? 1 : 0);
    inDest.writeString(_image);
    inDest.writeTypedList(_questionGroups);
    inDest.writeTypedList(_questions);
    inDest.writeInt(_passedQuiz ? 1 : 0);
    inDest.writeInt(_apiScore);
    inDest.writeInt(learningAssessment ? 1 : 0);
    inDest.writeInt(_shuffled ? 1 : 0);
  }

  /**
   * Used by Android to rebuild a Quiz from a parcel and to allocate arrays of them.
   */
  public static final Parcelable.Creator<Quiz> CREATOR = new Parcelable.Creator<Quiz>() {
    @Override
    public Quiz createFromParcel(final Parcel in) {
      return new Quiz(in);
    }

    @Override
    public Quiz[] newArray(final int inSize) {
      return new Quiz[inSize];
    }
  };
}

/*
 * Holds one quiz answer option together with the student's response to it, and moves it between
 * Android components as a Parcel. An option is built from the quiz JSON, copied from another
 * Answer, or restored from a Parcel. The student's choice, text answer and chosen sort key are
 * then set through the setters and cleared with reset. writeToParcel and the Parcel constructor
 * must keep the same field order, and equals and hashCode cover every field, student state
 * included.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.network.json.v3.quizzes.Questions;

public class Answer implements Parcelable
{
    /**
     * Required by Parcelable; Android uses it to rebuild single answers and arrays of answers from
     * a Parcel.
     */
    public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer> ()
    {
        @Override
        public Answer createFromParcel (Parcel source)
        {
            return new Answer (source);
        }

        @Override
        public Answer[] newArray (int size)
        {
            return new Answer[size];
        }
    };
    private long _id;
    /**
     * Nullable; since a long in a Parcel cannot be null, a missing key travels as
     * ClinicianApp.NO_VALUE.
     */
    private Long _keyId;
    private int _apiSortKey;
    private String _answerText;
    private boolean _correct;
    private String _reason;
    private boolean _studentChoseAnswer;
    private String _studentTextAnswer;
    private int _chosenSortKey; /* sort key chosen by student */
    private int _correctSortKey; /* sort key of actual correct answer */

    /**
     * Null text, reason or student text become empty strings in the copy instead of staying null,
     * so a copy of an answer with such a null field does not equal its source.
     */
    public Answer (Answer other)
    {
        _id = other._id;
        _keyId = other._keyId;
        _apiSortKey = other._apiSortKey;
        if (other._answerText != null)
        {
            _answerText = new String (other._answerText);
        }
        else
        {
            _answerText = "";
        }
        _correct = other._correct;
        _correctSortKey = other._correctSortKey;

        if (other._reason != null)
        {
            _reason = new String (other._reason);
        }
        else
        {
            _reason = "";
        }

        _studentChoseAnswer = other._studentChoseAnswer;
        if (other._studentTextAnswer != null)
        {
            _studentTextAnswer = new String (other._studentTextAnswer);
        }
        else
        {
            _studentTextAnswer = "";
        }
        _chosenSortKey = other._chosenSortKey;
        _correctSortKey = other._correctSortKey;
    }

    public Answer ()
    {
        _id = -1;
        _keyId = null;
        _apiSortKey = 1;
        _answerText = "";
        _correct = false;
        _reason = "";
        _studentChoseAnswer = false;
        _studentTextAnswer = "";
        _chosenSortKey = 0;
        _correctSortKey = 0;
    }

    /**
     * Starts from the same defaults as the empty constructor, then replaces id, sort key, text,
     * correct flag, correct sort key and reason with the JSON values; the key id and the student
     * state keep their defaults.
     */
    public Answer (Questions.Quiz.Question.Answer jsonAnswer)
    {
        _id = -1;
        _keyId = null;
        _apiSortKey = 1;
        _answerText = "";
        _correct = false;
        _reason = "";
        _studentChoseAnswer = false;
        _studentTextAnswer = "";
        _chosenSortKey = 0;
        _correctSortKey = 0;

        _id = jsonAnswer.getId ();
        _apiSortKey = jsonAnswer.getSort_key ();
        _answerText = jsonAnswer.getText ();

        /* correct is an int from the API, 0 == false, 1-n sort key == true */
        if (jsonAnswer.getCorrect () > 0)
        {
            _correct = true;
        }
        else
        {
            _correct = false;
        }

        // The raw value is also kept as the correct sort key: for example a JSON correct of 3
        // gives correct true and correct sort key 3, while 0 gives false and 0.
        _correctSortKey = jsonAnswer.getCorrect ();
        _reason = jsonAnswer.getReason ();

    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; a change on one side
     * shifts every later read.
     */
    private Answer (Parcel in)
    {
        _id = -1;
        _keyId = null;
        _apiSortKey = 1;
        _answerText = "";
        _correct = false;
        _reason = "";
        _studentChoseAnswer = false;
        _studentTextAnswer = "";
        _chosenSortKey = 0;
        _correctSortKey = 0;

        _id = in.readLong ();
        _keyId = in.readLong ();
        // Turns the marker back into null; a real key equal to ClinicianApp.NO_VALUE would also
        // come back as null.
        if (ClinicianApp.NO_VALUE == _keyId)
        {
            _keyId = null;
        }
        _apiSortKey = in.readInt ();
        _answerText = in.readString ();
        // Booleans are stored as ints, and any non-zero value reads as true.
        _correct = (in.readInt () != 0);
        _reason = in.readString ();
        _studentChoseAnswer = (in.readInt () != 0);
        _studentTextAnswer = in.readString ();
        _chosenSortKey = in.readInt ();
        _correctSortKey = in.readInt ();
    }

    public String getAnswerText ()
    {
        return _answerText;
    }

    public int getApiSortKey ()
    {
        return _apiSortKey;
    }

    public int getChosenSortKey ()
    {
        return _chosenSortKey;
    }

    public int getCorrectSortKey ()
    {
        return _correctSortKey;
    }

    public long getId ()
    {
        return _id;
    }

    public Long getKeyId ()
    {
        return _keyId;
    }

    public String getReason ()
    {
        return _reason;
    }

    public String getStudentTextAnswer ()
    {
        return _studentTextAnswer;
    }

    public boolean isCorrect ()
    {
        return _correct;
    }

    /**
     * Clears only the student's response; the option's text, correctness and sort keys stay, so
     * the answer can be shown again unanswered.
     */
    public void reset ()
    {
        _studentChoseAnswer = false;
        _chosenSortKey = 0;
        _studentTextAnswer = "";
    }

    public void setCorrect (boolean correct)
    {
        _correct = correct;
    }

    public void setCorrectSortKey (int correctSortKey)
    {
        _correctSortKey = correctSortKey;
    }

    public void setKeyId (Long id)
    {
        _keyId = id;
    }

    public void setReason (String reason)
    {
        this._reason = reason;
    }

    public void setStudentChoseAnswer (boolean chose)
    {
        _studentChoseAnswer = chose;
    }

    /**
     * Stores the position the student placed this option at, which getChosenSortKey returns.
     */
    public void setStudentSortPosition (int position)
    {
        _chosenSortKey = position;
    }

    public void setStudentTextAnswer (String answer)
    {
        _studentTextAnswer = answer;
    }

    public boolean studentChoseAnswer ()
    {
        return _studentChoseAnswer;
    }

    @Override
    public String toString ()
    {
        final StringBuilder sb = new StringBuilder ("Answer{");
        sb.append ("_id=").append (_id);
        sb.append (", _keyId=").append (_keyId == null ? "null" : _keyId);
        sb.append (", _apiSortKey=").append (_apiSortKey);
        sb.append (", _answerText='").append (_answerText).append ('\'');
        sb.append (", _correct=").append (_correct);
        sb.append (", _reason='").append (_reason).append ('\'');
        sb.append (", _studentChoseAnswer=").append (_studentChoseAnswer);
        sb.append (", _studentTextAnswer='").append (_studentTextAnswer).append ('\'');
        sb.append (", _chosenSortKey=").append (_chosenSortKey);
        sb.append (", _correctSortKey=").append (_correctSortKey);
        sb.append ('}');
        return sb.toString ();
    }

    /**
     * Writes the same field as setStudentTextAnswer.
     */
    public void updateAnswerText (String answerText)
    {
        _studentTextAnswer = answerText;
    }

    @Override
    public int describeContents ()
    {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        dest.writeLong (_id);
        // A null key is written as the NO_VALUE marker because writeLong takes a primitive.
        dest.writeLong (null == _keyId ? ClinicianApp.NO_VALUE : _keyId);
        dest.writeInt (_apiSortKey);
        dest.writeString (_answerText);
        dest.writeInt (_correct ? 1 : 0);
        dest.writeString (_reason);
        dest.writeInt (_studentChoseAnswer ? 1 : 0);
        dest.writeString (_studentTextAnswer);
        dest.writeInt (_chosenSortKey);
        dest.writeInt (_correctSortKey);
    }

    /**
     * Compares every field, including the student's choice and text, so the same answer before and
     * after the student responds is not equal.
     */
    @Override
    public boolean equals (Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Answer))
        {
            return false;
        }

        Answer answer = (Answer) o;

        if (_id != answer._id)
        {
            return false;
        }
        if (_keyId != null
                ? !_keyId.equals (answer._keyId)
                : answer._keyId != null)
        {
            return false;
        }
        if (_apiSortKey != answer._apiSortKey)
        {
            return false;
        }
        if (_correct != answer._correct)
        {
            return false;
        }
        if (_studentChoseAnswer != answer._studentChoseAnswer)
        {
            return false;
        }
        if (_chosenSortKey != answer._chosenSortKey)
        {
            return false;
        }
        if (_correctSortKey != answer._correctSortKey)
        {
            return false;
        }
        if (_answerText != null
                ? !_answerText.equals (answer._answerText)
                : answer._answerText != null)
        {
            return false;
        }
        if (_reason != null
                ? !_reason.equals (answer._reason)
                : answer._reason != null)
        {
            return false;
        }
        return _studentTextAnswer != null
                ? _studentTextAnswer.equals (answer._studentTextAnswer)
                : answer._studentTextAnswer == null;

    }

    /**
     * Mixes the same fields as equals with the usual 31 multiplier; because the student fields are
     * included, changing them while the answer is a key in a hash-based set or map loses it there.
     */
    @Override
    public int hashCode ()
    {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves.
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + _apiSortKey;
        result = 31 * result + (_keyId != null ? _keyId.hashCode () : 0);
        result = 31 * result + (_answerText != null ? _answerText.hashCode () : 0);
        result = 31 * result + (_correct ? 1 : 0);
        result = 31 * result + (_reason != null ? _reason.hashCode () : 0);
        result = 31 * result + (_studentChoseAnswer ? 1 : 0);
        result = 31 * result + (_studentTextAnswer != null ? _studentTextAnswer.hashCode () : 0);
        result = 31 * result + _chosenSortKey;
        result = 31 * result + _correctSortKey;
        return result;
    }
}

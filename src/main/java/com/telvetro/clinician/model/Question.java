/*
 * Models one quiz question: its type, the excerpts it shows, its answer options and the student's
 * answer state, and carries all of it through Android Parcels. A question is built either from a
 * network quiz record or from a Parcel written by writeToParcel. The network path turns the raw
 * excerpt HTML and an optional video token into an ordered list of text, image and video excerpts.
 * The mark* methods record a student's choices on the answers, from direct input or from a saved
 * answer record, and then set the answered flag. isStudentCorrect later compares those choices
 * with each answer's correct values, and resetAnswer clears the answered and submitted flags
 * again.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvetro.clinician.R;
import com.telvetro.clinician.network.json.v3.quizzes.Questions;
import com.telvetro.clinician.network.json.v3.segments.Answers;
import com.telvetro.core.etc.FormatUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Question implements Parcelable {
    /**
     * Markers that convertExcerpts uses to cut attribute values out of an img tag. A value is
     * taken only when it is wrapped in double quotes, and it ends at the next double quote.
     */
    public static final String SRC_PREFIX = "src=\"";
    public static final String CAPTION_PREFIX = "caption=\"";
    public static final String SUFFIX = "\"";

    /**
     * Question kinds, each with a numeric id that fromTypeID matches against the type number of
     * the network record.
     */
    public enum Type implements Parcelable {
        MULTIPLE_CHOICE(1), TRUE_FALSE(2), SORTING(3), FREE_TEXT(4), RADIO(5), LINEAR(6);

        /**
         * Filled once by the static block below, mapping each constant's id to the constant.
         */
        private static Map<Long, Type> _reverseMap = new HashMap<Long, Type>();

        static {
            for (Type t: Type.values()) {
                _reverseMap.put(t._id, t);
            }
        }

        /**
         * Returns null for an id that no constant has, such as 0 or 7, because HashMap.get finds
         * no entry.
         */
        public static Type fromTypeID(long type_id) {
            return _reverseMap.get(type_id);
        }

        private Type(int id) {
            _id = id;
        }

        /**
         * Writes the ordinal, not the id. MULTIPLE_CHOICE goes out as 0 although its id is 1, so
         * reordering or inserting constants changes what earlier written parcels decode to.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {

            @Override
            public Type createFromParcel(Parcel source) {
                return Type.values()[source.readInt()];
            }

            @Override
            public Type[] newArray(int size) {
                return new Type[size];
            }
        };

        public long getId() {
            return _id;
        }

        private long _id;
    }

    /**
     * Excerpt holding HTML text, shown in a TextView with styling and tappable links.
     */
    public static class TextExcerpt extends Excerpt implements Parcelable {
        private String _text;

        public TextExcerpt(String text) {
            super("text");
            _text = text;
        }

        @Override
        public View buildView(LayoutInflater inflater, ViewGroup container, boolean attachToParent) {
            View r = inflater.inflate(R.layout.sublayout_quiz_excerpt_text, container, attachToParent);
            final TextView tv = r.findViewById(R.id.excerpt_text);
            // Converts the HTML to spans. The LinkMovementMethod set next is what makes link spans
            // respond to taps; without it links would render but do nothing.
            tv.setText(FormatUtils.htmlToSpanned(_text));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            return r;
        }

        @Override
        public boolean isVideo() {
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The parcel holds the excerpt type string, then the base-class fields, then the text. The
         * Parcel constructor below reads the base fields through super(in) and then the text, so
         * the sequence must stay matched.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(getExcerptType());
            super.writeToParcel(dest, flags);
            dest.writeString(_text);
        }

        public TextExcerpt(Parcel in) {
            super(in);
            _text = in.readString();
        }

        public static final Creator<TextExcerpt> CREATOR = new Creator<TextExcerpt>() {
            @Override
            public TextExcerpt createFromParcel(Parcel in) {
                return new TextExcerpt(in);
            }

            @Override
            public TextExcerpt[] newArray(int size) {
                return new TextExcerpt[size];
            }
        };

        /**
         * Only the text is compared; base-class fields take no part in equality or the hash.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TextExcerpt)) return false;

            TextExcerpt that = (TextExcerpt) o;

            return _text != null ? _text.equals(that._text) : that._text == null;

        }

        @Override
        public int hashCode() {
            return _text != null ? _text.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "TextExcerpt{" +
                    "_text='" + _text + '\'' +
                    '}';
        }

    }

    /**
     * Excerpt holding an image URL and an optional caption that a long press reveals.
     */
    public static class ImageExcerpt extends Excerpt implements Parcelable {
        private String _url;
        private String _caption;

        public ImageExcerpt(String url, String caption) {
            super("image");
            _url = url;
            _caption = caption;
        }

        @Override
        public View buildView(LayoutInflater inflater, ViewGroup container, boolean attachToParent) {
            View r = inflater.inflate(R.layout.sublayout_quiz_excerpt_images, container, attachToParent);
            final ImageView image = r.findViewById(R.id.excerpt_image);
            // Picasso loads the image asynchronously into the view, so the view is returned before
            // the picture appears.
            Picasso.get().load(_url).into(image);
            // convertExcerpts passes "" when a tag has no caption attribute, so such images get no
            // long-press listener.
            if (_caption != null && !_caption.isEmpty()) {
                image.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(v.getContext(), _caption, Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
            }
            return r;
        }

        @Override
        public boolean isVideo() {
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(getExcerptType());
            super.writeToParcel(dest, flags);
            dest.writeString(_url);
            dest.writeString(_caption);
        }

        public ImageExcerpt(Parcel in) {
            super(in);
            _url = in.readString();
            _caption = in.readString();
        }

        public static final Creator<ImageExcerpt> CREATOR = new Creator<ImageExcerpt>() {
            @Override
            public ImageExcerpt createFromParcel(Parcel in) {
                return new ImageExcerpt(in);
            }

            @Override
            public ImageExcerpt[] newArray(int size) {
                return new ImageExcerpt[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ImageExcerpt)) return false;

            ImageExcerpt that = (ImageExcerpt) o;

            if (_url != null ? !_url.equals(that._url) : that._url != null) return false;
            return _caption != null ? _caption.equals(that._caption) : that._caption == null;

        }

        @Override
        public int hashCode() {
            int result = _url != null ? _url.hashCode() : 0;
            result = 31 * result + (_caption != null ? _caption.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "ImageExcerpt{" +
                    "_url='" + _url + '\'' +
                    ", _caption='" + _caption + '\'' +
                    '}';
        }

    }

    /**
     * Excerpt for a video. buildView only inflates the layout; callers find it through isVideo and
     * read the token through getToken.
     */
    public static class VideoExcerpt extends Excerpt implements Parcelable {
        private String _videoToken;

        public VideoExcerpt(String token) {
            super("video");
            _videoToken = token;
        }

        @Override
        public View buildView(LayoutInflater inflater, ViewGroup container, boolean attachToParent) {
            View r = inflater.inflate(R.layout.sublayout_quiz_excerpt_video, container, attachToParent);
            return r;
        }

        @Override
        public boolean isVideo() {
            return true;
        }

        public int getType() {
            return 2;
        }

        public String getToken() {
            return _videoToken;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(getExcerptType());
            super.writeToParcel(dest, flags);
            dest.writeString(_videoToken);
        }

        public VideoExcerpt(Parcel in) {
            super(in);
            _videoToken = in.readString();
        }

        public static final Creator<VideoExcerpt> CREATOR = new Creator<VideoExcerpt>() {
            @Override
            public VideoExcerpt createFromParcel(Parcel in) {
                return new VideoExcerpt(in);
            }

            @Override
            public VideoExcerpt[] newArray(int size) {
                return new VideoExcerpt[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof VideoExcerpt)) return false;

            VideoExcerpt that = (VideoExcerpt) o;

            return _videoToken != null ? _videoToken.equals(that._videoToken) : that._videoToken == null;

        }

        @Override
        public int hashCode() {
            return _videoToken != null ? _videoToken.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "VideoExcerpt{" +
                    "_videoToken='" + _videoToken + '\'' +
                    '}';
        }
    }

    /**
     * Stays -1 for a question made with the no-arg constructor; the JSON and Parcel constructors
     * overwrite it.
     */
    private long _id = -1;

    // Drops IE conditional comments, then splits the text around <img> tags into text and image excerpts.
    public static List<Excerpt> convertExcerpts(String raw, String token) {
        // Matches "<img", one whitespace character, and then the shortest run up to the first ">".
        // Without DOTALL, a tag spanning a line break is not matched and remains part of the text.
        final String IMG_TAG_REGEX = "(<img\\s.+?>)";
        List<Excerpt> excerpts = new ArrayList<Excerpt>();
        // For null or empty raw text no text or image excerpts are produced, but a video excerpt
        // can still be added below.
        if (raw != null && raw.length() > 0) {

            String content = raw;
            // Removes everything from the first IE marker to the first end marker after it. A
            // block that spans line breaks is not matched, because "." does not cross them here.
            content = content.replaceAll("<!--\\[if IE\\]>" + ".*?" + "<!--<!\\[endif\\]-->", "");
            Pattern pattern = Pattern.compile(IMG_TAG_REGEX);
            Matcher matcher = pattern.matcher(content);

            // Example: "Intro <img src=\"a.png\" caption=\"Fig 1\"> Outro" with token "v9" yields
            // Text "Intro", Image a.png with caption "Fig 1", Text "Outro", then Video v9.
            while (matcher.find()) {
                String before = content.substring(0, matcher.start());
                // The length check runs before trimming, so a gap of only whitespace between two
                // tags still becomes a TextExcerpt, holding "".
                if (before.length() > 0) {
                    excerpts.add(new TextExcerpt(before.trim()));
                }
                String imgTag = content.substring(matcher.start(), matcher.end());

                // A tag without a double-quoted src produces no excerpt, but the text around it is
                // still kept.
                if (imgTag.contains(SRC_PREFIX)) {
                    // Takes the characters after src=" up to the next double quote, so a tag
                    // containing src="a.png" yields a.png.
                    String src = imgTag.substring(imgTag.indexOf(SRC_PREFIX) + SRC_PREFIX.length(), imgTag.indexOf(SUFFIX, imgTag.indexOf(SRC_PREFIX) + SRC_PREFIX.length()));
                    String caption = "";

                    if (imgTag.contains(CAPTION_PREFIX)) {
                        caption = imgTag.substring(imgTag.indexOf(CAPTION_PREFIX) + CAPTION_PREFIX.length(), imgTag.indexOf(SUFFIX, imgTag.indexOf(CAPTION_PREFIX) + CAPTION_PREFIX.length()));
                    }

                    excerpts.add(new ImageExcerpt(src.trim(), caption.trim()));
                } //else skip

                // The content is cut just past the tag and the matcher is rebuilt, so start() and
                // end() always refer to the shortened string.
                content = content.substring(matcher.end(), content.length());
                matcher = pattern.matcher(content);
            }

            // Any text after the last tag becomes the final text excerpt.
            if (content.length() > 0) {
                excerpts.add(new TextExcerpt(content.trim()));
            }
        }

        // The video excerpt, when present, always goes last, after all text and image excerpts.
        if (token != null && token.length() > 0) {
            excerpts.add(new VideoExcerpt(token));
        }

        return excerpts;
    }

    /**
     * Stays -1 unless set from JSON or a Parcel.
     */
    private long _groupId = -1;
    /**
     * Carried through parcels but left out of equals and hashCode.
     */
    private int _sortKey = 0;
    private Type _type = Type.MULTIPLE_CHOICE;
    private List<Excerpt> _excerpts;
    private String _questionText = "";
    /**
     * Defaults to 1 until a JSON record supplies its own count.
     */
    private int _numCorrectAnswers = 1;
    private boolean _isOptional = false;
    private List<Answer> _answers;
    /**
     * Null unless the JSON record supplies a date; a Parcel carries the null across.
     */
    private Date _answeredDate;
    
    /**
     * Set by the mark* methods, and cleared by markQuestionUnanswered and resetAnswer.
     */
    private boolean _hasAnswered = false;
    /**
     * Set only through markAnswersSubmitted and cleared by resetAnswer.
     */
    private boolean _answerSubmitted = false;

    /**
     * These empty lists keep the getters non-null. The answer list is mutable, so a placeholder
     * answer can be added when an answer is recorded.
     */
    public Question() {
        _excerpts = Collections.emptyList();
        _answers = new ArrayList<Answer>();
    }

    /**
     * Builds the question from a network record. The empty lists set first are overwritten below.
     * _type becomes null when the record's type number matches no constant, and the answers go
     * into an ArrayList so that later placeholder adds work.
     */
    public Question(Questions.Quiz.Question json) {
        _excerpts = Collections.emptyList();
        _answers = Collections.emptyList();
        _id = json.getId();
        _groupId = json.getQuestionGroupId();
        _sortKey = json.getSort_key();
        _type = Type.fromTypeID(json.getType());
        _excerpts = convertExcerpts(json.getExcerpt(), json.getToken());
        _questionText = json.getEncoded_text();
        _numCorrectAnswers = json.getNumber_correct();
        // Any positive value counts as optional; zero or a negative value does not.
        _isOptional = json.getOptional() > 0;
        _answers = new ArrayList<Answer>(json.getAnswers().size());
        for (Questions.Quiz.Question.Answer jsonAnswer: json.getAnswers()) {
            _answers.add(new Answer(jsonAnswer));
        }

        // If sorting, we add a student sort position to each answer
        if (_type == Type.SORTING) {
            // A question already answered in the LMS keeps the order of the record, so the stored
            // sort positions line up; otherwise the order is randomized.
            if (!json.isLmsAnswered()) {
                Collections.shuffle(_answers);
            }

            // Positions follow the list order after any shuffle: answers shuffled to C, A, B get
            // positions 1, 2 and 3.
            int pos = 1;
            for (Answer a : _answers) {
                a.setStudentSortPosition(pos ++);
            }
        }
        _answeredDate = json.getDateAnswered();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A null _answeredDate travels
     * as Long.MIN_VALUE.
     */
    private Question(Parcel in) {
        _id = in.readLong();
        _groupId = in.readLong();
        _sortKey = in.readInt();
        _type = in.readParcelable(Type.class.getClassLoader());
        _questionText = in.readString();
        _numCorrectAnswers = in.readInt();
        _isOptional = (in.readInt() !=0);
        _hasAnswered = (in.readInt() !=0);
        _answerSubmitted = (in.readInt() !=0);
        
        _excerpts = new ArrayList<Excerpt>();
        in.readTypedList(_excerpts, Excerpt.CREATOR);

        _answers = new ArrayList<Answer>();
        in.readTypedList(_answers, Answer.CREATOR);
        long answeredMillis = in.readLong();
        _answeredDate = answeredMillis != Long.MIN_VALUE ? new Date(answeredMillis) : null;
    }

    public Date getAnsweredDate() {
        return _answeredDate;
    }

    public List<Answer> getAnswers() {
        return _answers;
    }

    public List<Excerpt> getExcerpts() {
        return _excerpts;
    }

    public long getId() {
        return _id;
    }

    public int getNumCorrectAnswers() {
        return _numCorrectAnswers;
    }

    public long getQuestionGroupId() {
        return _groupId;
    }

    public String getQuestionText() {
        return _questionText;
    }

    public int getSortKey() {
        return _sortKey;
    }

    public Type getType() {
        return _type;
    }

    public boolean hasAnswerBeenSubmitted() {
        return _answerSubmitted;
    }

    public boolean hasStudentAnswered() {
        return _hasAnswered;
    }

    public boolean isOptional() {
        return _isOptional;
    }

    /**
     * Decides correctness from the answers as they are now. A list with no answers leaves the
     * result true.
     */
    public boolean isStudentCorrect() {
        boolean studentCorrect = true;

        switch(_type) {
            case TRUE_FALSE:
            case MULTIPLE_CHOICE:
            case RADIO:
            case LINEAR:
                // Each answer must be chosen exactly when it is correct. With only A correct,
                // picking A and B fails, because B is not correct but was chosen.
                for (Answer a: _answers) {
                    if (a.isCorrect() != a.studentChoseAnswer()) {
                        studentCorrect = false;
                        break;
                    }
                }
                break;
            case SORTING:
                // Every answer's chosen sort key must equal its correct one; a single misplaced
                // answer makes the whole question wrong.
                for(Answer a: _answers) {
                    if (a.getCorrectSortKey() != a.getChosenSortKey()) {
                        studentCorrect = false;
                        break;
                    }
                }
                break;
            // Free text is never graded here and always counts as correct.
            case FREE_TEXT:
                break;
            default:
                studentCorrect = false;
        }

        return studentCorrect;
    }

    public void markAnswersSubmitted(boolean isSubmitted) {
        _answerSubmitted = isSubmitted;
    }

    /**
     * Keys are API sort keys. An answer whose key is missing from the map is set to not chosen, so
     * a map that lists only the picked answers is enough.
     */
    public void markMultiChoiceQuestionAnswered(HashMap<Integer, Boolean> answerKeyMap) {
        for (Answer a: _answers) {
            if (answerKeyMap.containsKey(a.getApiSortKey())) {
                a.setStudentChoseAnswer(answerKeyMap.get(a.getApiSortKey()));
            } else {
                a.setStudentChoseAnswer(false);
            }
        }
        markQuestionAnswered();
    }

    public void markSortingQuestionAnswered(HashMap<Integer, Integer> answerKeyMap) {
        for (Answer a: _answers) {
            if (answerKeyMap.containsKey(a.getApiSortKey())) {
                a.setStudentSortPosition(answerKeyMap.get(a.getApiSortKey()));
            } else {
                // An answer absent from the map gets position -1.
                a.setStudentSortPosition(-1);
            }
        }
        markQuestionAnswered();
    }

    /**
     * Adds a placeholder answer if the list is empty, so the JSON record must hold at least one
     * answer. The first answer's choice value is stored as text.
     */
    public void markFreetextQuestionAnswered(Answers.Question json) {
        if (_answers.size() == 0) {
            _answers.add(new Answer());
        }

        _answers.get(0).setStudentTextAnswer(json.getAnswers().get(0).didChooseAnswer().toString());
        markQuestionAnswered();
    }

    /**
     * The true/false choice is stored on the first answer, with a placeholder created if none
     * exists.
     */
    public void markTrueFalseQuestionAnswered(boolean isTrue) {
        if (_answers.size() == 0) {
            _answers.add(new Answer());
        }
        _answers.get(0).setStudentChoseAnswer(isTrue);
        markQuestionAnswered();
    }

    public void markFreetextQuestionAnswered(String answer) {
        if (_answers.size() == 0) {
            _answers.add(new Answer());
        }

        _answers.get(0).setStudentTextAnswer(answer);
        markQuestionAnswered();
    }

    /**
     * Sets only the answered flag and leaves every sort position as it was.
     */
    public void markSortingQuestionAnswered() {
        _hasAnswered = true;
    }

    public void markTFQuestionAnswered(Answers.Question json) {
        HashMap<Integer, Boolean> clickHashMap = new HashMap<Integer, Boolean>();

        for (Answers.Question.Answer answer: json.getAnswers()) {
            // Boolean.valueOf(String) is true only for "true", in any letter case. Any true entry
            // marks the answer with API sort key 1 as chosen; with none, the empty map leaves
            // every answer unchosen.
            if (Boolean.valueOf((String)answer.didChooseAnswer())) {
                clickHashMap.put(1, true);
            }
        }
        markMultiChoiceQuestionAnswered(clickHashMap);
    }

    public void markSortingQuestionAnswered(Answers.Question json) {
        HashMap<Integer, Integer> clickHashMap = new HashMap<Integer, Integer> ();
        for (Answers.Question.Answer answer: json.getAnswers()) {
            // Keys and positions arrive as Doubles and are cut to ints, so 2.0 becomes 2. A later
            // entry with the same key replaces an earlier one.
            clickHashMap.put(((Double)answer.getAnswerSortKey()).intValue(), ((Double)answer.didChooseAnswer()).intValue());
        }
        markSortingQuestionAnswered(clickHashMap);
    }

    public void markMultiChoiceQuestionAnswered(Answers.Question json) {
        HashMap<Integer, Boolean> clickHashMap = new HashMap<Integer, Boolean> ();
        for (Answers.Question.Answer answer: json.getAnswers()) {
            // A choice value that is not "true", in any letter case, is recorded as false.
            clickHashMap.put(((Double)answer.getAnswerSortKey()).intValue(), Boolean.valueOf((String)answer.didChooseAnswer()));
        }
        markMultiChoiceQuestionAnswered(clickHashMap);
    }

    public void markQuestionAnswered() {
        _hasAnswered = true;
    }

    public void markQuestionUnanswered() {
        _hasAnswered = false;
    }

    /**
     * Clears both flags and each answer's state. Sorting answers are shuffled again, so the next
     * attempt starts from a new order.
     */
    public void resetAnswer() {
        _hasAnswered = false;
        _answerSubmitted = false;
        for (Answer a: _answers) {
            a.reset();
        }

        if (getType() == Type.SORTING) {
            Collections.shuffle(_answers);
        }
    }

    /**
     * Stores the given list itself. The methods that add a placeholder answer need this list to
     * accept add.
     */
    public void setAnswers(List<Answer> answers) {
        this._answers = answers;
    }

    public void setOptional(boolean optional) {
        _isOptional = optional;
    }

    /**
     * Only reorders the list; the answers' student sort positions are not changed here.
     */
    public void shuffleAnswers() {
        Collections.shuffle(_answers);
    }

    @Override
    public String toString() {
        return "Question{" +
                "_id=" + _id +
                ", _groupId=" + _groupId +
                ", _hasAnswerd=" + _hasAnswered +
                ", _answerSubmitted=" + _answerSubmitted +
                ", _type=" + _type +
                ", _excerpts='" + _excerpts + '\'' +
                ", _questionText='" + _questionText + '\'' +
                ", _numCorrectAnswers=" + _numCorrectAnswers +
                ", _isOptional=" + _isOptional +
                ", _answers=" + _answers +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeLong(_id);
        dest.writeLong(_groupId);
        dest.writeInt(_sortKey);
        // Written as a Parcelable; the Parcel constructor reads it back using Type's class loader.
        dest.writeParcelable(_type, flags);
        dest.writeString(_questionText);
        dest.writeInt(_numCorrectAnswers);
        dest.writeInt(_isOptional ? 1:0);
        dest.writeInt(_hasAnswered ? 1:0);
        dest.writeInt(_answerSubmitted ? 1:0);
        dest.writeTypedList(_excerpts); 
        dest.writeTypedList(_answers);
        dest.writeLong(_answeredDate != null ? _answeredDate.getTime() : Long.MIN_VALUE);
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {

        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    /**
     * _sortKey and _answeredDate play no part in equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Question)) return false;

        Question question = (Question) o;

        if (_id != question._id) return false;
        if (_groupId != question._groupId) return false;
        if (_hasAnswered != question._hasAnswered) return false;
        if (_answerSubmitted != question._answerSubmitted) return false;
        if (_numCorrectAnswers != question._numCorrectAnswers) return false;
        if (_isOptional != question._isOptional) return false;
        if (_type != question._type) return false;
        if (_excerpts != null ? !_excerpts.equals(question._excerpts) : question._excerpts != null)
            return false;
        if (_questionText != null ? !_questionText.equals(question._questionText) : question._questionText != null)
            return false;
        return _answers != null ? _answers.equals(question._answers) : question._answers == null;

    }

    /**
     * Leaves out the two answer-state flags. Every field hashed here is also compared by equals,
     * so equal questions still hash alike.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits: an id of -1 gives 0xFFFFFFFF00000000 after the XOR,
        // which casts to 0.
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (int) (_groupId ^ (_groupId >>> 32));
        result = 31 * result + (_type != null ? _type.hashCode() : 0);
        result = 31 * result + (_excerpts != null ? _excerpts.hashCode() : 0);
        result = 31 * result + (_questionText != null ? _questionText.hashCode() : 0);
        result = 31 * result + _numCorrectAnswers;
        result = 31 * result + (_isOptional ? 1 : 0);
        result = 31 * result + (_answers != null ? _answers.hashCode() : 0);
        return result;
    }
}

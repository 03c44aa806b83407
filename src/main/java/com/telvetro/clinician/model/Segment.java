/*
 * Models one segment of a course module. It is built from the server's structure entry, then
 * filled in through separate setters with its quiz, video, slides, HTML and the student's
 * progress. The nested Type enum maps the server's view-type strings to constants, and the nested
 * Progress class holds a student's position, seconds viewed and completion flags from the server's
 * position record. Segment, Type and Progress are all Parcelable, and each writeToParcel must keep
 * the same field order as its private Parcel constructor. equals and hashCode use the same eight
 * fields and leave out slides, HTML, student quiz id, progress and the SCORM id.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvetro.clinician.network.json.v3.courses.Structure;
import com.telvetro.clinician.network.json.v3.student_courses.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Segment implements Parcelable {
    /**
     * Defaults mark an unset segment: -1 for the segment, quiz and student quiz ids and the
     * question count, empty strings for title and video id, and VIDEO as the type.
     */
    private long _id = -1;
    private String _title = "";
    private Type _type = Type.VIDEO;
    private long _quizId = -1;
    private Quiz _quiz = null;
    private int _numQuestions = -1;
    private String _videoId = "";
    private Video _video = null;
    /**
     * Starts as an immutable empty list, and setSlides only replaces it with a non-empty list, so
     * callers must not add to the returned list directly.
     */
    private List<Slide> _slides = Collections.emptyList();
    private String _html = null;
    private long _student_quiz_id = -1;
    /**
     * Set by setProgress and updateProgress from whether the Progress passed in is null.
     */
    private boolean _hasProgress;
    private Progress _progress;
    private long _scormId;

    /**
     * Builds a placeholder SURVEY segment that has only a title; every other field keeps its
     * default, such as id -1 and no quiz.
     */
    public static Segment createSurveyHolder(String title) {
        Segment s = new Segment();
        s._title = title;
        s._type = Segment.Type.SURVEY;
        return s;
    }

    /**
     * Copies only the HTML from the structure entry, which the structure constructor does not
     * read, and returns this so the call can follow the constructor in one expression.
     */
    public Segment addHtml(Structure.Module.Segment structSegment) {
        this._html = structSegment.getHtml();
        return this;
    }

    public enum Type implements Parcelable {
        VIDEO("video_view"),
        VIDEO_WITH_SLIDES("video_slide_view"),
        LEARNING_ASSESSMENT("learning_assessment_view"),
        HTML("html_view"),
        SURVEY("survey_view"),
        SCORM("scorm_view");

        private String _serverString;
        /**
         * Filled by the static block below, which runs after all constants exist because enum
         * constants are initialized before the other static members.
         */
        private static Map<String, Type> _reverseMap = new HashMap<>();
        static {
            for (Type t : Type.values()) _reverseMap.put(t._serverString, t);
        }

        public String getServerString() {
            return this._serverString;
        }

        /**
         * Returns null for any string that matches no constant, so a segment built from an unknown
         * server type string ends up with a null type.
         */
        public static Type fromServerString(final String str) {
            return _reverseMap.get(str);
        }

        Type(String serverString) {
            this._serverString = serverString;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, and the Creator indexes values() with it, so both sides
            // rely on the constants keeping the same order.
            dest.writeInt(this.ordinal());
        }

        public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {
            @Override
            public Type createFromParcel(Parcel source) {
                return values()[source.readInt()];
            }

            @Override
            public Type[] newArray(int size) {
                return new Type[size];
            }
        };
    }

    public Segment() { }

    /**
     * Copies the scalar fields from the server entry; quiz, video, slides, HTML and progress stay
     * unset until their setters or addHtml are called, and _type is null when the type string is
     * not one of the six known values.
     */
    public Segment(Structure.Module.Segment serverSegment) {
        this._id = serverSegment.getId();
        this._title = serverSegment.getTitle();
        this._type = Type.fromServerString(serverSegment.getType());
        this._quizId = serverSegment.getQuiz_id();
        this._numQuestions = serverSegment.getNumQuestions();
        this._videoId = serverSegment.getVideofile();
        this._scormId = serverSegment.getScormId();
    }

    public Progress getProgress() {
        return _progress;
    }

    public String getHtml() { return _html; }
    public long getId() {
        return _id;
    }
    public int getNumQuestions() {
        return _numQuestions;
    }
    public Quiz getQuiz() {
        return _quiz;
    }
    public long getQuizId() {
        return _quizId;
    }
    public long getScormId() {
        return _scormId;
    }
    public List<Slide> getSlides() {
        return _slides;
    }
    public String getTitle() {
        return _title;
    }
    public Type getType() {
        return _type;
    }
    public Video getVideo() {
        return _video;
    }
    public String getVideoId() {
        return _videoId;
    }
    public long getStudentQuizId() {
        return _student_quiz_id;
    }

    public boolean hasHtml() {
        return _html != null;
    }
    public boolean hasProgress() {
        return _hasProgress;
    }
    public boolean hasQuiz() {
        return _quiz != null;
    }
    public boolean hasVideo() {
        return _video != null;
    }

    /**
     * Does nothing when there is no progress. The segment id and last-updated value are kept, and
     * the segment is no longer marked as last visited.
     */
    public void resetProgress() {
        // Changes the existing Progress object in place, so any other holder of the same instance
        // sees the reset values too.
        if (_progress != null) {
            _progress._isCompleted = false;
            _progress._lastVisited = false;
            _progress._secondsViewed = 0;
            _progress._position = 0;
        }
    }

    /**
     * @param index
     * @return The slide if it could be found, or <code>null</code> otherwise.
     */
    public Slide safeGetSlide(int index) {
        // With three slides, index 3 fails the 3 > 2 test and returns null instead of throwing,
        // and so does any negative index.
        if (index < 0 || _slides == null || index > (_slides.size() - 1))
            return null;
        return _slides.get(index);
    }

    public void setProgress(Progress progress) {
        this._progress = progress;
        // Keeps the flag in step with the reference; passing null clears both.
        this._hasProgress = (progress != null);
    }

    public void setQuiz(Quiz quiz) {
        _quiz = quiz;
    }

    public void setSlides(List<Slide> slides) {
        // A null or empty list is ignored and the current slides stay, so this cannot clear slides
        // once they are set.
        if (slides != null && slides.size() > 0) {
            _slides = slides;
        }
    }

    public void setStudentQuizId(long studentQuizId) {
        this._student_quiz_id = studentQuizId;
    }

    public void setVideo(Video video) {
        _video = video;
    }

    /**
     * With no progress yet, the passed object itself is stored. Otherwise only position and
     * seconds viewed are copied into the existing one, and its completion, last-visited flag,
     * segment id and update time stay as they were.
     */
    public void updateProgress(Progress progress) {
        if (_progress == null)
            setProgress(progress);
        else {
            this._progress._position = progress._position;
            this._progress._secondsViewed = progress._secondsViewed;
        }
        this._hasProgress = (progress != null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the private Parcel constructor exactly; writeParcelable also
        // writes a null quiz, video or progress as a null marker.
        dest.writeLong(this._id);
        dest.writeString(this._title);
        dest.writeParcelable(this._type, flags);
        dest.writeLong(this._quizId);
        dest.writeParcelable(this._quiz, flags);
        dest.writeInt(this._numQuestions);
        dest.writeString(this._videoId);
        dest.writeParcelable(this._video, flags);
        dest.writeTypedList(this._slides);
        dest.writeString(this._html);
        dest.writeLong(this._student_quiz_id);
        // The boolean travels as the int 1 or 0 and is read back as true for any non-zero value.
        dest.writeInt(this._hasProgress ? 1 : 0);
        dest.writeParcelable(this._progress, flags);
        dest.writeLong(this._scormId);
    }

    @Override
    public String toString() {
        return "Segment{" +
                "_id=" + _id +
                ", _title='" + _title + '\'' +
                ", _type=" + _type +
                ", _quizId=" + _quizId +
                ", _quiz=" + _quiz +
                ", _numQuestions=" + _numQuestions +
                ", _videoId='" + _videoId + '\'' +
                ", _video=" + _video +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Segment)) return false;

        Segment segment = (Segment) o;

        if (_id != segment._id) return false;
        if (_quizId != segment._quizId) return false;
        if (_quiz != null ? !_quiz.equals(segment._quiz) : segment._quiz != null) return false;
        if (_numQuestions != segment._numQuestions) return false;
        if (_title != null ? !_title.equals(segment._title) : segment._title != null) return false;
        if (_type != segment._type) return false;
        if (_videoId != null ? !_videoId.equals(segment._videoId) : segment._videoId != null)
            return false;
        return !(_video != null ? !_video.equals(segment._video) : segment._video != null);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves, then mixes in each
        // further field with the usual multiplier 31, using 0 for a null reference.
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (_title != null ? _title.hashCode() : 0);
        result = 31 * result + (_type != null ? _type.hashCode() : 0);
        result = 31 * result + (int) (_quizId ^ (_quizId >>> 32));
        result = 31 * result + (_quiz != null ? _quiz.hashCode() : 0);
        result = 31 * result + _numQuestions;
        result = 31 * result + (_videoId != null ? _videoId.hashCode() : 0);
        result = 31 * result + (_video != null ? _video.hashCode() : 0);
        return result;
    }

    private Segment(Parcel in) {
        this._id = in.readLong();
        this._title = in.readString();
        // Each nested Parcelable is read with its own class's loader so that its Creator can be
        // found.
        this._type = in.readParcelable(Type.class.getClassLoader());
        this._quizId = in.readLong();
        this._quiz = in.readParcelable(Quiz.class.getClassLoader());
        this._numQuestions = in.readInt();
        this._videoId = in.readString();
        this._video = in.readParcelable(Video.class.getClassLoader());
        // Rebuilds the list written by writeTypedList as a new ArrayList, which replaces the
        // immutable empty default.
        this._slides = in.createTypedArrayList(Slide.CREATOR);
        this._html = in.readString();
        this._student_quiz_id = in.readLong();
        this._hasProgress = (in.readInt() != 0);
        this._progress = in.readParcelable(Progress.class.getClassLoader());
        this._scormId = in.readLong();
    }

    public static final Parcelable.Creator<Segment> CREATOR = new Parcelable.Creator<Segment>() {
        @Override
        public Segment createFromParcel(Parcel source) {
            return new Segment(source);
        }

        @Override
        public Segment[] newArray(int size) {
            return new Segment[size];
        }
    };

    /**
     * Student progress in one segment. Completion and last-visited come from the server as flag
     * strings, and only the exact string "Y" counts as true, so "N", a lowercase "y" or null all
     * give false.
     */
    public static class Progress implements Parcelable {

        /**
         * -1 until a constructor or updatePosition supplies the segment id.
         */
        private long _segmentId = -1;
        private int _position = 0;
        private boolean _isCompleted = false;
        private boolean _lastVisited = false;
        private int _secondsViewed = 0;
        private String _lastUpdated;

        public Progress(){}

        public Progress(long segmentId){
            this();
            this._segmentId = segmentId;
        }

        public Progress(Position serverPosition){
            this();
            this._segmentId = serverPosition.getSegmentId();
            this._position = serverPosition.getPosition();
            this._isCompleted = "Y".equals(serverPosition.isCompleted());
            this._lastVisited = "Y".equals(serverPosition.getLastVisited());
            this._secondsViewed = serverPosition.getSecondsViewed();
            this._lastUpdated = serverPosition.getUpdatedAt();
        }

        public int getPosition() {
            return _position;
        }

        public boolean isCompleted() {
            return _isCompleted;
        }

        public boolean isLastVisited() {
            return _lastVisited;
        }

        public int getSecondsViewed() {
            return _secondsViewed;
        }

        public long getSegmentId() {
            return _segmentId;
        }

        public String getLastUpdated(){
            return _lastUpdated;
        }

        public void markCompleted() {
            this._isCompleted = true;
        }

        public void setLastVisited(boolean lastVisited) {
            this._lastVisited = lastVisited;
        }

        public void setPosition(int position) {
            this._position = position;
        }

        /**
         * Overwrites every field from the server record with the same mapping as the Position
         * constructor, so a Progress already attached to a Segment picks up the new values in
         * place.
         */
        public void updatePosition(Position serverPosition) {
            this._segmentId = serverPosition.getSegmentId();
            this._position = serverPosition.getPosition();
            this._isCompleted = "Y".equals(serverPosition.isCompleted());
            this._lastVisited = "Y".equals(serverPosition.getLastVisited());
            this._secondsViewed = serverPosition.getSecondsViewed();
            this._lastUpdated = serverPosition.getUpdatedAt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must stay in the same order as the Parcel constructor below.
            dest.writeInt(this._position);
            dest.writeInt(this._isCompleted ? 1 : 0);
            dest.writeInt(this._lastVisited ? 1 : 0);
            dest.writeInt(this._secondsViewed);
            dest.writeString(_lastUpdated);
        }

        private Progress(Parcel in) {
            this._position = in.readInt();
            this._isCompleted = in.readInt() != 0;
            this._lastVisited = in.readInt() != 0;
            this._secondsViewed = in.readInt();
            this._lastUpdated = in.readString();
        }

        public static final Parcelable.Creator<Progress> CREATOR = new Parcelable.Creator<Progress>() {
            @Override
            public Progress createFromParcel(Parcel source) {
                return new Progress(source);
            }

            @Override
            public Progress[] newArray(int size) {
                return new Progress[size];
            }
        };
    }
}

/*
 * Models a course at three levels of detail. A course is built from a search result, a detail
 * response or a student's course-progress entry, and each of these requires a nonzero id. A detail
 * response also loads the description and module list through fillDescription. fillStructure then
 * fills the matching modules and sets _hasFullModules, which gates getFlatSegmentList and the
 * segment checks built on it. setProgress attaches a Progress, and writeToParcel and the Parcel
 * constructor move the course between Android components using one fixed field order.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import com.telvetro.clinician.network.json.v3.courses.Details;
import com.telvetro.clinician.network.json.v3.courses.Search;
import com.telvetro.clinician.network.json.v3.courses.Structure;
import com.telvetro.clinician.network.json.v3.student_course.MyCourses;
import com.telvetro.clinician.network.json.v3.student_course.Start;
import com.telvetro.core.etc.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class Course implements Parcelable {
	private static final String TAG = FormatUtils.buildLogTag(Course.class.getSimpleName());

	/**
	 * Course kinds with fixed integer codes. writeToParcel stores the code, not the ordinal, and
	 * the Parcel constructor maps it back through valueOf(int).
	 */
	public enum COURSE_TYPE {
		ceu(0),
		compliance(1);

		/**
		 * Reverse lookup from code to constant. It is filled in the static block below because
		 * enum constructors run before this static field is initialized, so they cannot register
		 * themselves.
		 */
		private static Map<Integer, COURSE_TYPE> map = new HashMap<>();
		private int value;

		COURSE_TYPE(int val) { value = val; }
		public int getValue() {
			return value;
		}

		static {
			for (COURSE_TYPE t : COURSE_TYPE.values()) {
				map.put(t.value, t);
			}
		}

		/**
		 * Overloads the built-in valueOf(String) and returns null for a code that matches no
		 * constant, such as 2.
		 */
		public static COURSE_TYPE valueOf(int type) {
			return map.get(type);
		}
	}

    /**
     * Builds a course from a search result. The id is assigned inside the test, so an id of 0
     * throws before any other field is set. Fields this constructor leaves alone keep their
     * initializers, which run before the constructor body even though they are declared below:
     * _published stays at the construction time and _description stays empty.
     */
    public Course(Search.Course course) {
		if ((_id = course.getCourseId()) == 0) {
			throw new IllegalArgumentException("course id is required");
		}

        // A null or empty full title falls back to the brief title, so title "" with brief "Wound
        // Care" gives _title "Wound Care".
        if (null != course.getTitle() && course.getTitle().length() > 0) {
            _title = course.getTitle();
        } else {
            _title = course.getBriefTitle();
        }
        _titleBrief = course.getBriefTitle();
        _isActive = course.getIsActive();

        // Only null selects the fallback; an empty hero image string is kept as the thumbnail.
        if (course.getHeroImage() != null) {
            _thumbnail = course.getHeroImage();
        }
        else {
            _thumbnail = course.getImageFilepath();
        }
		_previewId = course.getIntroVideo();

		_instructors = new ArrayList<Long>(course.getInstructors().size());
		for (Search.Course.Instructor i : course.getInstructors()) {
			_instructors.add(i.getId());
		}
        // Disciplines are not read from a search result, so this starts as an empty, mutable list.
        _disciplines = new ArrayList<Long>();

		_hasModulePreviews = false;
		_hasFullModules = false;

        _subscriptionErrorMessage = course.getSubscriptionErrorMessage();


		// Matching is exact and case-sensitive against the constant name "compliance"; any other
		// value, null included, becomes ceu.
		if (COURSE_TYPE.compliance.name().equals(course.getType())) {
			_type = COURSE_TYPE.compliance;
		}
		else {
			_type = COURSE_TYPE.ceu;
		}
    }

	/**
	 * Builds a course from a detail response. Unlike the other constructors, it parses the publish
	 * date and loads the description and modules, so hasDescription() and hasModulePreviews() are
	 * both true when it returns.
	 */
	public Course(Details details) {
		if ((_id = details.getCourseid()) == 0) {
			throw new IllegalArgumentException("course id is required");
		}

		if (null != details.getTitle() && details.getTitle().length() > 0) {
			_title = details.getTitle();
		}
		else {
			_title = details.getBrief_title();
		}
		_titleBrief = details.getBrief_title();
        _published = validatePublishedAt(details.getPublished_at(), details.getClass().getSimpleName());
		// Only the exact string "Y" means active; null or any other value gives false.
		_isActive = "Y".equals(details.getIsactive());

		if (details.getHeroImage() != null) {
			_thumbnail = details.getHeroImage();
		}
		else {
			_thumbnail = details.getIntro_video_img();
		}
		_previewId = details.getIntro_video();

        _instructors = new ArrayList<Long>(details.getInstructors().size());
        for (Details.Instructor i : details.getInstructors()) {
	        _instructors.add(i.getId());
        }
		// Copies the id list into a new list owned by this course.
		_disciplines = new ArrayList<Long>(details.getRelated_discipline_ids());

		_hasFullModules = false;

		if (COURSE_TYPE.compliance.name().equals(details.getType())) {
			_type = COURSE_TYPE.compliance;
		}
		else {
			_type = COURSE_TYPE.ceu;
		}

		// Appends to _modules, which the field initializer has already created empty by the time
		// any constructor body runs.
		fillDescription(details);
	}

    /**
     * Builds a course from a student's course-progress entry. The brief title, preview id, publish
     * date and description keep their field defaults, _disciplines stays the immutable empty list,
     * and no modules are loaded.
     */
    public Course(MyCourses.CourseProgress progress) {
        if ((_id = progress.getCourseid()) == 0) {
            throw new IllegalArgumentException("course id is required");
        }

        _title = progress.getTitle();
        _isActive = progress.getIsActive();

        _thumbnail = progress.getThumbnail();

        _instructors = new ArrayList<Long>(progress.getInstructors().size());
        for (Details.Instructor i : progress.getInstructors()) {
            _instructors.add(i.getId());
        }
		_hasFullModules = false;

        _subscriptionErrorMessage = progress.getSubscriptionErrorMessage();

        if (COURSE_TYPE.compliance.name().equals(progress.getType())) {
            _type = COURSE_TYPE.compliance;
        }
        else {
            _type = COURSE_TYPE.ceu;
        }
    }

	/**
	 * Defaults apply to whatever a constructor does not assign. The Parcel constructor overwrites
	 * every field except _published and _requiresSubscription, which are not in the parcel.
	 */
	private long					_id = -1;
	private String					_title = "";
	private String					_titleBrief = "";
	private DateTime				_published = new DateTime();
	private boolean					_isActive = false;
	private boolean					_requiresSubscription = true;
	private String					_previewId = "";
	private Video 					_preview = null;

	private List<Long>				_instructors = Collections.emptyList();
	private List<Long> 				_disciplines = Collections.emptyList();

	private boolean 				_hasDescription = false;
	private String 					_description = "";

	/**
	 * Set by fillDescription once module summaries are loaded.
	 */
	private boolean 				_hasModulePreviews = false;
	/**
	 * Set by fillStructure; until then getFlatSegmentList returns an empty list.
	 */
	private boolean 				_hasFullModules = false;
	private List<Module> 			_modules = new ArrayList<>();
	/**
	 * Lazily built cache of every (module, segment) pair, where null means not yet built.
	 * invalidateFlatSegmentList resets it after modules or segments change.
	 */
	private List<Pair<Module, Segment>>	_flatSegments = null;

	private boolean					_hasProgress = false;
	private Progress				_progress = null;

	private String 					_thumbnail;
	private COURSE_TYPE 			_type;

	private String					_subscriptionErrorMessage;

	/**
	 * Restores a course in exactly the order writeToParcel wrote it. Reordering or adding a field
	 * on one side shifts every later read on the other side.
	 */
	private Course(Parcel in ) {
		_id = in.readLong();
		_title = in.readString();
		_titleBrief = in.readString();
		_isActive = in.readInt() != 0;
		_thumbnail = in.readString();
		_previewId = in.readString();
		_preview = in.readParcelable(Video.class.getClassLoader());
		_instructors = new ArrayList<>();
		in.readList(_instructors, Instructor.class.getClassLoader());
		_disciplines = new ArrayList<>();
		in.readList(_disciplines, Discipline.class.getClassLoader());
		_hasDescription = in.readInt() != 0;
		_description = in.readString();
		// An unknown stored code yields a null type.
		_type = COURSE_TYPE.valueOf(in.readInt());
		_hasModulePreviews = in.readInt() != 0;
		_hasFullModules = in.readInt() != 0;
		_modules = new ArrayList<>();
		in.readTypedList(_modules, Module.CREATOR);
		_hasProgress = in.readInt() != 0;
		_progress = in.readParcelable(Progress.class.getClassLoader());
		// The cache is not parcelled; the next getFlatSegmentList call rebuilds it from the
		// restored modules.
		_flatSegments = null;
		_subscriptionErrorMessage = in.readString();
	}

	/**
	 * Converts through epoch milliseconds. A null date is logged and replaced by new DateTime(0),
	 * the Unix epoch, so the result is never null. model only names the source class in the log
	 * entry.
	 */
	private DateTime validatePublishedAt(Date publishedAt, String model) {
        if (publishedAt != null) {
            return new DateTime(publishedAt.getTime());
        }

        Log.e(TAG, model + ": published at date is null, use epoch");
        return new DateTime(0);
    }

	/**
	 * Compares the id, isActive, the three detail flags, the text fields, preview, instructors,
	 * type, error message and modules. _published, _disciplines, _previewId, _requiresSubscription
	 * and the progress fields are not compared, so two courses that differ only in progress are
	 * equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) return true;

		if (!(obj instanceof Course)) return false;

		Course course = (Course) obj;

		if (_id != course._id) return false;
		if (_isActive != course._isActive) return false;
		if (_hasDescription != course._hasDescription) return false;
		if (_hasModulePreviews != course._hasModulePreviews) return false;
		if (_hasFullModules != course._hasFullModules) return false;
		if (_title != null ? !_title.equals(course._title) : course._title != null)
			return false;
		if (_titleBrief != null ? !_titleBrief.equals(course._titleBrief) : course._titleBrief != null)
			return false;
		if (_thumbnail != null ? !_thumbnail.equals(course._thumbnail) : course._thumbnail != null)
			return false;
		if (_preview != null ? !_preview.equals(course._preview) : course._preview != null)
			return false;
		if (_instructors != null ? !_instructors.equals(course._instructors) : course._instructors != null)
			return false;
		if (_description != null ? !_description.equals(course._description) : course._description != null)
			return false;
		if (_type != null ? !_type.equals(course._type) : course._type != null) return false;
		if (_subscriptionErrorMessage != null ? !_subscriptionErrorMessage.equals(course._subscriptionErrorMessage) : course._subscriptionErrorMessage != null) return false;

		return _modules != null ? _modules.equals(course._modules) : course._modules == null;
	}

	/**
	 * Stores the brief description and appends one Module per detail module. It appends rather
	 * than replaces, so a second call with the same details lists each module twice. It does not
	 * reset the flat-segment cache.
	 */
	public Course fillDescription(Details details) {
		_description = details.getBriefdesc();
		for (Details.Module module : details.getModules()) {
			_modules.add(new Module(module));
		}

		_hasDescription = true;
		_hasModulePreviews = true;

		return this;
	}

	/**
	 * Indexes the structure's modules by id, then fills each existing module whose id matches.
	 * Modules with no match are left unchanged, and structure modules with no counterpart in
	 * _modules are ignored. If the structure repeats an id, the later entry wins.
	 */
	public Course fillStructure(Structure structure) {
		Map<Long, Structure.Module> structureModules = new HashMap<>();
		for (Structure.Module module : structure.getModules()) {
			structureModules.put(module.getId(), module);
		}

		for (Module module : _modules) {
			if (structureModules.containsKey(module.getId())) {
				module.fillFromStructure(structureModules.get(module.getId()));
			}
		}

		// Set even when nothing matched, which unlocks getFlatSegmentList. A flat list is cached
		// only while this flag is true, so any list requested earlier was not kept.
		_hasFullModules = true;

		return this;
	}

	public String getDescription() {
		return _description;
	}

	public List<Long> getDisciplines() {
		return _disciplines;
	}

	/**
	 * Flattens modules in order into (module, segment) pairs: module A with segments s1 and s2
	 * plus module B with s3 gives (A,s1), (A,s2), (B,s3). Before fillStructure it returns a fresh,
	 * uncached empty list; afterwards it returns the same cached list object on every call.
	 */
	public List<Pair<Module, Segment>> getFlatSegmentList() {
		if (!_hasFullModules) return new ArrayList<>();

		if (_flatSegments == null) {
			_flatSegments = new ArrayList<>();

			for (Module module : _modules) {
				for (Segment segment : module.getSegments()) {
					_flatSegments.add(new Pair<>(module, segment));
				}
			}
		}

		return _flatSegments;
	}

	public long getId() {
		return _id;
	}

	/**
	 * Linear scan that returns the position of the first module with that id, or -1 when none
	 * matches or there are no modules.
	 */
	public int getIndexOfModuleWithId(long moduleId) {
		for (int i = 0; i < _modules.size(); i++) {
			if (moduleId == _modules.get(i).getId()) {
				return i;
			}
		}

		return -1;
	}

	public List<Long> getInstructors() {
		return _instructors;
	}

	public List<Module> getModules() {
		return _modules;
	}

	public Video getPreview() {
		return _preview;
	}

	public String getPreviewId() { return _previewId; }

	public Progress getProgress() {
		return _progress;
	}

	public DateTime getPublished() {
		return _published;
	}

	public String getSubscriptionErrorMessage() {
		return _subscriptionErrorMessage;
	}

	public String getThumbnail() {
		return _thumbnail;
	}

	public String getTitle() {
		return _title;
	}

	public String getTitleBrief() {
		return _titleBrief;
	}

	public COURSE_TYPE getType() {
		return _type;
	}

	public boolean hasDescription() {
		return _hasDescription;
	}

	public boolean hasFullModules() {
		return _hasFullModules;
	}

	/**
	 * True when any segment other than a survey has no progress or unfinished progress. Surveys
	 * are skipped entirely, so a completed segment followed by a survey with no progress gives
	 * false. Before fillStructure the result is false because the flat list is empty.
	 */
	public boolean hasIncompleteNonSurveySegment() {
		for (Pair<Module, Segment> pair : getFlatSegmentList()) {
			if (!Segment.Type.SURVEY.equals(pair.second.getType())) {
				if (!pair.second.hasProgress() || !pair.second.getProgress().isCompleted()) return true;
			}
		}

		return false;
	}

	public boolean hasModulePreviews() {
		return _hasModulePreviews;
	}

	public boolean hasProgress() {
		return _hasProgress;
	}

	/**
	 * Null and empty both count as having no message.
	 */
	public boolean hasSubscriptionErrorMessage() {
		return _subscriptionErrorMessage != null && _subscriptionErrorMessage.length() > 0;
	}

	/**
	 * Looks only at the final segment of the final module. Returns false when there are no modules
	 * or when that module's segments are null or empty.
	 */
	public boolean hasSurvey() {
		if (_modules.size() < 1) {
			return false;
		}

		Module lastModule = _modules.get(_modules.size() - 1);
		if (lastModule.getSegments() != null && lastModule.getSegments().size() > 0) {
			Segment lastSegment = lastModule.getSegments().get(lastModule.getSegments().size() - 1);
			return Segment.Type.SURVEY.equals(lastSegment.getType());
		}

		return false;
	}

	/**
	 * Hashes exactly the fields equals compares, so equal courses get equal hashes. The long id is
	 * folded into an int by xoring its high and low halves; for an id below 2^32, such as 5, that
	 * part is simply 5.
	 */
	public int hashCode() {
		int result = (int) (_id ^ (_id >>> 32));
		result = 31 * result + (_title != null ? _title.hashCode() : 0);
		result = 31 * result + (_titleBrief != null ? _titleBrief.hashCode() : 0);
		result = 31 * result + (_isActive ? 1 : 0);
		result = 31 * result + (_thumbnail != null ? _thumbnail.hashCode() : 0);
		result = 31 * result + (_preview != null ? _preview.hashCode() : 0);
		result = 31 * result + (_instructors != null ? _instructors.hashCode() : 0);
		result = 31 * result + (_hasDescription ? 1 : 0);
		result = 31 * result + (_description != null ? _description.hashCode() : 0);
		result = 31 * result + (_type != null ? _type.hashCode() : 0);
		result = 31 * result + (_hasModulePreviews ? 1 : 0);
		result = 31 * result + (_hasFullModules ? 1 : 0);
		result = 31 * result + (_modules != null ? _modules.hashCode() : 0);
		result = 31 * result + (_subscriptionErrorMessage != null ? _subscriptionErrorMessage.hashCode() : 0);
		return result;
	}

	/**
	 * Call this after modules or their segments change so that the next getFlatSegmentList
	 * rebuilds the pairs.
	 */
	public void invalidateFlatSegmentList() {
		_flatSegments = null;
	}

	public boolean isActive() {
		return _isActive;
	}

	public boolean requiresSubscription() { return _requiresSubscription; }

	public void setPreview(Video preview) {
		_preview = preview;
	}

	/**
	 * Passing null clears the progress and makes hasProgress() return false.
	 */
	public void setProgress(Progress progress) {
		_progress = progress;
		_hasProgress = progress != null;
	}

	public String toString() {
		return "Course{" +
			"_id=" + _id +
			", _title='" + _title + '\'' +
			", _titleBrief=" + _titleBrief +

			"', _isActive=" + _isActive +
			", _thumbnail=" + _thumbnail +
			", _preview=" + _preview +
			", _instructors=" + _instructors +
			", _hasDescription=" + _hasDescription +
			", _description='" + _description + '\'' +
			", _hasModulePreviews=" + _hasModulePreviews +
			", _type=" + _type +
			", _hasFullModules=" + _hasFullModules +
			", _modules=" + _modules +
			", _subscriptionErrorMessage='" + _subscriptionErrorMessage + "'" +

			'}';
	}

	/**
	 * Student progress on a course, built from a course-start response or a parcel. Only
	 * completion and percent complete can be changed afterwards.
	 */
	public static class Progress implements Parcelable {
		public Progress() {}

		public Progress(Start start) {
			this();

			_studentCourseId = start.getStudentcourseid();
			_courseId = start.getCourseid();
			_percentComplete = start.getPerofcompletion();
			// Only the exact string "Y" counts as completed.
			_complete = "Y".equals(start.getIscompleted());
			_score = start.getScore();
			_canRetake = start.can_retake_quiz();
			_minScore = start.getMin_score();
			_courseSegmentId = start.getSegment_id();
		}

		public boolean canRetake() {
			return _canRetake;
		}

		public long getCourseId() {
			return _courseId;
		}

		public long getCourseSegmentId() {
			return _courseSegmentId;
		}

		public int getMinScore() {
			return _minScore;
		}

		public int getPercentComplete() {
			return _percentComplete;
		}

		public int getScore() {
			return _score;
		}

		public long getStudentCourseId() {
			return _studentCourseId;
		}

		public boolean isComplete() {
			return _complete;
		}

		/**
		 * Passing means reaching the minimum: a score of 70 with a minimum of 70 passes, while 69
		 * fails. With both left at their default of 0, the result is a pass.
		 */
		public boolean isPassing() {
			return _score >= _minScore;
		}

		public void setComplete(boolean complete) {
			_complete = complete;
		}

		public void setPercentComplete(int percentComplete) {
			_percentComplete = percentComplete;
		}

		private long 	_studentCourseId = -1;
		private long	_courseId = -1;
		private int		_percentComplete = 0;
		private boolean _complete = false;
		private int		_score = 0;
		private boolean _canRetake = false;
		private int		_minScore = 0;
		private long 	_courseSegmentId = -1;

		public static final Creator<Progress> CREATOR = new Creator<Progress>() {
			public Progress createFromParcel(Parcel source) {
				return new Progress(source);
			}

			public Progress[] newArray(int size) {
				return new Progress[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(_studentCourseId);
			dest.writeLong(_courseId);
			dest.writeInt(_percentComplete);
			dest.writeInt(_complete ? 1 : 0);
			dest.writeInt(_score);
			dest.writeInt(_canRetake ? 1 : 0);
			dest.writeInt(_minScore);
			dest.writeLong(_courseSegmentId);
		}

		/**
		 * Reads the eight fields in the same order writeToParcel writes them.
		 */
		private Progress(Parcel in ) {
			_studentCourseId = in.readLong();
			_courseId = in.readLong();
			_percentComplete = in.readInt();
			_complete = in.readInt() != 0;
			_score = in.readInt();
			_canRetake = in.readInt() != 0;
			_minScore = in.readInt();
			_courseSegmentId = in.readLong();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fields in the order the Parcel constructor reads them. _type is written as its
	 * integer code, and each public constructor sets it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeString(_title);
		dest.writeString(_titleBrief);
		dest.writeInt(_isActive ? 1 : 0);
		dest.writeString(_thumbnail);
		dest.writeString(_previewId);
		dest.writeParcelable(_preview, flags);
		dest.writeList(_instructors);
		dest.writeList(_disciplines);
		dest.writeInt(_hasDescription ? 1 : 0);
		dest.writeString(_description);
		dest.writeInt(_type.getValue());
		dest.writeInt(_hasModulePreviews ? 1 : 0);
		dest.writeInt(_hasFullModules ? 1 : 0);
		dest.writeTypedList(_modules);
		// The flag travels alongside _progress, which may be null; writeParcelable records a null
		// and readParcelable restores it as null.
		dest.writeInt(_hasProgress ? 1 : 0);
		dest.writeParcelable(_progress, flags);
		dest.writeString(_subscriptionErrorMessage);
	}

	public static final Creator<Course> CREATOR = new Creator<Course>() {
		public Course createFromParcel(Parcel in ) {
			return new Course(in );
		}

		public Course[] newArray(int size) {
			return new Course[size];
		}
	};
}

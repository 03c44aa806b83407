/*
 * Loads one course and every segment resource it needs, reporting progress as it goes. Each stage
 * starts the next from its own success handler: authenticate, then loadDetails, loadStructure,
 * loadProgress, loadAllResources, and finally finishedLoading. All stages share _course and the
 * resource counters. After the session check the stages run asynchronously, through the connector
 * directly or through the batch loader, and any unrecoverable error ends the chain at
 * ProgressCallbacks. The caller calls startLoading once and then waits for onLoadComplete or an
 * error callback.
 */
package com.telvetro.clinician.network;

import android.util.Log;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.model.CheckSession;
import com.telvetro.clinician.model.Course;
import com.telvetro.clinician.model.Module;
import com.telvetro.clinician.model.Quiz;
import com.telvetro.clinician.model.Segment;
import com.telvetro.clinician.model.Slide;
import com.telvetro.clinician.model.User;
import com.telvetro.clinician.network.json.lms.LmsItem;
import com.telvetro.clinician.network.json.lms.LmsTrackItem;
import com.telvetro.clinician.network.json.student_quizzes.JsonGenericQuiz;
import com.telvetro.clinician.network.json.student_quizzes.JsonStudentQuiz;
import com.telvetro.clinician.network.json.v3.courses.Details;
import com.telvetro.clinician.network.json.v3.courses.JsonSlide;
import com.telvetro.clinician.network.json.v3.courses.Structure;
import com.telvetro.clinician.network.json.v3.student_course.Start;
import com.telvetro.clinician.network.json.v3.student_courses.Position;
import com.telvetro.clinician.network.json.v3.vidserver.Video;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.network.ApiCall;
import com.telvetro.core.network.ApiClient;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CourseLoader {

	private static final String TAG = FormatUtils.buildLogTag(CourseLoader.class.getSimpleName());

	/**
	 * Setup stages report steps 0 to 3 with max -1 and indeterminate true; resource fetches report
	 * determinate values offset by 4.
	 */
	public interface ProgressCallbacks {
		void onLoadingUpdate(int value, int max, boolean indeterminate, String statusMessage);
		void onUnrecoverableError(ErrorLoggingCallback.ErrorType errorType);
		void onUnrecoverableError(ErrorLoggingCallback.ErrorType errorType, String message);
		void onLoadComplete(Course course);

	}

	/**
	 * Passes batch loader outcomes on to the caller; the batch loader's completion signal is what
	 * ends a load that queued resource tasks.
	 */
	private class CourseLoaderCallbacks implements BatchResourceLoader.BatchLoadCallbacks {
		@Override
		public void loadingComplete() {
			finishedLoading();
		}

		@Override
		public void unrecoverableError (ErrorLoggingCallback.ErrorType errorType) {
			_progressCallbacks.onUnrecoverableError(errorType);
		}

		@Override
		public void unrecoverableError(ErrorLoggingCallback.ErrorType errorType, String message) {
			_progressCallbacks.onUnrecoverableError(errorType, message);
		}
	}

	private long _courseId;
	private Course _course;
	/**
	 * Resource counters start at zero and only grow; nothing resets them, so one instance serves a
	 * single load.
	 */
	private int _resourceCurCount, _resourceMaxCount;
	private BatchResourceLoader _loader;
	private CourseLoader.ProgressCallbacks _progressCallbacks;
	private MedBridgeClinicianService.ClinicianServiceConnector _connector;

	public CourseLoader(long id, CourseLoader.ProgressCallbacks callbacks, MedBridgeClinicianService.ClinicianServiceConnector connector) {
		_courseId = id;
		_progressCallbacks = callbacks;
		_connector = connector;
		// A course already held in app data lets the details and structure fetches be skipped when
		// it already has that content; null means it isn't cached.
		_course = ClinicianApp.getAppData().getCourseById(_courseId);
		_loader = new BatchResourceLoader(connector, new CourseLoaderCallbacks());
	}

	private void authenticate() {
		_progressCallbacks.onLoadingUpdate(0,-1, true, ClinicianApp.getStringResource(R.string.loadcourse_auth));
		// Without a stored user the session isn't checked at all and the load fails with AUTH.
		if (ClinicianApp.getAppData().getUser()!= null) { // we *should* be logged in to go this far
			ClinicianApp.getNetworkManager().checkSession(new ErrorLoggingCallback<CheckSession>() {
				@Override
				public void success (Response<CheckSession> response) {
					// With no session body, the stored user's subscription and course flags
					// decide: a missing subscription or no courses fails the load, otherwise
					// loading continues with the current token.
					if ( response == null || response.body() == null) {
						User user = ClinicianApp.getAppData().getUser();
						if (!user.hasASubscription()) {
							_progressCallbacks.onUnrecoverableError(ErrorLoggingCallback.ErrorType.SUBSCRIPTION);
						}
						else if (!user.hasCourses()) {
							_progressCallbacks.onUnrecoverableError(ErrorLoggingCallback.ErrorType.COURSES);
						}
						else { // just carry on if we go this far
							loadDetails();
						}
					}
					else if (response.body().sessionExpired()) {
						Log.w(TAG, "App resume logged in state but session not active, force logout");
						_progressCallbacks.onUnrecoverableError(ErrorLoggingCallback.ErrorType.AUTH);
					}
					else if (response.body().getJwt() != null && response.body().getJwt().length()>0){
						Log.d(TAG, "got new JWT");
						ApiClient.setJWT(response.body().getJwt());
						loadDetails();
					}
					else {
						_progressCallbacks.onUnrecoverableError(ErrorLoggingCallback.ErrorType.AUTH);
						Log.w(TAG, "JWT MISSING");
					}

				}
			});
		}
		else {
			_progressCallbacks.onUnrecoverableError(ErrorLoggingCallback.ErrorType.AUTH);
		}
	}

	/**
	 * Builds the course from the details body when none was cached, otherwise fills in the cached
	 * course's description. It then stores the course in app data and moves on to the structure
	 * stage.
	 */
	private class DetailsCallbacks extends ErrorLoggingCallback<Details> {
		@Override
		public void success(Response<Details> response) {
			if (_course == null) {
				_course = new Course(response.body());
			}
			else {
				_course.fillDescription(response.body());
			}

			ClinicianApp.getAppData().updateCourse(_course);
			loadStructure();
		}

		@Override
		public void genericError(ErrorLoggingCallback.ErrorType errorType, String message) {
			// Any details failure ends the load; only the error type reaches the caller, and the
			// message goes to the log.
			super.genericError(errorType, message);
			Log.e(TAG, "Failed Fetching Details - " + errorType + " (" + message + ")");
			_progressCallbacks.onUnrecoverableError(errorType);
		}
	}

	/**
	 * Fetches the module and segment structure when the course lacks full modules. cloneTask
	 * returns a shallow Object.clone copy, or null if cloning throws.
	 */
	private class StructureLoaderTask extends ResourceLoaderTask<Structure> implements Cloneable {
		@Override
		protected ResourceLoaderTask<Structure> cloneTask () {
			try {
				return (ResourceLoaderTask<Structure>) clone();
			}
			catch (CloneNotSupportedException e) {
				Log.e(TAG, "Cloning failed!", e);
			}

			return null;
		}

		@Override
		public ApiCall<Structure>  getTaskRequest(MedBridgeClinicianService.ClinicianServiceConnector connector) {
			return connector.getCourseStructure(_courseId);
		}

		@Override
		public Set<ResourceLoaderTask> completeTask(Response<Structure> response) {
			// A cancelled task leaves the course untouched and does not start the progress stage.
			if (this.isCancelled()) {
				return Collections.EMPTY_SET;
			}

			// Structure completion starts the progress stage itself, so progress is fetched only
			// after modules exist. The empty set means no follow-up tasks.
			_course.fillStructure(response.body());
			loadProgress();

			return Collections.EMPTY_SET;
		}


	}


	/**
	 * Replaces a segment's slides with one Slide per JSON slide, keeping the response order, and
	 * counts one finished resource.
	 */
	private class SlidesLoaderTask extends ResourceLoaderTask<List<JsonSlide>> implements Cloneable {
		private Segment _destination;

		public SlidesLoaderTask (Segment dest) {
			_destination = dest;
		}

		@Override
		protected ResourceLoaderTask<List<JsonSlide>> cloneTask () {
			try {
				return (ResourceLoaderTask<List<JsonSlide>>) clone();
			}
			catch (CloneNotSupportedException e) {
				Log.e(TAG, "Cloning failed!", e);
			}

			return null;
		}

		@Override
		public ApiCall<List<JsonSlide>>getTaskRequest(MedBridgeClinicianService.ClinicianServiceConnector connector) {
			// Slides are requested by segment id, while the video task below uses the segment's
			// video id.
			return connector.getSlidesForSegment(_destination.getId());
		}

		@Override
		public Set<ResourceLoaderTask> completeTask(Response<List<JsonSlide>> response) {
			if (this.isCancelled()) {
				return Collections.EMPTY_SET;
			}
			List<Slide> slides = new ArrayList<Slide>();

			for (JsonSlide slide : response.body()) {
				slides.add(new Slide(slide));
			}

			_destination.setSlides(slides);

			incrementProgress();

			return Collections.EMPTY_SET;
		}
	}

	/**
	 * Fetches a segment's details and adds the returned HTML to that segment; counts one resource.
	 */
	private class HtmlLoaderTask extends ResourceLoaderTask<Structure.Module.Segment> implements Cloneable {
		private Segment _destination;

		public HtmlLoaderTask (Segment dest) {
			_destination = dest;
		}

		@Override
		protected ResourceLoaderTask<Structure.Module.Segment> cloneTask () {
			try {
				return (ResourceLoaderTask<Structure.Module.Segment>) clone();
			}
			catch (CloneNotSupportedException e) {
				Log.e(TAG, "Cloning failed!", e);
			}

			return null;
		}

		@Override
		public ApiCall<Structure.Module.Segment>getTaskRequest(MedBridgeClinicianService.ClinicianServiceConnector connector) {
			return connector.getSegmentDetails(_destination.getId());
		}

		@Override
		public Set<ResourceLoaderTask> completeTask(Response<Structure.Module.Segment> response) {
			if (this.isCancelled()) {
				return Collections.EMPTY_SET;
			}

			_destination.addHtml(response.body());

			incrementProgress();

			return Collections.EMPTY_SET;
		}
	}


	/**
	 * Fetches and attaches the video record for a segment whose video isn't loaded yet.
	 */
	private class VideoLoaderTask extends ResourceLoaderTask<Video> implements Cloneable {
		private Segment _destination;

		public VideoLoaderTask (Segment dest) {
			_destination = dest;
		}

		@Override
		protected ResourceLoaderTask<Video> cloneTask () {
			try {
				return (ResourceLoaderTask<Video>) clone();
			}
			catch (CloneNotSupportedException e) {
				Log.e(TAG, "Cloning failed!", e);
			}

			return null;
		}

		@Override
		public Set<ResourceLoaderTask> completeTask(Response<Video> response) {
			if (this.isCancelled()) {
				return Collections.EMPTY_SET;
			}

			_destination.setVideo(new com.telvetro.clinician.model.Video(response.body()));
			incrementProgress();

			return Collections.EMPTY_SET;
		}


		@Override
		public ApiCall<Video> getTaskRequest(MedBridgeClinicianService.ClinicianServiceConnector connector) {
			return connector.getVideoDetails(_destination.getVideoId());
		}
	}

	/**
	 * Fetches the track item for an assessment segment and turns that one body into both the quiz
	 * definition and the student's quiz state.
	 */
	private class NewLMSLoaderTask extends ResourceLoaderTask<LmsTrackItem> implements Cloneable {
		private Segment _destination;

		public NewLMSLoaderTask (Segment dest) {
			_destination = dest;
		}

		@Override
		protected ResourceLoaderTask<LmsTrackItem> cloneTask () {
			try {
				return (ResourceLoaderTask<LmsTrackItem>) clone();
			}
			catch (CloneNotSupportedException e) {
				Log.e(TAG, "Cloning failed!", e);
			}

			return null;
		}

		@Override
		public ApiCall<LmsTrackItem> getTaskRequest(MedBridgeClinicianService.ClinicianServiceConnector connector) {
			return connector.getTrackItemDetails(_destination.getId(), NetworkManager.TRACK_TYPE_COURSE);
		}

		@Override
		public Set<ResourceLoaderTask> completeTask(Response<LmsTrackItem> response) {
			if (this.isCancelled()) {
				return Collections.EMPTY_SET;
			}

			JsonGenericQuiz quiz = new JsonGenericQuiz(response.body());
			JsonStudentQuiz student_quiz = new JsonStudentQuiz(response.body());

			_destination.setQuiz(new Quiz(quiz.getQuiz(), student_quiz, true));
			// getProgress is non-null here because StudentProgressTask sets it before any resource
			// task is queued.
			Log.d(TAG, "course progress min score says:"+_course.getProgress().getMinScore());
			incrementProgress();

			return Collections.EMPTY_SET;
		}

	}

	/**
	 * Requests the course as a student track by student course id. The response is only logged and
	 * counted, not stored on the course.
	 */
	private class GetCourseAsTrackTask extends ResourceLoaderTask<LmsItem> implements Cloneable {
		private long _id;

		public GetCourseAsTrackTask (long id) {
			_id = id;
		}

		@Override
		protected ResourceLoaderTask<LmsItem> cloneTask () {
			try {
				return (ResourceLoaderTask<LmsItem>) clone();
			}
			catch (CloneNotSupportedException e) {
				Log.e(TAG, "Cloning failed!", e);
			}

			return null;
		}

		@Override
		public ApiCall<LmsItem> getTaskRequest(MedBridgeClinicianService.ClinicianServiceConnector connector) {
			return connector.getStudentTrackInfo(_id, NetworkManager.TRACK_TYPE_COURSE);
		}

		@Override
		public Set<ResourceLoaderTask> completeTask(Response<LmsItem> response) {
			if (this.isCancelled()) {
				return Collections.EMPTY_SET;
			}

			Log.d(TAG, "got course for studentCourseId:"+_id + " as track id:"+response.body().getTrack().getId());

			incrementProgress();

			return Collections.EMPTY_SET;
		}

	}


	/**
	 * Starts or resumes the course on the server and applies the returned course and per-segment
	 * progress.
	 */
	private class StudentProgressTask extends ResourceLoaderTask<Start> implements Cloneable {
		@Override
		protected ResourceLoaderTask<Start> cloneTask () {
			try {
				return (ResourceLoaderTask<Start>) clone();
			}
			catch (CloneNotSupportedException e) {
				Log.e(TAG, "Cloning failed!", e);
			}

			return null;
		}

		@Override
		public ApiCall<Start>  getTaskRequest(MedBridgeClinicianService.ClinicianServiceConnector connector) {
			return connector.startCourse(new Start.Request(_courseId));
		}

		@Override
		public Set<ResourceLoaderTask> completeTask(Response<Start> response) {
			if (this.isCancelled()) {
				return Collections.EMPTY_SET;
			}

			// reset anything previously loaded
			for (android.util.Pair<Module, Segment> segInfo : _course.getFlatSegmentList()) {
				// Clearing every segment first means segments with no returned position end up
				// reset rather than keeping stale progress.
				segInfo.second.resetProgress();
			}

			_course.setProgress( new Course.Progress(response.body()));

			Log.d(TAG,"Got progress for course:"+_course.getProgress().getCourseId()+" stuentCourseId="+_course.getProgress().getStudentCourseId()+" percent="+_course.getProgress().getPercentComplete()+" passing="+_course.getProgress().isPassing()+" courseSeg="+_course.getProgress().getCourseSegmentId());

			Map<Long, Segment.Progress> segmentProgress = new HashMap<Long, Segment.Progress>();

			// Keyed by segment id; if two positions share a segment id, the later one wins.
			for (Position p : response.body().getStudent_course_positions()) {
				segmentProgress.put(p.getSegmentId(), new Segment.Progress(p));
			}

			for (android.util.Pair<Module, Segment> segInfo : _course.getFlatSegmentList()) {
				if (segmentProgress.containsKey(segInfo.second.getId())) {

					segInfo.second.setProgress(segmentProgress.get(segInfo.second.getId()));
				}
			}

			// Resource loading needs the student course id from this response, so it can only
			// begin here.
			loadAllResources(_course.getProgress().getStudentCourseId());


			return Collections.EMPTY_SET;
		}
	}


	/**
	 * Drops the loader and connector before handing over the course, so no further stage can run
	 * on this instance.
	 */
	private void finishedLoading() {
		_connector = null;
		_loader = null;
		_progressCallbacks.onLoadComplete(_course);
	}



	/**
	 * The offset of 4 keeps resource steps after the four setup steps. For example, with 5
	 * resources the second completion gives cur 2 and reports (6, 9) with next-resource number 3
	 * of 5. The fifth gives (9, 9) with the done message.
	 */
	private void incrementProgress() {
		_resourceCurCount++;

		if (_resourceCurCount < _resourceMaxCount) {
			_progressCallbacks.onLoadingUpdate(_resourceCurCount + 4, _resourceMaxCount + 4, false,
					ClinicianApp.getFormattedString(R.string.loadcourse_fetch_resource, (_resourceCurCount+1), _resourceMaxCount));
		}
		else {
			_progressCallbacks.onLoadingUpdate(_resourceCurCount + 4, _resourceMaxCount + 4, false, ClinicianApp.getStringResource(R.string.loading_done));
		}
	}


	/**
	 * Counts each queued task in _resourceMaxCount before any runs, so the total shown is known up
	 * front. The track task is always added, so the set always holds at least one task.
	 */
	private void loadAllResources(long studentCourseId) {
		Set<ResourceLoaderTask> tasks = new HashSet<ResourceLoaderTask>();

		_resourceMaxCount++;
		tasks.add(new GetCourseAsTrackTask(studentCourseId));

		for (com.telvetro.clinician.model.Module m : _course.getModules()) {
			for (Segment s : m.getSegments()) {
				switch (s.getType()) {
					// No break here: a slides segment falls into the VIDEO case and also fetches
					// its video when missing, so one segment can add two tasks. For example, one
					// slides segment lacking both resources plus one HTML segment gives a max of 1
					// + 2 + 1 = 4.
					case VIDEO_WITH_SLIDES:
						// Slides are refetched only when absent or empty, and video only when
						// null.
						if ((s.getSlides() == null || s.getSlides().size() < 1)) {
							_resourceMaxCount++;
							tasks.add(new SlidesLoaderTask(s));
						}

					case VIDEO:
						if (s.getVideo() == null) {
							_resourceMaxCount++;
							tasks.add(new VideoLoaderTask(s));
						}

						break;

					// Assessments and HTML are fetched on every load, regardless of what the
					// cached course holds.
					case LEARNING_ASSESSMENT:
						_resourceMaxCount++;
						tasks.add(new NewLMSLoaderTask(s));
						break;

					case HTML:
						_resourceMaxCount++;
						tasks.add(new HtmlLoaderTask(s));
						break;

					default:
						break;
				}
			}
		}

		// Reports the resource step before any task completes: cur 0, with the message for resource 1.
		// Each task advances the counter itself when it completes.
		_progressCallbacks.onLoadingUpdate(_resourceCurCount + 4, _resourceMaxCount + 4, false,
				ClinicianApp.getFormattedString(R.string.loadcourse_fetch_resource, (_resourceCurCount+1), _resourceMaxCount));

		if ( tasks.size() > 0) {
			_loader.addAllLoadingTasks(tasks);
		}
		else {
			finishedLoading();
		}
	}


	/**
	 * Step 1. The details call is sent through the connector directly, not the batch loader, so
	 * its errors reach the caller through DetailsCallbacks.
	 */
	private void loadDetails() {
		_progressCallbacks.onLoadingUpdate(1,-1, true, ClinicianApp.getStringResource(R.string.loadcourse_fetch_info));
		// Details are fetched when nothing is cached or the cached course has no description;
		// otherwise the chain goes straight to the structure stage.
		if (_course == null || !_course.hasDescription()) { // otherwise it's empty and we're now full anyways
			_connector.getCourseDetails(_courseId).enqueue(new DetailsCallbacks());
		}
		else {
			loadStructure();
		}
	}

	/**
	 * Step 2. _course is non-null here, since it was either cached with a description or just
	 * built from the details response.
	 */
	private void loadStructure() {
		_progressCallbacks.onLoadingUpdate(2,-1, true, ClinicianApp.getStringResource(R.string.loadcourse_fetch_manifest));
		if (!_course.hasFullModules()) {
			_loader.addLoadingTask(new StructureLoaderTask());
		}
		else {
			loadProgress();
		}
	}

	/**
	 * Step 3. Progress is fetched on every load, even when the course was fully cached, because it
	 * resets and rebuilds the segment progress.
	 */
	private void loadProgress() {
		_progressCallbacks.onLoadingUpdate(3,-1, true, ClinicianApp.getStringResource(R.string.loadcourse_fetch_progress));
		_loader.addLoadingTask(new StudentProgressTask());
	}

	/**
	 * Entry point; the result arrives later through ProgressCallbacks.
	 */
	public void startLoading() {
		authenticate();
	}

}

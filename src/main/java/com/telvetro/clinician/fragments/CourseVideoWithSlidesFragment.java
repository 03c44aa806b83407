package com.telvetro.clinician.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.activities.ClinicianActivity;
import com.telvetro.clinician.activities.CoursePlayerActivity;
import com.telvetro.clinician.activities.LoginActivitySlides;
import com.telvetro.clinician.etc.LoadingListener;
import com.telvetro.clinician.model.Segment;
import com.telvetro.clinician.model.Video;
import com.telvetro.clinician.model.Slide;
import com.telvetro.core.activities.ContentHost;
import com.telvetro.core.etc.NetworkErrorDialog;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.player.PlayerFragment;

import retrofit2.Response;

/**
 * Fragment which displays a {@link PlayerFragment} with a synchronized {@link SlidesFragment}
 */
public class CourseVideoWithSlidesFragment extends MedBridgeFragment implements ContentHost {

	/**
	 * Key under which the segment is saved in the instance state.
	 */
	private static final String SEGMENT_KEY = "com.medbridge.clinician.fragments.CourseVideoWithSlidesFragment.segment_key";

	/**
	 * Current slide in view.
	 */
	private Slide currentSlide;

	/**
	 * Which index in the {@link Segment#getSlides()} section is currently being shown.
	 */
	private int slideIndex = 0;

	/**
	 * How many {@link Slide}s are scheduled to be shown in this {@link Segment}. In the case of a
	 * video with no slides, this will be 0.
	 *
	 * -1 means we think there <i>may</i> be slides, but they haven't been initialized yet.
	 */
	private int slideCount = -1;

	/**
	 * Periodic task which keeps the shown slide in sync with the player position, or tries to
	 * find the slide count while it is not yet initialized.
	 */
	private Runnable slideTask;

	/**
	 * Executes the task which checks for new {@link Slide}s.
	 */
	private Handler handler;

	/**
	 * Root view for this fragment.
	 */
	View rootView;

	/**
	 * Segment data
	 */
	Segment segment;

	/**
	 * URI of video to play
	 */
	Uri videoUri;

	/**
	 * Has the player been seeked to the saved progress yet?
	 */
	private boolean hasSeeked = false;

	/**
	 * IDs for course item and course.
	 */
	private long courseItemId, courseId;

	/**
	 * Player to show
	 */
	private PlayerFragment playerFragment;

	/**
	 * Slides to show
	 */
	private SlidesFragment slidesFragment;

	/**
	 * Content type.
	 */
	private int contentType;

	/**
	 * Has the URL-related player failure retry workflow been attempted?
	 */
	private boolean hasRetriedUrl = false;

	/**
	 * Top-level context.
	 */
	private Context context;

	/**
	 * Keeps the context for showing slides. The handler is created only once, on the main looper,
	 * so the slide task runs on the UI thread and a re-attach keeps the same handler.
	 */
	@Override
	protected void onContextAttached(Context context) {
		this.context = context;

		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The segment is replaced only when the saved state holds one. Otherwise the one from
		// withArguments is used, so a segment must be set before this runs, since getVideo() is
		// called on it below.
		if (savedInstanceState != null && savedInstanceState.getParcelable(SEGMENT_KEY) != null) {
			segment = savedInstanceState.getParcelable(SEGMENT_KEY);
			if (segment == null || !Segment.Type.VIDEO_WITH_SLIDES.equals(segment.getType())) {
				Toast.makeText(getActivity(), R.string.error_video_slides_was_not_passed_in, Toast.LENGTH_LONG).show();
				Log.e(logTag, "Segment was not of type Video with Slides");
			}
		}

		rootView = inflater.inflate(R.layout.fragment_course_video_slides, container, false);

		((CoursePlayerActivity) getActivity()).getCourseRoot();

		videoUri = Uri.parse(segment.getVideo().getStream());
		if (videoUri == null)
			throw new IllegalArgumentException("need a valid URL");
		Log.d(logTag, "about to play:" + videoUri);

		// Value returned by getContentType().
		contentType = 2;
		// The player and slides fragments are only created here. They are added to their
		// containers in onResume() and removed in onPause().
		playerFragment = new PlayerFragment();
		playerFragment.onSourceReady(this);
		playerFragment.setThumbnailHidden(true);

		slidesFragment = new SlidesFragment();
		// If the segment already has a slide list, the count is known now. Otherwise it stays -1
		// and the slide task retries on each tick.
		updateSlideCount();
		// Only builds the task. Nothing runs until startSlides() posts it.
		initSlideTask();

		return rootView;
	}

	/**
	 * Centers the video frame in its RelativeLayout parent, used when the video goes fullscreen.
	 * Does nothing if the frame is absent.
	 */
	private void centerVideoLayout() {
		FrameLayout video = rootView.findViewById(R.id.video_with_slides_video);

		if (video != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) video.getLayoutParams();
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			video.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Builds the task that runs once a second. Positions are in whole seconds, the same unit as
	 * Slide start times.
	 */
	private void initSlideTask() {
		slideTask = () -> {
			// Whole seconds, comparable with getStartSeconds().
			int currentPosition = getPlaybackPosition();

			// Update slides if slide count is initialized
			if (slideCount != -1) {
				// Start over from the first slide if we've seeked back before the current slide
				if (currentSlide == null || currentPosition < currentSlide.getStartSeconds())
					slideIndex = 0;
				Slide slideToShow = segment.safeGetSlide(slideIndex);
				Slide nextSlide = segment.safeGetSlide(slideIndex + 1);

				// Walks forward while the next slide has already started, so slides must be
				// ordered by start time. With starts 0, 30 and 90 and a position of 45, this stops
				// at index 1.
				while (nextSlide != null && currentPosition >= nextSlide.getStartSeconds()) {
					slideIndex++;
					slideToShow = nextSlide;
					nextSlide = segment.safeGetSlide(slideIndex + 1);
				}

				// Calls showSlide only when the index changes, so an unchanged slide is not
				// redrawn every second.
				if (currentSlide == null || currentSlide.getIndex() != slideToShow.getIndex()) {
					currentSlide = slideToShow;
					slidesFragment.showSlide(context, slideToShow);
				}
			}
			// Check for slide update if slide count is not initialized yet
			else {
				// Keeps polling until the segment's slide list appears.
				updateSlideCount();
			}

			// Reschedule task at next second interval
			handler.postDelayed(slideTask, 1000);
		};
	}

	/**
	 * Perform network request to refetch video details in case stream URL needs to be updated.
	 */
	private void refetchVideoUrl() {
		ClinicianApp.getNetworkManager().getVideoDetails(segment.getVideoId(), new VideoDetailsCallback(this));
	}

	/**
	 * Called from VideoDetailsCallback. The reload goes through runOnUiThread, so it runs on the
	 * UI thread whichever thread the callback uses.
	 */
	final void restartPlayer() {
		if (isAdded())
			getActivity().runOnUiThread(() -> playerFragment.reloadPlayer());
		else {
			Log.e(logTag, "unable to restart player - not added to activity");
		}
	}

	/**
	 * Removing before posting keeps at most one pending copy, so repeated starts don't double the
	 * tick rate. Does nothing before onContextAttached has made the handler.
	 */
	private void startSlides() {
		Log.d(logTag, "startSlides");
		if (handler != null) {
			handler.removeCallbacks(slideTask);
			handler.postDelayed(slideTask, 1000);
		}
	}

	private void stopSlides() {
		Log.d(logTag, "stopSlides");

		if (handler != null)
			handler.removeCallbacks(slideTask);
	}

	private void uncenterVideoLayout() {
		FrameLayout video = rootView.findViewById(R.id.video_with_slides_video);
		if (video != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) video.getLayoutParams();
			// A value of 0 removes the centering rule.
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			video.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Leaves slideCount at -1 while the list is null. An empty list gives 0, which ends the
	 * polling.
	 */
	private void updateSlideCount() {
		if (segment.getSlides() != null) {
			slideCount = segment.getSlides().size();
			slidesFragment.setSlideCount(slideCount);
			Log.d(logTag, "Found:" + slideCount + " slides, updating fragment");
		}
	}

	private void showErrorDialog(String message) {
		// A null message falls back to the generic error text.
		if (message == null)
			message = getString(R.string.video_unknown_error);

		if (isAdded()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
			builder.setTitle(R.string.dialog_error_title);
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
			builder.setOnDismissListener(dialog -> finish());
			builder.create().show();
		} else
			Log.e(logTag, "not fully loaded, unable to notify user of error=" + message);
	}

	@Override
	public void showLoading() {
		playerFragment.start();
	}

	@Override
	public void onStop() {
		super.onStop();

		ClinicianApp.restoreSession();
	}

	/**
	 * Steps to the next slide and seeks the player to its start. Ignored while the list is empty
	 * or on the last slide.
	 */
	@Override
	public void hideLoading() {
		if (segment.getSlides().size() == 0) {
			Log.w(logTag, "gotoNext: no slides. being reloaded? ignore for now");
			return;
		}

		if (slideIndex < slideCount - 1) {
			Slide slide = segment.getSlides().get(++slideIndex);
			slidesFragment.showSlide(context, slide);
			seekPlayer(slide.getStartSeconds());
		}
	}

	/**
	 * Steps to the previous slide and seeks to its start. Ignored on the first slide.
	 */
	@Override
	public void showError() {
		if (segment.getSlides().size() == 0) {
			Log.w(logTag, "gotoPrevious: no slides. being reloaded? ignore for now");
			return;
		}

		if (slideIndex > 0) {
			Slide slide = segment.getSlides().get(--slideIndex);
			slidesFragment.showSlide(context, slide);
			seekPlayer(slide.getStartSeconds());
		}
	}

	/**
	 * Stops slide syncing and lets the screen turn off again; onPlaybackStarted() undoes this.
	 */
	@Override
	public void onPlaybackStopped() {
		ClinicianApp.restoreSession();

		// no more slidesing
		stopSlides();

		if (isAdded())
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Seeks to saved progress once, restarts slide syncing and keeps the screen on.
	 */
	@Override
	public void onPlaybackStarted() {
		ClinicianApp.suspendSession();
		playerFragment.setThumbnailHidden(true);
		seekToSavedProgress();
		startSlides();
		if (isAdded())
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Seeks only once per fragment. The saved position is in seconds and the player takes
	 * milliseconds, so 75 becomes 75000.
	 */
	public void seekToSavedProgress() {
		if (!hasSeeked && segment.hasProgress()) {
			int position = segment.getProgress().getPosition();
			Log.d("MB-TimeManager", "seeking to position=" + position);
			playerFragment.seekTo(position * 1000);
			hasSeeked = true;
		}
	}

	/**
	 * The first call re-fetches the stream URL and retries. Any later call stops the player and
	 * shows an error. hasRetriedUrl is never reset, so there is one retry per fragment.
	 */
	@Override
	public void onPlaybackError(String message) {
		if (!hasRetriedUrl) {
			Log.e(logTag, "failed to play, re-fetch URL then try again");
			hasRetriedUrl = true;
			refetchVideoUrl();
		}
		// already tried URL workflow
		else {
			playerFragment.stopPlayer();
			showErrorDialog(getString(R.string.video_unknown_error));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		bundle.putParcelable(SEGMENT_KEY, segment);
	}

	/**
	 * Interface implementation for Content Host. Stops the player.
	 */
	@Override
	public void finish() {
		if (playerFragment != null) {
			playerFragment.stopPlayer();
		}
	}

	@Override
	public int getContentType() {
		return contentType;
	}

	@Override
	public Uri getContentUri() {
		return videoUri;
	}

	/**
	 * Truncates milliseconds to whole seconds, so 45999 gives 45. Returns 0 when there is no
	 * player.
	 */
	@Override
	public int getPlaybackPosition() {
		if (playerFragment != null)
			return playerFragment.getCurrentPosition() / 1000;
		else
			return 0;
	}

	/**
	 * Landscape centers the video and goes fullscreen, and portrait undoes it. The isFullScreen
	 * checks stop the same state being applied twice. Other orientations are ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (playerFragment != null) {
			switch (newConfig.orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					if (playerFragment.isFullScreen()) {
						uncenterVideoLayout();
						playerFragment.setFullScreen(false);
					}
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					if (!playerFragment.isFullScreen()) {
						centerVideoLayout();
						playerFragment.setFullScreen(true);
					}
					break;
			}
		} else {
			Log.e(logTag, "don't have player fragment, ignore configuration change event");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		context = null;
	}

	/**
	 * Stops the slide task before removing the child fragments. Clearing currentSlide makes the
	 * next tick show a slide again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		playerFragment.setThumbnailHidden(false);

		stopSlides();

		if (playerFragment.isAdded()) {
			FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
			trans.remove(playerFragment);
			trans.commit();
		}
		if (slidesFragment.isAdded()) {
			FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
			trans.remove(slidesFragment);
			trans.commit();
		}

		currentSlide = null;
	}

	/**
	 * Adds each child fragment to its container unless its own isAdded() already holds, so repeated
	 * calls don't add it twice.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (isAdded() && !getActivity().isFinishing()) {
			if (!playerFragment.isAdded()) {
				FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
				trans.add(R.id.video_with_slides_video, playerFragment);
				trans.commit();
			}
			if (!slidesFragment.isAdded()) {
				FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
				trans.add(R.id.video_with_slides_slides, slidesFragment);
				trans.commit();
			}
			// For a segment already completed, only the last-visited flag moves here: it is
			// cleared on every segment of the course, then set on this one. Otherwise the
			// completion request is sent, and CompletionCallback marks the segment locally.
			if (segment.hasProgress() && segment.getProgress().isCompleted()) {
				if (!segment.hasProgress())
					segment.setProgress(new Segment.Progress(segment.getId()));
				if (ClinicianApp.getAppData().getCourseById(courseId) != null) {
					for (Pair pair : ClinicianApp.getAppData().getCourseById(courseId).getFlatSegmentList()) {
						if (((Segment) pair.second).hasProgress()) {
							((Segment) pair.second).getProgress().setLastVisited(false);
						}
					}
					Log.d(logTag, "setting CourseVideoWithSlides lastVisited:" + segment.getId());
					segment.getProgress().setLastVisited(true);
				} else {
					Log.e(logTag, "Error trying to update last visited");
				}
			} else {
				ClinicianApp.getNetworkManager().completeCourseItem(courseItemId, segment.getId(), new CompletionCallback(this));
			}
			ClinicianApp.getAnalytics().trackScreen("Course Video with Slides");
		}
	}

	/**
	 * Seeks player to a position provided in seconds.
	 *
	 * @param position position to seek to (in seconds)
	 */
	private void seekPlayer(int position) {
		// Seconds to milliseconds, so 30 becomes 30000.
		playerFragment.seekTo(position * 1000);
	}

	/**
	 * Sets the course item, course and segment to show.
	 */
	public CourseVideoWithSlidesFragment withArguments(long courseItemId, long courseId, Segment segment) {
		// Must run before onCreateView, which reads the segment. A segment of the wrong type is
		// still stored; the host is finished only when isAdded() holds.
		this.courseItemId = courseItemId;
		this.courseId = courseId;
		this.segment = segment;

		if (segment.getType() != Segment.Type.VIDEO_WITH_SLIDES) {
			if (isAdded()) {
				Toast.makeText(getActivity(), R.string.error_video_slides_was_not_passed_in, Toast.LENGTH_LONG).show();
				getActivity().finish();
			}

			Log.e(logTag, "Segment was not of type Video with Slides");
		}

		return this;
	}

	/**
	 * True hides the slides and centers the video; false shows the slides and removes the
	 * centering. The host activity must implement LoadingListener.
	 */
	@Override
	public void onFullscreenChanged(boolean setFullscreen) {
		if (isAdded() && !getActivity().isFinishing()) {
			Log.d(logTag, "setFullscreen=" + setFullscreen + " notify player to hide prev/next");
			((LoadingListener) getActivity()).onFullscreenChanged(setFullscreen);

			// Hide the slides in fullscreen, show them otherwise
			if (setFullscreen) {
				FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
				trans.hide(slidesFragment);
				trans.commit();
				centerVideoLayout();
			} else {
				FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
				trans.show(slidesFragment);
				trans.commit();
				uncenterVideoLayout();
			}
		} else {
			Log.e(logTag, "unable to setFullScreen: fragment not added");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);

		// A cancelled result always finishes the host. For request 255, the login started in
		// unauthenticated, any result other than OK finishes it too.
		if (isAdded()) {
			if (responseCode == Activity.RESULT_CANCELED) {
				getActivity().finish();
			} else if (requestCode == 255 && responseCode != Activity.RESULT_OK) {
				getActivity().finish();
			}
		}
	}

	/**
	 * Provides some common code for dealing with API failures in any of this fragment's callbacks
	 */
	abstract class ErrorHandlingCallback<T> extends ErrorLoggingCallback<T> {
		/**
		 * The network error dialog is shown only when isAdded() holds, and its action does nothing.
		 */
		@Override
		public void genericError(ErrorType errorType, String msg) {
			super.genericError(errorType, msg);

			if (isAdded())
				NetworkErrorDialog.showNetworkError(getActivity(), errorType, () -> {
				});
		}

		/**
		 * The user is logged out in every case, but login is started only when isAdded() holds. Its
		 * result comes back with request code 255.
		 */
		@Override
		public void unauthenticated(Response<?> response) {
			super.unauthenticated(response);
			ClinicianApp.getAppData().logoutUser();
			if (CourseVideoWithSlidesFragment.this.isAdded()) {
				((ClinicianActivity) getActivity()).logOut(false);
				Intent loginIntent = new Intent(getActivity(), LoginActivitySlides.class);
				startActivityForResult(loginIntent, 255);
			}
			else
				Log.e(logTag, "unauthenticated but not added to activity - ignoring");
		}
	}

	/**
	 * Resets video URI, then tries playing again
	 */
	static class VideoDetailsCallback extends ErrorHandlingCallback<Video> {
		final CourseVideoWithSlidesFragment fragment;

		VideoDetailsCallback(CourseVideoWithSlidesFragment fragment) {
			// The qualified super call is required because ErrorHandlingCallback is an inner class
			// bound to a fragment instance.
			fragment.super();
			this.fragment = fragment;
		}

		@Override
		public void success(Response<Video> response) {
			Log.d(fragment.logTag, "Success!\n" + response.body().toString());
			// Updates both the segment's stream and videoUri, which getContentUri() returns, before
			// reloading the player.
			fragment.segment.getVideo().setStream(response.body().getStream());
			fragment.videoUri = Uri.parse(fragment.segment.getVideo().getStream());
			Log.d(fragment.logTag, "try starting player again with updated uri=" + fragment.videoUri.toString());
			fragment.restartPlayer();
		}
	}
}

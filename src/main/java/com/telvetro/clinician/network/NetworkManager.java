/*
 * Wraps the connector's clinician-service endpoints in asynchronous calls and turns their raw JSON
 * response types into the app's model objects before handing them to the caller's ApiCallback.
 * Most request methods follow one path: get an ApiCall from the connector and enqueue it with an
 * anonymous ConversionNetworkCallbacks. That callback's success override builds the model and
 * calls finish, while error callbacks pass straight through to the caller. The course-listing
 * calls share one mutable field, the library total, which getCourseLibrarySize reports afterwards.
 * Login also installs the returned token on ApiClient and stores the user's filter state and
 * discipline in ClinicianApp. Quiz and survey submission build one LmsStudentQuizAnswer from local
 * Question objects, and single-answer submission writes the graded results back into those
 * objects.
 */
package com.telvetro.clinician.network;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.model.Accreditation;
import com.telvetro.clinician.model.Answer;
import com.telvetro.clinician.model.CheckSession;
import com.telvetro.clinician.model.ComplianceAuthorization;
import com.telvetro.clinician.model.Course;
import com.telvetro.clinician.model.CourseCompletion;
import com.telvetro.clinician.model.Discipline;
import com.telvetro.clinician.model.EmailSource;
import com.telvetro.clinician.model.FilterCategory;
import com.telvetro.clinician.model.Instructor;
import com.telvetro.clinician.model.KnowledgeTrack;
import com.telvetro.clinician.model.Question;
import com.telvetro.clinician.model.Sort;
import com.telvetro.clinician.model.State;
import com.telvetro.clinician.model.StudentKnowledgeTrack;
import com.telvetro.clinician.model.Survey;
import com.telvetro.clinician.model.User;
import com.telvetro.clinician.model.Video;
import com.telvetro.clinician.network.json.VersionCheck;
import com.telvetro.clinician.network.json.lms.LmsAttestationPost;
import com.telvetro.clinician.network.json.lms.LmsItem;
import com.telvetro.clinician.network.json.lms.LmsScore;
import com.telvetro.clinician.network.json.lms.LmsScores;
import com.telvetro.clinician.network.json.lms.LmsStudentQuizAnswer;
import com.telvetro.clinician.network.json.lms.LmsTrackItem;
import com.telvetro.clinician.network.json.lms.LmsTrackListItem;
import com.telvetro.clinician.network.json.lms.LmsTracksResponse;
import com.telvetro.clinician.network.json.student_quizzes.JsonKTQuizAnswer;
import com.telvetro.clinician.network.json.v2.JsonAccreditation;
import com.telvetro.clinician.network.json.v2.JsonFilterCategory;
import com.telvetro.clinician.network.json.v2.Login;
import com.telvetro.clinician.network.json.v3.JsonDiscipline;
import com.telvetro.clinician.network.json.v3.JsonInstructor;
import com.telvetro.clinician.network.json.v3.JsonState;
import com.telvetro.clinician.network.json.v3.courses.Details;
import com.telvetro.clinician.network.json.v3.courses.Search;
import com.telvetro.clinician.network.json.v3.student_course.HasCourse;
import com.telvetro.clinician.network.json.v3.student_course.MyCourses;
import com.telvetro.clinician.network.json.v3.student_courses.TrackTime;
import com.telvetro.clinician.network.json.v4.ResetPassword;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.network.ApiCall;
import com.telvetro.core.network.ApiCallback;
import com.telvetro.core.network.ApiClient;

import app.resources.storage.prefs.AppPrefs;

import retrofit2.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class NetworkManager {
    /**
     * Track-type code sent with the knowledge-track endpoints (track details, track item details,
     * track item completion); course endpoints such as completeCourseItem and getScores send
     * TRACK_TYPE_COURSE in the same argument position instead.
     */
    public static final Long TRACK_TYPE_TRACK = 1L;
    public static final Long TRACK_TYPE_COURSE = 5L;
    private static final String TAG = FormatUtils.buildLogTag(NetworkManager.class.getSimpleName());
    private AppPrefs _prefs;
    /**
     * Source of every ApiCall this class enqueues; it is also handed to CourseLoader for bulk
     * resource loading.
     */
    private MedBridgeClinicianService.ClinicianServiceConnector _connector;
    private ClinicianApp.Marker _hostApp;
    /**
     * Total item count from the most recent successful course listing; -1 means no listing has
     * succeeded yet. Both doGetCourse and listFilteredCourses write it, so whichever response
     * arrived last decides the value.
     */
    private int _courseLibrarySize;

    public NetworkManager(AppPrefs prefs, MedBridgeClinicianService.ClinicianServiceConnector connector, ClinicianApp.Marker hostApp) {
        _prefs = prefs;
        _connector = connector;
        // Starting at -1 rather than 0 lets callers tell "not loaded yet" apart from a library
        // that is really empty.
        _courseLibrarySize = -1;
        _hostApp = hostApp;
    }

    /**
     * Shared by the in-progress and completed listings. On success it records the total, then maps
     * each CourseProgress into a Course with a fresh Progress holding percent and completion.
     * Example: an item with percent 100 and iscompleted "Y" gives percent 100 and complete true;
     * "N" or null gives complete false.
     */
    private void doGetCourse(ApiCall<MyCourses> request, ApiCallback<List<Course>> callbacks) {
        request.enqueue(new ConversionNetworkCallbacks<MyCourses, List<Course>>(request, callbacks) {
            @Override
            public void success(Response<MyCourses> response) {
                // The total is stored before the page is converted and before finish runs, so a
                // getCourseLibrarySize call made inside the caller's success callback already sees
                // the new value.
                _courseLibrarySize = response.body().getTotal();
                List<Course> courseList = new ArrayList<>();
                for (MyCourses.CourseProgress item : response.body().getContent()) {
                    Course next = new Course(item);
                    // The next two lines write through getProgress, so a new Progress is attached
                    // first; any progress the constructor set is replaced.
                    next.setProgress(new Course.Progress());
                    next.getProgress().setPercentComplete(item.getPercentComplete());
                    // Only the exact string "Y" counts as complete; "y", "N" or null all give
                    // false, and calling equals on the literal avoids a null check.
                    next.getProgress().setComplete("Y".equals(item.getIscompleted()));
                    courseList.add(next);
                }
                finish(courseList);
            }

        });
    }

    /**
     * Decodes one URL-safe Base64 segment (the alphabet that uses - and _ in place of + and /) and
     * reads the bytes as UTF-8. Bad Base64 input makes Base64.decode throw
     * IllegalArgumentException, which processJWT's broad catch also absorbs.
     */
    private String getDecoded(String JWTEncoded) throws UnsupportedEncodingException {
        byte[] decodedBytes = Base64.decode(JWTEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }

    /**
     * Takes the token as Gson serialized it in secureLogin, strips the quotes and installs it on
     * ApiClient for later requests. The dot split only gates the parse check: a token that lacks
     * three parts or fails to decode is still installed.
     */
    private void processJWT(String jwt) {
        Log.d(TAG, "found JWT");

        // Gson's toJson wraps a string value in double quotes, so a token abc.def.ghi arrives as
        // "abc.def.ghi"; removing every quote gives back the bare token.
        jwt = jwt.replace("\"", "");

        // split takes a regular expression, so the dot is escaped; an unescaped "." would match
        // every character and produce no usable parts. Three parts means header, payload and
        // signature.
        String[] split = jwt.split("\\.");
        if (split.length == 3) {
            // the payload is only decoded to check that it parses
            try {
                getDecoded(split[1]);
            } catch (Exception e) {
                Log.e(TAG, "unable to parse JWT");
            }
        }

        // A static call, so the token is held at ApiClient level rather than in this instance;
        // clearCookies works the same way.
        ApiClient.setJWT(jwt);
    }

    /**
     * Records the user's acceptance of terms; the server sends no payload, so the caller receives
     * a successful Response wrapping null.
     */
    public void acceptTerms(ApiCallback<Void> requester) {
        Log.d(TAG, "Accepting terms");
        ApiCall<Void> request = _connector.acceptTerms();
        request.enqueue(new ConversionNetworkCallbacks<Void, Void>(request, requester) {
                            @Override
                            public void success(Response<Void> response) {
                                Log.d(TAG, "accept terms success");
                                finish(null);
                            }
                        }
        );
    }

    /**
     * The body of a Void response is null, so a successful check always reaches the caller as a
     * Response wrapping null, and a rejected code arrives through one of the error callbacks.
     */
    public void checkConfirmationCode(String confirmationCode, ApiCallback<Void> requestCallback) {
        Log.d(TAG, "checking confirmation code");
        ApiCall<Void> request = _connector.checkConfirmationCode(confirmationCode);
        request.enqueue(new ConversionNetworkCallbacks<Void, Void>(request, requestCallback) {
                            @Override
                            public void success(Response<Void> response) {
                                finish(response.body());
                            }
                        }
        );
    }

    /**
     * The server's EmailSource is forwarded unchanged; no conversion takes place.
     */
    public void checkEmailSource(String email, ApiCallback<EmailSource> requestCallback) {
        Log.d(TAG, "checking source of email:" + email);
        ApiCall<EmailSource> request = _connector.getEmailSource(email);
        request.enqueue(new ConversionNetworkCallbacks<EmailSource, EmailSource>(request, requestCallback) {
                            @Override
                            public void success(Response<EmailSource> response) {
                                finish(response.body());
                            }
                        }
        );
    }

    /**
     * Converts HasCourse into a CourseCompletion of (owned, complete). Completion is read only
     * when the course is owned: has_course false with is_complete true gives (false, false), and
     * has_course true with is_complete true gives (true, true).
     */
    public void checkHasCourse(long courseID, ApiCallback<CourseCompletion> requester) {
        ApiCall<HasCourse> request = _connector.checkHasCourse(courseID);
        Log.d(TAG, "Checking if student has course " + courseID);
        request.enqueue(new ConversionNetworkCallbacks<HasCourse, CourseCompletion>(request, requester) {
            @Override
            public void success(Response<HasCourse> response) {
                Log.d(TAG, "Student " + (response.body().has_course ?
                        "has course " : "does NOT have course ") + courseID);
                finish(new CourseCompletion(response.body().has_course,
                        response.body().has_course ? Boolean.valueOf(response.body().is_complete) : false));
            }
        });
    }

    /**
     * Overrides three callbacks so the caller sees success in most outcomes. A network failure
     * gives success(null), an unauthenticated reply gives success with a logged-out CheckSession,
     * and a normal reply refreshes the analytics session and forwards the raw response. Client and
     * server errors still pass through the base class.
     */
    public void checkSession(final ApiCallback<CheckSession> callbacks) {
        ApiCall<CheckSession> request = _connector.checkSession();
        request.enqueue(new ConversionNetworkCallbacks<CheckSession, CheckSession>(request, callbacks) {
            @Override
            public void networkError(IOException e) {
                // Calls the caller directly rather than finish, so the argument is a bare null,
                // not a Response wrapping null; callers must treat null as "could not reach the
                // server".
                callbacks.success(null);
            }

            @Override
            public void success(Response<CheckSession> response) {
                // A null response produces no callback at all, so the caller waits without an
                // answer in that case.
                if (response != null) {
                    // The analytics session is refreshed only when the server answered normally,
                    // not on the fallback paths below.
                    ClinicianApp.getAnalytics().refreshSession();
                    callbacks.success(response);
                }
            }

            @Override
            public void unauthenticated(Response<?> response) {
                // Wrapping a logged-out session in Response.success turns an authentication
                // failure into an ordinary session answer, so callers branch on the CheckSession
                // contents instead of on an error callback.
                callbacks.success(Response.success(CheckSession.loggedOut()));
            }
        });
    }

    /**
     * Reduces the version-check response to its supported-status string; the meaning of each
     * status value is left to the caller.
     */
    public void checkVersion(ApiCallback<String> requestCallback) {
        ApiCall<VersionCheck> request = _connector.versionCheck();
        request.enqueue(new ConversionNetworkCallbacks<VersionCheck, String>(request, requestCallback) {
            @Override
            public void success(Response<VersionCheck> response) {
                finish(response.body().getSupportedStatus());
            }
        });
    }

    /**
     * Delegates to the static ApiClient, so cookies are cleared at client level rather than for
     * this manager alone.
     */
    public void clearCookies() {
        ApiClient.clearCookies();
    }

    /**
     * Marks one course segment done, passing TRACK_TYPE_COURSE; the returned LmsItem is discarded
     * and the caller only receives null on success.
     */
    public void completeCourseItem(long studentCourseId, long segmentID, ApiCallback<Void> requester) {
        ApiCall<LmsItem> request = _connector.completeCourseItem(studentCourseId, segmentID, TRACK_TYPE_COURSE);
        Log.d(TAG, "Setting Course Item complete, studentCourseId: " + studentCourseId + " segmentId: " + segmentID);
        request.enqueue(new ConversionNetworkCallbacks<LmsItem, Void>(request, requester) {
                            @Override
                            public void success(Response<LmsItem> response) {
                                finish(null);
                            }
                        }
        );
    }

    /**
     * Sends the attestation id and the chosen answer id together in one LmsAttestationPost body;
     * the caller gets null on success.
     */
    public void completeTrackAttestation(long attestationId, long answerId, ApiCallback<Void> requester) {
        ApiCall<Void> request = _connector.submitAttestation(new LmsAttestationPost(attestationId, answerId));
        Log.d(TAG, "Marking attestation complete:" + attestationId + " ans:" + answerId);
        request.enqueue(new ConversionNetworkCallbacks<Void, Void>(request, requester) {
                            @Override
                            public void success(Response<Void> response) {
                                finish(null);
                            }
                        }
        );
    }

    /**
     * Sends the reset code together with the new password, built by
     * ResetPassword.createChangeRequest; sendPasswordResetRequest is the call that starts a reset
     * from an email address.
     */
    public void doPasswordReset(String resetCode, String newPassword, ApiCallback<ResetPassword> requester) {
        Log.d(TAG, "sending password reset with reset code");
        ApiCall<ResetPassword> request = _connector.doPasswordReset(ResetPassword.createChangeRequest(resetCode, newPassword));
        request.enqueue(new ConversionNetworkCallbacks<ResetPassword, ResetPassword>(request, requester) {
                            @Override
                            public void success(Response<ResetPassword> response) {
                                finish(response.body());
                            }
                        }
        );
    }

    /**
     * A null response or null body yields an empty list rather than null, so the caller can
     * iterate the result without a check. Each JSON item becomes one Accreditation, in server
     * order.
     */
    public void getAccreditations(long courseId, long disciplineId, ApiCallback<List<Accreditation>> requester) {
        ApiCall<List<JsonAccreditation>> request = _connector.getAccreditationsList(courseId, disciplineId);
        Log.d(TAG, "Getting accreditation details for " + courseId + " and " + disciplineId);
        request.enqueue(new ConversionNetworkCallbacks<List<JsonAccreditation>, List<Accreditation>>(request, requester) {
            @Override
            public void success(Response<List<JsonAccreditation>> response) {
                List<Accreditation> accreditations = new ArrayList<>();
                if (response != null && response.body() != null) {
                    for (JsonAccreditation item : response.body()) {
                        accreditations.add(new Accreditation(item));
                    }
                }
                finish(accreditations);
            }
        });
    }

    /**
     * Chooses the authorization target path from isTrack: with id 42, true gives
     * "/externallms/start/42" and false gives "/course-player/start_sub/42". A null courseID is
     * concatenated as the text "null". Only the authorization string from the body reaches the
     * caller.
     */
    public void getComplianceAuthorization(Long courseID, boolean isTrack, ApiCallback<String> requester) {
        String authTarget = isTrack ? "/externallms/start/" + courseID : "/course-player/start_sub/" + courseID;
        Log.i(TAG, "Fetching Auth for:" + courseID);
        ApiCall<ComplianceAuthorization> request = _connector.getComplianceAuthorization("iframe", authTarget);
        request.enqueue(new ConversionNetworkCallbacks<ComplianceAuthorization, String>(request, requester) {
            @Override
            public void success(Response<ComplianceAuthorization> response) {
                finish(response.body().getComplianceAuthorization());
            }
        });
    }

    /**
     * Fetches the single accreditation for one course, discipline and state; unlike
     * getAccreditations there is no null-body guard, and the body goes straight into the
     * Accreditation constructor.
     */
    public void getCourseAccreditation(long courseId, long disciplineId, long stateId, ApiCallback<Accreditation> accreditationsApiCallback) {
        ApiCall<JsonAccreditation> request = _connector.getCourseAccreditation(courseId, disciplineId, stateId);
        Log.d(TAG, "Getting accreditation details for course:" + courseId + " discipline:" + disciplineId + " state:" + stateId);
        request.enqueue(new ConversionNetworkCallbacks<JsonAccreditation, Accreditation>(request,
                accreditationsApiCallback) {
            @Override
            public void success(Response<JsonAccreditation> response) {
                finish(new Accreditation(response.body()));
            }
        });
    }

    /**
     * When the caller already holds a Course, its description is filled from the details and
     * whatever fillDescription returns is forwarded; otherwise a new Course is built from the
     * details alone. haveCourse is read inside the callback, so it must stay effectively final.
     */
    public void getCourseDetails(long id, Course haveCourse, ApiCallback<Course> fetchCourseDetails) {
        Log.d(TAG, "Fetching Course Details for Course ID " + id + " haveCourse? " + (haveCourse != null));
        ApiCall<Details> request = _connector.getCourseDetails(id);
        request.enqueue(new ConversionNetworkCallbacks<Details, Course>(request, fetchCourseDetails) {
            @Override
            public void success(Response<Details> response) {
                if (haveCourse != null) {
                    finish(haveCourse.fillDescription(response.body()));
                } else {
                    finish(new Course(response.body()));
                }
            }
        });

    }

    /**
     * Returns -1 until a listing succeeds; afterwards it returns the total from whichever listing
     * (completed, in progress or search) finished last, so the value changes as the user switches
     * lists.
     */
    public int getCourseLibrarySize() {
        return _courseLibrarySize;
    }

    /**
     * offset pages through the completed list; like getCoursesInProgress it goes through
     * doGetCourse and so also updates the library size.
     */
    public void getCoursesCompleted(int offset, boolean includeCompliance, ApiCallback<List<Course>> requestCallback) {
        Log.i(TAG, "Fetching Courses Completed, offset by " + offset);

        doGetCourse(_connector.getCoursesComplete(offset, includeCompliance), requestCallback);
    }

    /**
     * Same path as getCoursesCompleted, differing only in the connector endpoint it calls.
     */
    public void getCoursesInProgress(int offset, boolean includeCompliance, ApiCallback<List<Course>> requestCallback) {
        Log.i(TAG, "Fetching Courses in Progress, offset by " + offset);

        doGetCourse(_connector.getCoursesInProgress(offset, includeCompliance), requestCallback);
    }

    /**
     * Conversion is delegated to Discipline.listFromJsonList, and the body is passed to it as
     * received.
     */
    public void getDisciplineList(ApiCallback<List<Discipline>> listApiCallback) {
        Log.i(TAG, "Fetching Disciplines List");
        ApiCall<List<JsonDiscipline>> request = _connector.getDisciplineList();
        request.enqueue(new ConversionNetworkCallbacks<List<JsonDiscipline>, List<Discipline>>(request, listApiCallback) {
            @Override
            public void success(Response<List<JsonDiscipline>> response) {
                finish(Discipline.listFromJsonList(response.body()));
            }
        });
    }

    /**
     * Categories are fetched for one discipline id, and conversion is delegated to
     * FilterCategory.listFromJsonList.
     */
    public void getFilterCategoryList(long disciplineId, ApiCallback<List<FilterCategory>> listApiCallback) {
        Log.d(TAG, "Fetching Filter Category List");
        ApiCall<List<JsonFilterCategory>> request = _connector.getFilterCategoryList(disciplineId);
        request.enqueue(new ConversionNetworkCallbacks<List<JsonFilterCategory>, List<FilterCategory>>(request, listApiCallback) {
            @Override
            public void success(Response<List<JsonFilterCategory>> response) {
                finish(FilterCategory.listFromJsonList(response.body()));
            }
        });
    }

    /**
     * Conversion is delegated to Instructor.listFromJsonList, and the body is passed to it as
     * received.
     */
    public void getInstructorList(ApiCallback<List<Instructor>> listApiCallback) {
        Log.i(TAG, "Fetching Instructors List");
        ApiCall<List<JsonInstructor>> request = _connector.getInstructorList();
        request.enqueue(new ConversionNetworkCallbacks<List<JsonInstructor>, List<Instructor>>(request, listApiCallback) {
            @Override
            public void success(Response<List<JsonInstructor>> response) {
                finish(Instructor.listFromJsonList(response.body()));
            }
        });
    }

    /**
     * Asks the LMS service for tracks with the "completed" filter; a null student_tracks array
     * gives an empty list. getKnowledgeTracksInProgress differs only in sending "incomplete".
     */
    public void getKnowledgeTracksCompleted(ApiCallback<List<StudentKnowledgeTrack>> requestCallback) {
        Log.i(TAG, "Fetching Completed Knowledge Tracks via NEW LMS service");
        ApiCall<LmsTracksResponse> request = _connector.getKnowledgeTracks("completed");
        request.enqueue(new ConversionNetworkCallbacks<LmsTracksResponse, List<StudentKnowledgeTrack>>(request, requestCallback) {
            @Override
            public void success(Response<LmsTracksResponse> response) {
                List<StudentKnowledgeTrack> studentKnowledgeTracks = new ArrayList<>();
                if (response.body().getStudent_tracks() != null) {
                    for (LmsTrackListItem item : response.body().getStudent_tracks()) {
                        studentKnowledgeTracks.add(new StudentKnowledgeTrack(item));
                    }
                }
                finish(studentKnowledgeTracks);
            }
        });
    }

    /**
     * Same conversion as getKnowledgeTracksCompleted, filtered with "incomplete".
     */
    public void getKnowledgeTracksInProgress(ApiCallback<List<StudentKnowledgeTrack>> requestCallback) {
        Log.i(TAG, "Fetching Knowledge Tracks in Progress via NEW LMS service");
        ApiCall<LmsTracksResponse> request = _connector.getKnowledgeTracks("incomplete");
        request.enqueue(new ConversionNetworkCallbacks<LmsTracksResponse, List<StudentKnowledgeTrack>>(request, requestCallback) {
            @Override
            public void success(Response<LmsTracksResponse> response) {
                List<StudentKnowledgeTrack> studentKnowledgeTracks = new ArrayList<>();
                if (response.body().getStudent_tracks() != null) {
                    for (LmsTrackListItem item : response.body().getStudent_tracks()) {
                        studentKnowledgeTracks.add(new StudentKnowledgeTrack(item));
                    }
                }
                finish(studentKnowledgeTracks);
            }
        });
    }

    /**
     * Reduces a course's score list to a pass/fail Boolean, using passingScore as the bar when
     * given and otherwise the first score's min_score.
     */
    public void getScores(Long passingScore, long studentCourseId, ApiCallback<Boolean> scoresCallback) {
        ApiCall<LmsScores> request = _connector.getTrackScores(studentCourseId, TRACK_TYPE_COURSE);
        request.enqueue(new ConversionNetworkCallbacks<LmsScores, Boolean>(request, scoresCallback) {

            @Override
            public void success(Response<LmsScores> response) {
                List<LmsScore> scores = response.body().getScores();
                // A missing array counts as a pass, unlike an empty array, which fails in both
                // branches below.
                if (scores == null) {
                    Log.e(TAG, "missing scores array, assume passing course");
                    finish(true);
                    return;
                }

                // With an explicit bar the test is inclusive: passingScore 70 with average 70
                // passes, average 69 fails, and an empty score list fails whatever the average.
                if (passingScore != null) {
                    if (response.body().getScores().size() > 0 && response.body().getAverage_score() >= passingScore) {
                        finish(true);
                    } else {
                        finish(false);
                    }
                } else {
                    // Without a bar the first score's min_score is used: scores [min 80] with
                    // average 85 passes. The size check runs first, so get(0) is never reached on
                    // an empty list.
                    if (response.body().getScores().size() > 0
                            && response.body().getAverage_score() >= response.body().getScores().get(0).getMin_score()) {
                        finish(true);
                    } else {
                        finish(false);
                    }
                }
            }
        });
    }

    public void getStateList(ApiCallback<List<State>> listApiCallback) {
        Log.i(TAG, "Fetching States List");
        ApiCall<List<JsonState>> request = _connector.getStateList();
        request.enqueue(new ConversionNetworkCallbacks<List<JsonState>, List<State>>(request, listApiCallback) {
            @Override
            public void success(Response<List<JsonState>> response) {
                finish(State.listFromJsonList(response.body()));
            }
        });
    }

    /**
     * The studentCourseId the caller passed is carried into the Survey along with the fetched
     * item.
     */
    public void getSurvey(long studentCourseId, ApiCallback<Survey> requester) {
        ApiCall<LmsTrackItem> request = _connector.getCourseSurvey(studentCourseId);
        request.enqueue(new ConversionNetworkCallbacks<LmsTrackItem, Survey>(request, requester) {

            @Override
            public void success(Response<LmsTrackItem> response) {
                finish(new Survey(response.body(), studentCourseId));
            }
        });
    }

    /**
     * Only signals whether the compliance request succeeded; the caller receives null and no
     * details.
     */
    public void getTrackComplianceItem(long courseId, ApiCallback<Void> requester) {
        Log.d(TAG, "Fetching Knowledge Track Compliance Details for course " + courseId);
        ApiCall<Void> request = _connector.getTrackComplianceItem(courseId);
        request.enqueue(new ConversionNetworkCallbacks<Void, Void>(request, requester) {
                            @Override
                            public void success(Response<Void> response) {
                                finish(null);
                            }
                        }
        );
    }

    /**
     * Track details are requested with TRACK_TYPE_TRACK and converted into a KnowledgeTrack.
     */
    public void getTrackDetails(long trackId, ApiCallback<KnowledgeTrack> requester) {
        Log.d(TAG, "Fetching Knowledge Track Details for Track ID " + trackId);
        ApiCall<LmsItem> request = _connector.getStudentTrackInfo(trackId, TRACK_TYPE_TRACK);
        request.enqueue(new ConversionNetworkCallbacks<LmsItem, KnowledgeTrack>(request, requester) {
                            @Override
                            public void success(Response<LmsItem> response) {
                                finish(new KnowledgeTrack(response.body()));
                            }
                        }
        );
    }

    /**
     * Forwards the raw LmsTrackItem without conversion, so callers work with the JSON type
     * directly.
     */
    public void getTrackItemDetails(long trackItemId, ApiCallback<LmsTrackItem> requester) {
        Log.d(TAG, "Fetching Knowledge Track Item Details for Track Item " + trackItemId);
        ApiCall<LmsTrackItem> request = _connector.getTrackItemDetails(trackItemId, TRACK_TYPE_TRACK);
        request.enqueue(new ConversionNetworkCallbacks<LmsTrackItem, LmsTrackItem>(request, requester) {
                            @Override
                            public void success(Response<LmsTrackItem> response) {
                                finish(response.body());
                            }
                        }
        );
    }

    /**
     * The JSON Video type is written fully qualified because the model Video is imported under the
     * same simple name.
     */
    public void getVideoDetails(String videoId, ApiCallback<Video> videoApiCallback) {
        Log.i(TAG, "Fetching Video ID " + videoId);
        ApiCall<com.telvetro.clinician.network.json.v3.vidserver.Video> request = _connector.getVideoDetails(videoId);
        request.enqueue(new ConversionNetworkCallbacks<com.telvetro.clinician.network.json.v3.vidserver.Video, Video>(request, videoApiCallback) {
            @Override
            public void success(Response<com.telvetro.clinician.network.json.v3.vidserver.Video> response) {
                finish(new Video(response.body()));
            }
        });
    }

    /**
     * sortBy must be non-null, since getApiName runs while the request is being built and before
     * anything is enqueued. On success the response total replaces the shared library size and
     * each result becomes a Course.
     */
    public void listFilteredCourses(int page_size, int offset, String searchString, boolean includeCompliance,
                                    List<Long> filterCategoryList, Long stateFilter,
                                    Long disciplineFilter, Sort.Course sortBy,
                                    ApiCallback<List<Course>> requestCallback) {

        // A null or empty category list is logged as "null"; only the logging treats the two
        // alike.
        Log.i(TAG, "Fetching up to " + page_size + " Courses, offset by " + offset + " disc=" + (disciplineFilter != null ? disciplineFilter : "null") + " categories=" + ((filterCategoryList != null && filterCategoryList.size() > 0) ? filterCategoryList : "null"));
        ApiCall<Search> request = _connector.listFilteredCourses(page_size, offset, stateFilter, disciplineFilter, filterCategoryList, disciplineFilter, includeCompliance, searchString, sortBy.getApiName());
        request.enqueue(new ConversionNetworkCallbacks<Search, List<Course>>(request, requestCallback) {

            @Override
            public void success(Response<Search> response) {
                // Overwrites the value that doGetCourse may have set, so after a search
                // getCourseLibrarySize reports the search total.
                _courseLibrarySize = response.body().getTotal();
                List<Course> courses = new ArrayList<>();
                for (Search.Course item : response.body().getContent()) {
                    courses.add(new Course(item));
                }
                finish(courses);
            }
        });
    }

    /**
     * Starts a new plain Thread on each call and creates and starts the CourseLoader on it, so
     * this method returns at once. Whatever startLoading does synchronously, including any
     * progress callbacks it makes directly, runs on that background thread, not on the caller's.
     */
    public void loadAllCourseResources(long courseId, final CourseLoader.ProgressCallbacks progCallback) {
        Log.d(TAG, "Loading all resources for course " + courseId);
        new Thread() {
            @Override
            public void run() {
                new CourseLoader(courseId, progCallback, _connector).startLoading();
            }
        }.start();
    }

    /**
     * Retries are switched off for logout; setAllowRetries returns the same callback, so the flag
     * can be set inline inside the enqueue argument.
     */
    public void logout(ApiCallback<Void> requester) {
        Log.d(TAG, "Logging out");
        ApiCall<HashMap<String, Object>> request = _connector.logout();
        request.enqueue(new ConversionNetworkCallbacks<HashMap<String, Object>, Void>(request, requester) {
                            @Override
                            public void success(Response<HashMap<String, Object>> response) {
                                Log.d(TAG, "logout success:" + response.body().toString());
                                finish(null);
                            }
                        }.setAllowRetries(false)
        );
    }

    /**
     * Walks body, student track item, its details and then the student quiz id, checking each for
     * null. The new id is returned when all are present; otherwise 0 is returned and an error is
     * logged, so callers must treat 0 as "no new quiz".
     */
    public void retakeKTQuiz(long trackItemId, long trackTypeId, ApiCallback<Long> requester) {
        ApiCall<LmsTrackItem> request = _connector.postRetakeKTQuiz(trackItemId, trackTypeId);
        Log.d(TAG, "Retaking KT quiz in Segment for track_item_id=" + trackItemId);
        request.enqueue(new ConversionNetworkCallbacks<LmsTrackItem, Long>(request, requester) {
                            @Override
                            public void success(Response<LmsTrackItem> response) {
                                Long studentQuizId = 0L;
                                if (response.body() != null
                                        && response.body().getStudent_track_item() != null
                                        && response.body().getStudent_track_item().getStudent_track_item_details() != null
                                        && response.body().getStudent_track_item().getStudent_track_item_details().getStudent_quiz_id() != null) {
                                    studentQuizId = response.body().getStudent_track_item().getStudent_track_item_details().getStudent_quiz_id();
                                } else {
                                    Log.e(TAG, "error getting new student id after retaking quiz");
                                }
                                finish(studentQuizId);
                            }
                        }
        );
    }

    /**
     * The status flag in the reply decides the branch. Both outcomes reach the caller through
     * success with a User, so a failed login is not an error callback. Only the token's presence
     * is logged, never its value.
     */
    public void secureLogin(String email, String password, String token, ApiCallback<User> requester) {
        Log.d(TAG, "Secure Logging In with email=" + ((email != null) ? email : "null") + " token=" + ((token != null) ? "<set>" : "null"));

        ApiCall<HashMap<String, Object>> request = _connector.secureLogin(new Login.Request(email, password, token));

        request.enqueue(new ConversionNetworkCallbacks<HashMap<String, Object>, User>(request, requester) {
                            @Override
                            public void success(Response<HashMap<String, Object>> response) {
                                Gson gson = new Gson();
                                // The cast unboxes the Boolean parsed from JSON, so status must be
                                // present as a JSON boolean; an absent key makes this line throw.
                                boolean status = (boolean) response.body().get("status");
                                if (status) {
                                    // Inside a HashMap<String, Object> body, Gson parses the
                                    // nested msg object into a generic map. Turning it back into
                                    // JSON text and parsing that into Login.Data gives typed
                                    // getters.
                                    String msgJson = gson.toJson(response.body().get("msg"));
                                    Login.Data data = new Gson().fromJson(msgJson, Login.Data.class);

                                    // The token goes through the same serialization; a string
                                    // value comes back wrapped in quotes, which processJWT
                                    // removes.
                                    String jwt = gson.toJson(response.body().get("jwt"));
                                    if ((jwt != null) && (!jwt.isEmpty())) {
                                        processJWT(jwt);
                                    }

                                    // The user's state and discipline are stored app-wide before
                                    // finish, so code run from the caller's success callback
                                    // already sees these filters.
                                    ClinicianApp.setFilterState(data.getStateid());
                                    ClinicianApp.setFilterDiscipline(data.getDiscipline_id());
                                    finish(new User(data));
                                } else {
                                    // msg, err and reset_code are each turned into JSON text, so
                                    // string values keep their quotes. They are handed to User's
                                    // error constructor, and the caller must inspect that User to
                                    // learn the login failed.
                                    String msg = gson.toJson(response.body().get("msg"));
                                    String err = gson.toJson(response.body().get("err"));
                                    String code = gson.toJson(response.body().get("reset_code"));
                                    Log.e(TAG, "GOT error on login:" + err);
                                    finish(new User(err, msg, code));
                                }
                            }
                        }.setAllowRetries(false)
        );
    }

    /**
     * Asks the server to send a reset for this email, built by ResetPassword.createEmailRequest,
     * and forwards the RequestAccessCode reply unchanged.
     */
    public void sendPasswordResetRequest(String email, ApiCallback<ResetPassword.RequestAccessCode> requester) {
        Log.d(TAG, "sending password reset email:" + email);
        ApiCall<ResetPassword.RequestAccessCode> request = _connector.sendPasswordReset(ResetPassword.createEmailRequest(email));
        request.enqueue(new ConversionNetworkCallbacks<ResetPassword.RequestAccessCode, ResetPassword.RequestAccessCode>(request, requester) {
                            @Override
                            public void success(Response<ResetPassword.RequestAccessCode> response) {
                                finish(response.body());
                            }
                        }
        );
    }

    /**
     * Marks one knowledge-track item done with TRACK_TYPE_TRACK; the returned LmsItem is
     * discarded.
     */
    public void setTrackItemCompleted(long trackId, long trackItemId, ApiCallback<Void> requester) {
        ApiCall<LmsItem> request = _connector.completeKTItem(trackId, trackItemId, TRACK_TYPE_TRACK);
        Log.d(TAG, "Marking track: " + trackId + " item: " + trackItemId + " COMPLETED");
        request.enqueue(new ConversionNetworkCallbacks<LmsItem, Void>(request, requester) {
                            @Override
                            public void success(Response<LmsItem> response) {
                                finish(null);
                            }
                        }
        );
    }

    /**
     * Builds one submission for the whole quiz with an entry per question. Unanswered true/false,
     * radio, linear and multiple-choice questions are skipped, while free text and sorting are
     * always added. Example: three questions with one unanswered radio gives a submission of two
     * answers, and the caller gets null on success.
     */
    public void submitAllQuizAnswers(long studentQuizId, List<Question> questionList, ApiCallback<Void> requester) {
        LmsStudentQuizAnswer submission = new LmsStudentQuizAnswer(studentQuizId);
        Log.d(TAG, "submitAllQuizAnswers: Submitting answer Quiz ID:" + studentQuizId);
        for (Question question : questionList) {
            // getType must not be null, because a switch on a null enum throws
            // NullPointerException. Types without a case here add nothing to the submission.
            switch (question.getType()) {
                case TRUE_FALSE:
                    if (question.hasStudentAnswered()) {
                        boolean studentAnswer = false;
                        // A true/false question must hold exactly one Answer, whose chosen flag is
                        // the value sent; any other count logs an error and sends false.
                        if (question.getAnswers().size() != 1) {
                            Log.e(TAG, "problem with TF question, next call is expected to fail");
                        } else {
                            studentAnswer = question.getAnswers().get(0).studentChoseAnswer();
                        }
                        submission.addTrueFalseAnswer(question.getId(), studentAnswer);
                    } else {
                        Log.d(TAG, "True/False question not answered, id:" + question.getId());
                    }
                    break;
                case RADIO:
                    if (question.hasStudentAnswered()) {
                        submission.addRadioAnswer(question);
                    } else {
                        Log.d(TAG, "Radio question not answered, id:" + question.getId());
                    }
                    break;
                // Linear questions are sent through the radio path, so they are submitted in the
                // same single-choice form.
                case LINEAR:
                    if (question.hasStudentAnswered()) {
                        submission.addRadioAnswer(question);
                    } else {
                        Log.d(TAG, "Radio question not answered, id:" + question.getId());
                    }
                    break;
                case MULTIPLE_CHOICE:
                    if (question.hasStudentAnswered()) {
                        submission.addMultipleChoiceAnswer(question);
                    } else {
                        Log.d(TAG, "Multiple Choice question not answered, id:" + question.getId());
                    }
                    break;
                case FREE_TEXT:
                    // Free text takes the first answer's text; a null or empty answer list sends
                    // "", so the question is still submitted.
                    String resp = (question.getAnswers() != null && question.getAnswers().size() > 0 ? question.getAnswers().get(0).getStudentTextAnswer() : "");
                    submission.addFreeFormAnswer(question, resp);
                    break;
                case SORTING:
                    submission.addSortingAnswer(question);
                    break;
            }
        }
        ApiCall<LmsTrackItem> request = _connector.postKTQuizAnswer(submission);
        request.enqueue(new ConversionNetworkCallbacks<LmsTrackItem, Void>(request, requester) {
            @Override
            public void success(Response<LmsTrackItem> response) {
                Log.d(TAG, "got success response for Quiz ID:" + studentQuizId);
                finish(null);
            }
        });
    }

    /**
     * Submits one question without checking whether it was answered, then on success writes the
     * server's grading back into that question's Answer objects. The caller learns only that the
     * update finished and must read the results from the Question it passed.
     */
    public void submitKTAnswer(long studentQuizId, Question question, ApiCallback<Void> requester) {
        boolean studentAnswer = false;
        LmsStudentQuizAnswer submission = new LmsStudentQuizAnswer(studentQuizId);
        Log.d(TAG, "submitKTAnswer: Submitting answer for Question ID " + question.getId());
        switch (question.getType()) {
            case TRUE_FALSE:
                studentAnswer = false;
                if (question.getAnswers().size() != 1) {
                    Log.e(TAG, "problem with TF question, next call is expected to fail");
                } else {
                    studentAnswer = question.getAnswers().get(0).studentChoseAnswer();
                }
                submission.addTrueFalseAnswer(question.getId(), studentAnswer);
                break;
            case RADIO:
                submission.addRadioAnswer(question);
                break;
            case LINEAR:
                submission.addRadioAnswer(question);
                break;
            case MULTIPLE_CHOICE:
                submission.addMultipleChoiceAnswer(question);
                break;
            case FREE_TEXT:
                String resp = (question.getAnswers() != null && question.getAnswers().size() > 0 ? question.getAnswers().get(0).getStudentTextAnswer() : "");
                submission.addFreeFormAnswer(question, resp);
                break;
            case SORTING:
                submission.addSortingAnswer(question);
                break;
        }

        ApiCall<LmsTrackItem> request = _connector.postKTQuizAnswer(submission);
        request.enqueue(new ConversionNetworkCallbacks<LmsTrackItem, Void>(request, requester) {
            @Override
            public void success(Response<LmsTrackItem> response) {

                // A free-text question skips sorting and grading altogether.
                if (Question.Type.FREE_TEXT.equals(question.getType())) {
                    // free-text answers get no per-answer results applied
                    finish(null);
                    return;
                }

                // Sorts the question's own answer list in place by API sort key, ascending; keys
                // 3, 1, 2 become 1, 2, 3. The caller sees this new order afterwards.
                Collections.sort(question.getAnswers(), new Comparator<Answer>() {
                    @Override
                    public int compare(Answer lhs, Answer rhs) {
                        return lhs.getApiSortKey() - rhs.getApiSortKey();
                    }
                });

                // Results are parsed for this question's id only, and every lookup below goes by
                // answer id, so the order of answers does not affect matching.
                JsonKTQuizAnswer results = new JsonKTQuizAnswer(response.body(), question.getId());
                for (int i = 0; i < question.getAnswers().size(); i++) {
                    Answer answer = question.getAnswers().get(i);
                    JsonKTQuizAnswer.KTAnswer apiAnswer = results.getAPIAnswerById(answer.getId());
                    JsonKTQuizAnswer.KTStudentQuestionAnswer studentAnswer = results.getStudentAnswerById(answer.getId());
                    // reason is reset to "" for each answer, so one answer's reason never carries
                    // over to the next.
                    String reason = "";

                    // An answer with no match in the response is logged and left as it was, with
                    // no grading applied.
                    if (apiAnswer != null) {
                        switch (question.getType()) {
                            case FREE_TEXT:
                                break;
                            case RADIO:
                            case TRUE_FALSE:
                                answer.setCorrect(apiAnswer.shouldBeSelected());
                                // The chosen flag is overwritten from the server's record, and a
                                // missing student answer counts as not selected.
                                answer.setStudentChoseAnswer(studentAnswer != null && studentAnswer.isSelected());
                                reason = results.getReasonById(answer.getId());
                                // A reason is written only when non-empty, so an existing reason
                                // on the Answer survives an empty or missing one from the server.
                                if (reason != null && reason.length() > 0) {
                                    answer.setReason(reason);
                                }
                                answer.setCorrectSortKey(apiAnswer.getCorrectSortKey());
                                break;
                            case SORTING:
                                answer.setCorrect(apiAnswer.shouldBeSelected());
                                answer.setStudentChoseAnswer(studentAnswer != null && studentAnswer.isSelected());
                                reason = results.getReasonById(answer.getId());
                                if (reason != null && reason.length() > 0) {
                                    answer.setReason(reason);
                                }
                                answer.setCorrectSortKey(apiAnswer.getCorrectSortKey());
                                break;
                            case MULTIPLE_CHOICE:
                                answer.setCorrect(apiAnswer.shouldBeSelected());
                                answer.setStudentChoseAnswer(studentAnswer != null && studentAnswer.isSelected());
                                reason = results.getReasonById(answer.getId());
                                if (reason != null && reason.length() > 0) {
                                    answer.setReason(reason);
                                }
                                answer.setCorrectSortKey(apiAnswer.getCorrectSortKey());
                                break;
                            // Linear questions reach this branch, as no grading case covers them;
                            // their answers keep their local state.
                            default:
                                Log.e(TAG, "ERROR: No logic exists in NetworkManager:submitAnswer for responses of type " + question.getType());
                                break;
                        }
                    } else {
                        Log.e(TAG, "error processing question answer");
                    }
                }
                finish(null);
            }
        });
    }

    /**
     * Uses the same per-question rules as submitAllQuizAnswers but posts to the survey endpoint,
     * passing the quiz id both inside the submission and as a separate argument. The String reply
     * is ignored and the caller gets null.
     */
    public void submitSurvey(long studentQuizId, List<Question> questionList, ApiCallback<Void> requester) {
        LmsStudentQuizAnswer submission = new LmsStudentQuizAnswer(studentQuizId);
        Log.d(TAG, "submitAllQuizAnswers: Submitting answer Quiz ID:" + studentQuizId);
        for (Question question : questionList) {
            switch (question.getType()) {
                case TRUE_FALSE:
                    if (question.hasStudentAnswered()) {
                        boolean studentAnswer = false;
                        if (question.getAnswers().size() != 1) {
                            Log.e(TAG, "problem with TF question, next call is expected to fail");
                        } else {
                            studentAnswer = question.getAnswers().get(0).studentChoseAnswer();
                        }
                        submission.addTrueFalseAnswer(question.getId(), studentAnswer);
                    } else {
                        Log.d(TAG, "True/False question not answered, id:" + question.getId());
                    }
                    break;
                case RADIO:
                    if (question.hasStudentAnswered()) {
                        submission.addRadioAnswer(question);
                    } else {
                        Log.d(TAG, "Radio question not answered, id:" + question.getId());
                    }
                    break;
                case LINEAR:
                    if (question.hasStudentAnswered()) {
                        submission.addRadioAnswer(question);
                    } else {
                        Log.d(TAG, "Radio question not answered, id:" + question.getId());
                    }
                    break;
                case MULTIPLE_CHOICE:
                    if (question.hasStudentAnswered()) {
                        submission.addMultipleChoiceAnswer(question);
                    } else {
                        Log.d(TAG, "Multiple Choice question not answered, id:" + question.getId());
                    }
                    break;
                case FREE_TEXT:
                    String resp = (question.getAnswers() != null && question.getAnswers().size() > 0 ? question.getAnswers().get(0).getStudentTextAnswer() : "");
                    submission.addFreeFormAnswer(question, resp);
                    break;
                case SORTING:
                    submission.addSortingAnswer(question);
                    break;
            }
        }
        ApiCall<String> request = _connector.submitSurvey(submission, studentQuizId);
        request.enqueue(new ConversionNetworkCallbacks<String, Void>(request, requester) {
            @Override
            public void success(Response<String> response) {
                Log.d(TAG, "got success response for Survey ID:" + studentQuizId);
                finish(null);
            }
        });
    }

    /**
     * Packs the course id, segment, player position, seconds viewed and module into a TrackTime
     * and forwards the TrackTime the server returns.
     */
    public void trackTime(long courseId, long segmentID, int timeInPlayer, int totalSecondsViewed,
                          long moduleID, ApiCallback<TrackTime> requestCallback) {
        Log.d(TAG, "NetworkManager: studentCourseId:" + courseId + ", module/segment:" + moduleID + "/" +
                segmentID + ", playerTime:" + timeInPlayer + ", secondsViewed:" + totalSecondsViewed);
        TrackTime tracker = new TrackTime(courseId, segmentID, timeInPlayer, totalSecondsViewed, moduleID);
        ApiCall<TrackTime> request = _connector.trackTime(tracker);
        request.enqueue(new ConversionNetworkCallbacks<TrackTime, TrackTime>(request, requestCallback) {
            @Override
            public void success(Response<TrackTime> response) {
                finish(response.body());
            }
        });
    }

    /**
     * Adapts the callback of a request typed T into the caller's callback typed E. Subclasses
     * override success, convert the body and call finish; every error callback forwards the
     * original response unchanged. As an inner class it can reach the manager's fields, which is
     * how listing results update the library size and login reaches processJWT.
     */
    abstract class ConversionNetworkCallbacks<T, E> implements ApiCallback<T>, Cloneable {
        /**
         * The caller's callback, which receives converted results through finish and every error
         * directly.
         */
        private final ApiCallback<E> _passthru;
        /**
         * The request this callback was enqueued on, stored at construction and kept with the
         * callback.
         */
        private final ApiCall<T> _origRequest;
        /**
         * True by default; login and logout switch it off through setAllowRetries.
         */
        private boolean _allowRetries;

        public ConversionNetworkCallbacks(ApiCall<T> request, ApiCallback<E> passthru) {
            _origRequest = request;
            _passthru = passthru;
            _allowRetries = true;
        }


        /**
         * Error forwarders pass the raw response on untouched, so an error Response carries the
         * server body of type T even though the caller expects E.
         */
        @Override
        public void clientError(Response<?> response) {
            _passthru.clientError(response);
        }

        /**
         * Returns a shallow copy that shares the same caller callback and request, with its own
         * retry flag. Because the class implements Cloneable, Object.clone succeeds; null is
         * returned only if the copy cannot be made.
         */
        public ConversionNetworkCallbacks<T, E> clone(boolean allowRetries) {
            ConversionNetworkCallbacks<T, E> ret = null;
            try {
                Object temp = super.clone();

                if (temp instanceof ConversionNetworkCallbacks) {
                    ret = ((ConversionNetworkCallbacks<T, E>) temp).setAllowRetries(allowRetries);
                }

            } catch (CloneNotSupportedException e) {
            }
            return ret;
        }

        /**
         * Wraps the converted value in Response.success, so callers always receive a Response, and
         * a null payload arrives as a successful Response with a null body.
         */
        public void finish(E payload) {
            _passthru.success(Response.success(payload));
        }

        @Override
        public void networkError(IOException e) {
            _passthru.networkError(e);
        }

        @Override
        public void serverError(Response<?> response) {
            _passthru.serverError(response);
        }

        /**
         * Returns this rather than a copy, so it can be chained onto the anonymous class inside an
         * enqueue call.
         */
        public ConversionNetworkCallbacks<T, E> setAllowRetries(boolean allowRetries) {
            _allowRetries = allowRetries;
            return this;
        }

        @Override
        public void unauthenticated(Response<?> response) {
            _passthru.unauthenticated(response);
        }

        @Override
        public void unexpectedError(Throwable t) {
            _passthru.unexpectedError(t);
        }
    }
}

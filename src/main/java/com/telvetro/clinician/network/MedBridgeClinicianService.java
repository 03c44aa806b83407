package com.telvetro.clinician.network;

import com.telvetro.clinician.model.CheckSession;
import com.telvetro.clinician.model.ComplianceAuthorization;
import com.telvetro.clinician.model.EmailSource;
import com.telvetro.clinician.network.json.VersionCheck;
import com.telvetro.clinician.network.json.lms.LmsAttestationPost;
import com.telvetro.clinician.network.json.lms.LmsItem;
import com.telvetro.clinician.network.json.lms.LmsScores;
import com.telvetro.clinician.network.json.lms.LmsStudentQuizAnswer;
import com.telvetro.clinician.network.json.lms.LmsTrackItem;
import com.telvetro.clinician.network.json.lms.LmsTracksResponse;
import com.telvetro.clinician.network.json.student_quizzes.JsonGenericQuiz;
import com.telvetro.clinician.network.json.v2.JsonAccreditation;
import com.telvetro.clinician.network.json.v2.JsonFilterCategory;
import com.telvetro.clinician.network.json.v2.Login;
import com.telvetro.clinician.network.json.v3.JsonDiscipline;
import com.telvetro.clinician.network.json.v3.JsonInstructor;
import com.telvetro.clinician.network.json.v3.JsonState;
import com.telvetro.clinician.network.json.v3.courses.Details;
import com.telvetro.clinician.network.json.v3.courses.JsonSlide;
import com.telvetro.clinician.network.json.v3.courses.Search;
import com.telvetro.clinician.network.json.v3.courses.Structure;
import com.telvetro.clinician.network.json.v3.segments.Visit;
import com.telvetro.clinician.network.json.v3.student_course.HasCourse;
import com.telvetro.clinician.network.json.v3.student_course.MyCourses;
import com.telvetro.clinician.network.json.v3.student_course.Start;
import com.telvetro.clinician.network.json.v3.student_courses.TrackTime;
import com.telvetro.clinician.network.json.v3.vidserver.Video;
import com.telvetro.clinician.network.json.v4.ResetPassword;
import com.telvetro.core.network.ApiClient;
import com.telvetro.core.network.ApiCall;

import j.q.a;
import j.q.e_2;
import j.q.l;
import j.q.m;
import j.q.p;
import j.q.q;

import java.util.HashMap;
import java.util.List;

/**
 * Client for the clinician API. The connector interface maps each server path below, and every
 * path is written relative to the host fixed in create().
 */
public class MedBridgeClinicianService extends ApiClient {

    /**
     * Nothing here caches the connector, so each call goes through getRetrofit again. Keep the
     * result rather than calling this for every request.
     */
    public static ClinicianServiceConnector create() {
        return getRetrofit("https://api.education-platform.example").a(ClinicianServiceConnector.class);
    }

    public interface ClinicianServiceConnector {

        /**
         * Compare the returned status against the constants declared in VersionCheck.
         */
        @e_2("application/version")
        ApiCall<VersionCheck> versionCheck();

        @e_2("v2/accreditations")
        ApiCall<List<JsonAccreditation>> getAccreditationsList(@q("discipline") long discipline,
                                                               @q("state") long state);

        @e_2("v2/categories/category_group/{id}")
        ApiCall<List<JsonFilterCategory>> getFilterCategoryList(@p("id") long id);

        @e_2("v3/access/authorize")
        ApiCall<ComplianceAuthorization> getComplianceAuthorization(@q("session") String session,
                                                                    @q("after_sign_in") String afterSignIn);

        @e_2("v3/accreditations/for_course")
        ApiCall<JsonAccreditation> getCourseAccreditation(@q("course_id") long courseId,
                                                          @q("discipline") long discipline,
                                                          @q("state") long state);

        @e_2("v3/common/check_logged_in")
        ApiCall<CheckSession> checkSession();

        @e_2("v3/courses/details/{id}")
        ApiCall<Details> getCourseDetails(@p("id") long courseId);

        /**
         * Paged by limit and offset. The boxed Long filters can be null, unlike the primitive long
         * ids used by the other lookups.
         */
        @e_2("v3/courses/filter")
        ApiCall<Search> listFilteredCourses(@q("limit") int limit,
                                            @q("offset") int offset,
                                            @q("accreditation_state") Long accreditationState,
                                            @q("accreditation_discipline") Long accreditationDiscipline,
                                            @q("categories[]") List<Long> filterCategoryIds,
                                            @q("discipline_id") Long disciplineId,
                                            @q("include_compliance") boolean includeCompliance,
                                            @q("search") String search,
                                            @q("sort_by") String sortBy);

        @e_2("v3/courses/structure/{id}")
        ApiCall<Structure> getCourseStructure(@p("id") long courseId);

        @e_2("v3/disciplines")
        ApiCall<List<JsonDiscipline>> getDisciplineList();

        @e_2("v2/students/custom_signin")
        ApiCall<EmailSource> getEmailSource(@q("email") String email);

        @e_2("v3/track_items/{id}")
        ApiCall<JsonGenericQuiz> getGenericQuiz(@p("id") long trackItemId);

        @e_2("v3/instructors")
        ApiCall<List<JsonInstructor>> getInstructorList();

        @e_2("v3/segments/index/{id}")
        ApiCall<Structure.Module.Segment> getSegmentDetails(@p("id") long segmentId);

        @e_2("v3/segments/slides/{id}")
        ApiCall<List<JsonSlide>> getSlidesForSegment(@p("id") long segmentId);

        @e_2("v3/states")
        ApiCall<List<JsonState>> getStateList();

        @l("v3/student_course/start")
        ApiCall<Start> startCourse(@a Start.Request startRequest);

        /**
         * Only an offset is passed, so the page size is not chosen here. Advance the offset by the
         * number of items actually returned.
         */
        @e_2("v3/student_course/completed")
        ApiCall<MyCourses> getCoursesComplete(@q("offset") int offset,
                                              @q("include_compliance") boolean includeCompliance);

        /**
         * Pages the same way as getCoursesComplete.
         */
        @e_2("v3/student_course/inprogress")
        ApiCall<MyCourses> getCoursesInProgress(@q("offset") int offset,
                                                @q("include_compliance") boolean includeCompliance);

        @e_2("v3/student_course/student_has_course")
        ApiCall<HasCourse> checkHasCourse(@q("course_id") long courseId);

        /**
         * This path sits under the LMS player prefix rather than v3. The TrackTime model is both
         * the payload and the result type.
         */
        @m("lms-player/api/v1/player/student_course/position")
        ApiCall<TrackTime> trackTime(@a TrackTime studentCourseParams);

        @l("v3/segments/visited")
        ApiCall<Visit.Response> visitSegment(@a Visit.Post model);

        /**
         * The result is an untyped map, so callers read keys by name and cast the values
         * themselves.
         */
        @l("v2/students/logout")
        ApiCall<HashMap<String, Object>> logout();

        /**
         * Video ids are Strings here, unlike the long ids used elsewhere.
         */
        @e_2("vidserver/v3/{id}")
        ApiCall<Video> getVideoDetails(@p("id") String videoId);

        /**
         * ApiCall<Void> carries no body, so success shows only in the outcome of the call.
         * checkConfirmationCode works the same way.
         */
        @l("v2/students/has_accepted_terms")
        ApiCall<Void> acceptTerms();

        /**
         * Like logout, this returns an untyped map instead of a model.
         */
        @l("v4/sign_in/student_sign_in")
        ApiCall<HashMap<String, Object>> secureLogin(@a Login.Request authRequest);

        @e_2("v4/student/credential/reset_code")
        ApiCall<Void> checkConfirmationCode(@q("code") String code);

        /**
         * The result has the same type as the request model.
         */
        @l("v4/student/credential/send_reset_email")
        ApiCall<ResetPassword.RequestAccessCode> sendPasswordReset(@a ResetPassword.RequestAccessCode requestAccessCode);

        @l("v4/student/credential/reset_password")
        ApiCall<ResetPassword> doPasswordReset(@a ResetPassword.ChangePost body);

        // LMS endpoints
        @e_2("lms/api/v1/student/tracks")
        ApiCall<LmsTracksResponse> getKnowledgeTracks(@q("type") String type);

        @e_2("lms-player/api/v1/player/track_item/{track_item_id}")
        ApiCall<LmsTrackItem> getTrackItemDetails(@p("track_item_id") long trackItemId,
                                                  @q("track_type_id") long trackTypeId);

        @e_2("lms-player/api/v1/player/course/{student_course_id}/survey")
        ApiCall<LmsTrackItem> getCourseSurvey(@p("student_course_id") long studentCourseId);

        /**
         * Submission shares its path with getCourseSurvey. The student course id comes after the
         * body in the parameter list, and the result is a plain String.
         */
        @l("lms-player/api/v1/player/course/{student_course_id}/survey")
        ApiCall<String> submitSurvey(@a LmsStudentQuizAnswer studentQuizAnswer, @p("student_course_id") long studentCourseId);

        @l("lms-player/api/v1/player/quiz")
        ApiCall<LmsTrackItem> postKTQuizAnswer(@a LmsStudentQuizAnswer studentQuizAnswer);

        /**
         * One path slot takes either a course id or a track id. Pass the trackTypeId that matches
         * the id given.
         */
        @e_2("lms-player/api/v1/player/student_track/{course_or_track_id}")
        ApiCall<LmsItem> getStudentTrackInfo(@p("course_or_track_id") long courseOrTrackId,
                                             @q("track_type_id") long trackTypeId);

        @e_2("lms-player/api/v1/player/quiz/retake/track_item/{track_item_id}")
        ApiCall<LmsTrackItem> postRetakeKTQuiz(@p("track_item_id") long trackItemId,
                                        @q("track_type_id") long trackTypeId);

        @e_2("lms-player/api/v1/player/student_track/{student_track_id}/scores")
        ApiCall<LmsScores> getTrackScores(@p("student_track_id") long studentTrackId,
                                          @q("track_type_id") long trackTypeId);

        /**
         * Has the same route shape as completeCourseItem; only the placeholder names differ.
         */
        @m("lms-player/api/v1/player/student_track/{student_track_id}/complete_item/{track_item_id}")
        ApiCall<LmsItem> completeKTItem(@p("student_track_id") long studentTrackId,
                                        @p("track_item_id") long trackItemId,
                                        @q("track_type_id") long trackTypeId);

        /**
         * Shares completeKTItem's route, so a student course id and a segment id go into the track
         * and item slots.
         */
        @m("lms-player/api/v1/player/student_track/{student_course_id}/complete_item/{segment_id}")
        ApiCall<LmsItem> completeCourseItem(@p("student_course_id") long studentCourseId,
                                            @p("segment_id") long segmentId,
                                            @q("track_type_id") long trackTypeId);

        @e_2("lms-player/api/v1/player/compliance_course/{course_id}")
        ApiCall<Void> getTrackComplianceItem(@p("course_id") long courseId);

        @l("lms-player/api/v1/player/attestation/submit")
        ApiCall<Void> submitAttestation(@a LmsAttestationPost submit);

    }

}

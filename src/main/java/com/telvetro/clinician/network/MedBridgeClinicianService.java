/*
 * Builds a Retrofit client for the clinician API and declares its endpoints. create() finds the
 * base host in a system property, falling back to a built-in default, and passes it to the
 * inherited getRetrofit. Retrofit then generates an implementation of ClinicianServiceConnector.
 * Each connector method binds one HTTP verb and relative path to an ApiCall typed by the expected
 * response: @Path arguments fill the braces in the path, @Query arguments become query-string
 * parameters, and @Body objects are serialized as the request body. ResourceLoaderTask subclasses
 * build their requests from a connector passed into getTaskRequest.
 */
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

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.HashMap;
import java.util.List;

/**
 * Client for the clinician API. The connector interface maps each server path below, and every
 * path is written relative to the host create() takes from the BASE_URL_PROPERTY setting.
 */
public class MedBridgeClinicianService extends ApiClient {

    /** The setting (a system property) that points the app at another API server, such as one on this machine. */
    public static final String BASE_URL_PROPERTY = "clinician.api.url";

    /**
     * Reads the property on each call, so a value set later with System.setProperty affects
     * connectors created afterwards but not ones already built.
     */
    public static ClinicianServiceConnector create() {
        // The paths below have no leading slash, so Retrofit resolves them beneath any path
        // segment in the base URL rather than at the host root.
        return getRetrofit(System.getProperty(BASE_URL_PROPERTY, "https://api.education-platform.example")).create(ClinicianServiceConnector.class);
    }

    /**
     * Adding an endpoint only takes a new annotated method here, because Retrofit builds the
     * implementation at run time from the annotations.
     */
    public interface ClinicianServiceConnector {

        @GET("application/version")
        ApiCall<VersionCheck> versionCheck();

        /**
         * Both ids are primitive long, so both query parameters are always sent and neither can be
         * left out.
         */
        @GET("v2/accreditations")
        ApiCall<List<JsonAccreditation>> getAccreditationsList(@Query("discipline") long discipline,
                                                               @Query("state") long state);

        @GET("v2/categories/category_group/{id}")
        ApiCall<List<JsonFilterCategory>> getFilterCategoryList(@Path("id") long id);

        @GET("v3/access/authorize")
        ApiCall<ComplianceAuthorization> getComplianceAuthorization(@Query("session") String session,
                                                                    @Query("after_sign_in") String afterSignIn);

        /**
         * Returns one accreditation object, not a list, for the given course, discipline and
         * state.
         */
        @GET("v3/accreditations/for_course")
        ApiCall<JsonAccreditation> getCourseAccreditation(@Query("course_id") long courseId,
                                                          @Query("discipline") long discipline,
                                                          @Query("state") long state);

        @GET("v3/common/check_logged_in")
        ApiCall<CheckSession> checkSession();

        @GET("v3/courses/details/{id}")
        ApiCall<Details> getCourseDetails(@Path("id") long courseId);

        /**
         * The boxed Long filters, search and sortBy may be null to drop that parameter, while
         * limit, offset and includeCompliance are primitives and always sent. The categories[]
         * list becomes one parameter per element: ids 3 and 7 give two categories[] entries, and
         * an empty list adds none.
         */
        @GET("v3/courses/filter")
        ApiCall<Search> listFilteredCourses(@Query("limit") int limit,
                                            @Query("offset") int offset,
                                            @Query("accreditation_state") Long accreditationState,
                                            @Query("accreditation_discipline") Long accreditationDiscipline,
                                            @Query("categories[]") List<Long> filterCategoryIds,
                                            @Query("discipline_id") Long disciplineId,
                                            @Query("include_compliance") boolean includeCompliance,
                                            @Query("search") String search,
                                            @Query("sort_by") String sortBy);

        @GET("v3/courses/structure/{id}")
        ApiCall<Structure> getCourseStructure(@Path("id") long courseId);

        @GET("v3/disciplines")
        ApiCall<List<JsonDiscipline>> getDisciplineList();

        @GET("v2/students/custom_signin")
        ApiCall<EmailSource> getEmailSource(@Query("email") String email);

        @GET("v3/track_items/{id}")
        ApiCall<JsonGenericQuiz> getGenericQuiz(@Path("id") long trackItemId);

        @GET("v3/instructors")
        ApiCall<List<JsonInstructor>> getInstructorList();

        /**
         * Returns the same nested Structure.Module.Segment type found inside getCourseStructure
         * results, so one segment's data can be fetched without the whole course structure.
         */
        @GET("v3/segments/index/{id}")
        ApiCall<Structure.Module.Segment> getSegmentDetails(@Path("id") long segmentId);

        @GET("v3/segments/slides/{id}")
        ApiCall<List<JsonSlide>> getSlidesForSegment(@Path("id") long segmentId);

        @GET("v3/states")
        ApiCall<List<JsonState>> getStateList();

        @POST("v3/student_course/start")
        ApiCall<Start> startCourse(@Body Start.Request startRequest);

        /**
         * Pages by offset alone and sends no limit, unlike listFilteredCourses, so the server
         * decides the page size.
         */
        @GET("v3/student_course/completed")
        ApiCall<MyCourses> getCoursesComplete(@Query("offset") int offset,
                                              @Query("include_compliance") boolean includeCompliance);

        /**
         * Takes the same parameters as getCoursesComplete but reads the in-progress path.
         */
        @GET("v3/student_course/inprogress")
        ApiCall<MyCourses> getCoursesInProgress(@Query("offset") int offset,
                                                @Query("include_compliance") boolean includeCompliance);

        @GET("v3/student_course/student_has_course")
        ApiCall<HasCourse> checkHasCourse(@Query("course_id") long courseId);

        /**
         * Sends a PUT under the lms-player path, and the TrackTime object is both the request body
         * and the response type.
         */
        @PUT("lms-player/api/v1/player/student_course/position")
        ApiCall<TrackTime> trackTime(@Body TrackTime studentCourseParams);

        @POST("v3/segments/visited")
        ApiCall<Visit.Response> visitSegment(@Body Visit.Post model);

        /**
         * The reply is read into an untyped HashMap of String to Object, so callers look values up
         * by key and cast them.
         */
        @POST("v2/students/logout")
        ApiCall<HashMap<String, Object>> logout();

        /**
         * The video id is a String, unlike the long ids elsewhere, and Retrofit URL-encodes it
         * into the path as text.
         */
        @GET("vidserver/v3/{id}")
        ApiCall<Video> getVideoDetails(@Path("id") String videoId);

        /**
         * Typed ApiCall<Void>, so no response body is read and success shows only through the
         * response status.
         */
        @POST("v2/students/has_accepted_terms")
        ApiCall<Void> acceptTerms();

        /**
         * Sends Login.Request as the body; like logout, the reply is an untyped HashMap.
         */
        @POST("v4/sign_in/student_sign_in")
        ApiCall<HashMap<String, Object>> secureLogin(@Body Login.Request authRequest);

        /**
         * Sends the reset code as a query parameter on a GET; with a Void type, only the status
         * carries the outcome.
         */
        @GET("v4/student/credential/reset_code")
        ApiCall<Void> checkConfirmationCode(@Query("code") String code);

        /**
         * The same ResetPassword.RequestAccessCode type serves as both request body and response.
         */
        @POST("v4/student/credential/send_reset_email")
        ApiCall<ResetPassword.RequestAccessCode> sendPasswordReset(@Body ResetPassword.RequestAccessCode requestAccessCode);

        @POST("v4/student/credential/reset_password")
        ApiCall<ResetPassword> doPasswordReset(@Body ResetPassword.ChangePost body);

        // LMS endpoints
        @GET("lms/api/v1/student/tracks")
        ApiCall<LmsTracksResponse> getKnowledgeTracks(@Query("type") String type);

        /**
         * trackItemId goes into the path and trackTypeId into the query, the same split used by
         * the other lms-player track calls.
         */
        @GET("lms-player/api/v1/player/track_item/{track_item_id}")
        ApiCall<LmsTrackItem> getTrackItemDetails(@Path("track_item_id") long trackItemId,
                                                  @Query("track_type_id") long trackTypeId);

        /**
         * Issues a GET on the same path that submitSurvey POSTs to.
         */
        @GET("lms-player/api/v1/player/course/{student_course_id}/survey")
        ApiCall<LmsTrackItem> getCourseSurvey(@Path("student_course_id") long studentCourseId);

        /**
         * The body parameter comes before the path parameter, but Retrofit binds by annotation, so
         * the order has no effect. The reply is typed as a plain String.
         */
        @POST("lms-player/api/v1/player/course/{student_course_id}/survey")
        ApiCall<String> submitSurvey(@Body LmsStudentQuizAnswer studentQuizAnswer, @Path("student_course_id") long studentCourseId);

        @POST("lms-player/api/v1/player/quiz")
        ApiCall<LmsTrackItem> postKTQuizAnswer(@Body LmsStudentQuizAnswer studentQuizAnswer);

        @GET("lms-player/api/v1/player/student_track/{course_or_track_id}")
        ApiCall<LmsItem> getStudentTrackInfo(@Path("course_or_track_id") long courseOrTrackId,
                                             @Query("track_type_id") long trackTypeId);

        /**
         * Issued as a GET even though its name starts with post, with ids placed as in
         * getTrackItemDetails.
         */
        @GET("lms-player/api/v1/player/quiz/retake/track_item/{track_item_id}")
        ApiCall<LmsTrackItem> postRetakeKTQuiz(@Path("track_item_id") long trackItemId,
                                        @Query("track_type_id") long trackTypeId);

        /**
         * Returns LmsScores, which holds per-item LmsScore entries plus an average.
         */
        @GET("lms-player/api/v1/player/student_track/{student_track_id}/scores")
        ApiCall<LmsScores> getTrackScores(@Path("student_track_id") long studentTrackId,
                                          @Query("track_type_id") long trackTypeId);

        /**
         * Sends a PUT with two path ids and trackTypeId as a query parameter, and returns an
         * LmsItem like getStudentTrackInfo.
         */
        @PUT("lms-player/api/v1/player/student_track/{student_track_id}/complete_item/{track_item_id}")
        ApiCall<LmsItem> completeKTItem(@Path("student_track_id") long studentTrackId,
                                        @Path("track_item_id") long trackItemId,
                                        @Query("track_type_id") long trackTypeId);

        /**
         * Uses the same URL template as completeKTItem with the placeholders renamed, so both
         * build identical requests from the same numbers and differ only in which ids the caller
         * passes.
         */
        @PUT("lms-player/api/v1/player/student_track/{student_course_id}/complete_item/{segment_id}")
        ApiCall<LmsItem> completeCourseItem(@Path("student_course_id") long studentCourseId,
                                            @Path("segment_id") long segmentId,
                                            @Query("track_type_id") long trackTypeId);

        @GET("lms-player/api/v1/player/compliance_course/{course_id}")
        ApiCall<Void> getTrackComplianceItem(@Path("course_id") long courseId);

        /**
         * Posts an LmsAttestationPost as the body and reads no reply body (Void).
         */
        @POST("lms-player/api/v1/player/attestation/submit")
        ApiCall<Void> submitAttestation(@Body LmsAttestationPost submit);

    }

}

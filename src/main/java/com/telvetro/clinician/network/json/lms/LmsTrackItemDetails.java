/*
 * Mutable holder for the settings and content of one item: score and time settings, a retake
 * setting, shuffle and display flags, quiz items, file and video names, attestation answers,
 * descriptive text, and nested objects for course info, the track and a related
 * LmsStudentTrackItem. Which fields are filled depends entirely on the data supplied; the class
 * never checks that they fit together and never derives one from another. Through
 * student_track_item an instance reaches LmsStudentTrackItem and, from there,
 * LmsStudentTrackItemDetails, so one object can carry both the item's settings and a progress
 * record.
 */
package com.telvetro.clinician.network.json.lms;

import java.util.List;

public final class LmsTrackItemDetails {
   /**
    * Integer rather than Boolean, and the code gives no meaning to particular values, so callers
    * comparing it must handle null as well as each number they expect.
    */
   private Integer allow_retake;
   private List<LmsAttestation> attestation_answers;
   private LmsCourseInfo course_info;
   /**
    * A String, not a Date; any parsing is left to callers.
    */
   private String date;
   private String description;
   private String file_name;
   private Boolean grade_at_end;
   private Long id;
   private String instructions;
   /**
    * min_score and time_limit are boxed Integers that stay null when unset; unboxing them, as in a
    * comparison like score >= getMin_score(), throws NullPointerException in that case.
    */
   private Integer min_score;
   private String name;
   /**
    * Stored as a single opaque String; this class does not parse it.
    */
   private String properties;
   private String purpose;
   private List<LmsQuizItem> quiz_items;
   private Boolean show_answers;
   private Boolean show_correct_response;
   private Boolean show_timer;
   /**
    * The only primitive flag: when unset it reads false, whereas show_answers, show_timer,
    * single_page and the other Boolean flags read null and need a null check.
    */
   private boolean shuffle_questions;
   private String signed_url;
   private Boolean single_page;
   /**
    * Nested progress record that is null when absent, so reading
    * getStudent_track_item().getStudent_track_item_details() needs a null check at each step.
    */
   private LmsStudentTrackItem student_track_item;
   private String terms;
   private Integer time_limit;
   private String token;
   private LmsTrack track;
   private String video_name;

   public final Integer getAllow_retake() {
      return this.allow_retake;
   }

   public final List<LmsAttestation> getAttestation_answers() {
      return this.attestation_answers;
   }

   public final LmsCourseInfo getCourse_info() {
      return this.course_info;
   }

   public final String getDate() {
      return this.date;
   }

   public final String getDescription() {
      return this.description;
   }

   public final String getFile_name() {
      return this.file_name;
   }

   public final Boolean getGrade_at_end() {
      return this.grade_at_end;
   }

   public final Long getId() {
      return this.id;
   }

   public final String getInstructions() {
      return this.instructions;
   }

   public final Integer getMin_score() {
      return this.min_score;
   }

   public final String getName() {
      return this.name;
   }

   public final String getProperties() {
      return this.properties;
   }

   public final String getPurpose() {
      return this.purpose;
   }

   /**
    * Returns the stored list itself, or null; edits made to it change this object's contents.
    */
   public final List<LmsQuizItem> getQuiz_items() {
      return this.quiz_items;
   }

   public final Boolean getShow_answers() {
      return this.show_answers;
   }

   public final Boolean getShow_correct_response() {
      return this.show_correct_response;
   }

   public final Boolean getShow_timer() {
      return this.show_timer;
   }

   /**
    * Returns a primitive boolean, so it never throws on unboxing, unlike getShow_timer() or
    * getSingle_page().
    */
   public final boolean getShuffle_questions() {
      return this.shuffle_questions;
   }

   public final String getSigned_url() {
      return this.signed_url;
   }

   public final Boolean getSingle_page() {
      return this.single_page;
   }

   public final LmsStudentTrackItem getStudent_track_item() {
      return this.student_track_item;
   }

   public final String getTerms() {
      return this.terms;
   }

   public final Integer getTime_limit() {
      return this.time_limit;
   }

   public final String getToken() {
      return this.token;
   }

   public final LmsTrack getTrack() {
      return this.track;
   }

   public final String getVideo_name() {
      return this.video_name;
   }

   public final void setAllow_retake(Integer allow_retake) {
      this.allow_retake = allow_retake;
   }

   public final void setAttestation_answers(List<LmsAttestation> attestation_answers) {
      this.attestation_answers = attestation_answers;
   }

   public final void setCourse_info(LmsCourseInfo course_info) {
      this.course_info = course_info;
   }

   public final void setDate(String date) {
      this.date = date;
   }

   public final void setDescription(String description) {
      this.description = description;
   }

   public final void setFile_name(String file_name) {
      this.file_name = file_name;
   }

   public final void setGrade_at_end(Boolean grade_at_end) {
      this.grade_at_end = grade_at_end;
   }

   public final void setId(Long id) {
      this.id = id;
   }

   public final void setInstructions(String instructions) {
      this.instructions = instructions;
   }

   public final void setMin_score(Integer min_score) {
      this.min_score = min_score;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final void setProperties(String properties) {
      this.properties = properties;
   }

   public final void setPurpose(String purpose) {
      this.purpose = purpose;
   }

   public final void setQuiz_items(List<LmsQuizItem> quiz_items) {
      this.quiz_items = quiz_items;
   }

   public final void setShow_answers(Boolean show_answers) {
      this.show_answers = show_answers;
   }

   public final void setShow_correct_response(Boolean show_correct_response) {
      this.show_correct_response = show_correct_response;
   }

   public final void setShow_timer(Boolean show_timer) {
      this.show_timer = show_timer;
   }

   public final void setShuffle_questions(boolean shuffle_questions) {
      this.shuffle_questions = shuffle_questions;
   }

   public final void setSigned_url(String signed_url) {
      this.signed_url = signed_url;
   }

   public final void setSingle_page(Boolean single_page) {
      this.single_page = single_page;
   }

   public final void setStudent_track_item(LmsStudentTrackItem student_track_item) {
      this.student_track_item = student_track_item;
   }

   public final void setTerms(String terms) {
      this.terms = terms;
   }

   public final void setTime_limit(Integer time_limit) {
      this.time_limit = time_limit;
   }

   public final void setToken(String token) {
      this.token = token;
   }

   public final void setTrack(LmsTrack track) {
      this.track = track;
   }

   public final void setVideo_name(String video_name) {
      this.video_name = video_name;
   }
}

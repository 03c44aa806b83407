/*
 * Mutable holder for a flat set of optional values: ids, names, a completion time stored both as a
 * Date and as a String, scores and counts, flags, and a list of LmsStudentQuestionAnswer. Each
 * setter stores its argument as given, and each getter returns the stored reference, including the
 * list, so changes a caller makes to that list show through this object. Every field is a boxed
 * type or String that starts as null, and no value is derived from another.
 */
package com.telvetro.clinician.network.json.lms;

import java.util.Date;
import java.util.List;

public final class LmsStudentTrackItemDetails {
   private Long answer_id;
   private String answer_text;
   /**
    * completed_at and completion_date are set independently; setting one leaves the other
    * unchanged, so they can disagree or one can be null while the other is set.
    */
   private Date completed_at;
   private String completion_date;
   private Long completion_percentage;
   private String first_name;
   private Long id;
   /**
    * Its accessors are named is_completed() and set_completed() rather than the getX/setX form the
    * other fields use, so code looking for getIs_completed or setIs_completed will not find them.
    */
   private Boolean is_completed;
   private String last_name;
   private Boolean last_visited;
   private Long module_id;
   /**
    * num_correct, score and total are stored as given; nothing here checks that num_correct is at
    * most total or computes score from them.
    */
   private Integer num_correct;
   private Boolean passed;
   private Long position;
   private Integer score;
   private Long seconds_viewed;
   private Long student_course_id;
   private List<LmsStudentQuestionAnswer> student_question_answers;
   private Long student_quiz_id;
   private Integer total;

   public final Long getAnswer_id() {
      return this.answer_id;
   }

   public final String getAnswer_text() {
      return this.answer_text;
   }

   public final Date getCompleted_at() {
      return this.completed_at;
   }

   public final String getCompletion_date() {
      return this.completion_date;
   }

   public final Long getCompletion_percentage() {
      return this.completion_percentage;
   }

   public final String getFirst_name() {
      return this.first_name;
   }

   public final Long getId() {
      return this.id;
   }

   public final String getLast_name() {
      return this.last_name;
   }

   public final Boolean getLast_visited() {
      return this.last_visited;
   }

   public final Long getModule_id() {
      return this.module_id;
   }

   public final Integer getNum_correct() {
      return this.num_correct;
   }

   public final Boolean getPassed() {
      return this.passed;
   }

   public final Long getPosition() {
      return this.position;
   }

   public final Integer getScore() {
      return this.score;
   }

   public final Long getSeconds_viewed() {
      return this.seconds_viewed;
   }

   public final Long getStudent_course_id() {
      return this.student_course_id;
   }

   /**
    * Returns the same list object that was stored, or null if none was set, so callers should
    * check for null before iterating.
    */
   public final List<LmsStudentQuestionAnswer> getStudent_question_answers() {
      return this.student_question_answers;
   }

   public final Long getStudent_quiz_id() {
      return this.student_quiz_id;
   }

   public final Integer getTotal() {
      return this.total;
   }

   /**
    * Returns Boolean, so using the result directly in an if statement unboxes it and throws
    * NullPointerException when the field was never set.
    */
   public final Boolean is_completed() {
      return this.is_completed;
   }

   public final void setAnswer_id(Long answer_id) {
      this.answer_id = answer_id;
   }

   public final void setAnswer_text(String answer_text) {
      this.answer_text = answer_text;
   }

   public final void setCompleted_at(Date completed_at) {
      this.completed_at = completed_at;
   }

   public final void setCompletion_date(String completion_date) {
      this.completion_date = completion_date;
   }

   public final void setCompletion_percentage(Long completion_percentage) {
      this.completion_percentage = completion_percentage;
   }

   public final void setFirst_name(String first_name) {
      this.first_name = first_name;
   }

   public final void setId(Long id) {
      this.id = id;
   }

   public final void setLast_name(String last_name) {
      this.last_name = last_name;
   }

   public final void setLast_visited(Boolean last_visited) {
      this.last_visited = last_visited;
   }

   public final void setModule_id(Long module_id) {
      this.module_id = module_id;
   }

   public final void setNum_correct(Integer num_correct) {
      this.num_correct = num_correct;
   }

   public final void setPassed(Boolean passed) {
      this.passed = passed;
   }

   public final void setPosition(Long position) {
      this.position = position;
   }

   public final void setScore(Integer score) {
      this.score = score;
   }

   public final void setSeconds_viewed(Long seconds_viewed) {
      this.seconds_viewed = seconds_viewed;
   }

   public final void setStudent_course_id(Long student_course_id) {
      this.student_course_id = student_course_id;
   }

   public final void setStudent_question_answers(List<LmsStudentQuestionAnswer> student_question_answers) {
      this.student_question_answers = student_question_answers;
   }

   public final void setStudent_quiz_id(Long student_quiz_id) {
      this.student_quiz_id = student_quiz_id;
   }

   public final void setTotal(Integer total) {
      this.total = total;
   }

   public final void set_completed(Boolean is_completed) {
      this.is_completed = is_completed;
   }
}

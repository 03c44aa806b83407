/*
 * Mutable holder of a track's descriptive values: id, name, cover photo, creator names, item
 * count, level, node and type ids, and publish and archive state. Every field is boxed or a String
 * and stays null until set, and no value is derived from another.
 */
package com.telvetro.clinician.network.json.lms;

public final class LmsTrackSummary {
   /**
    * archived and archived_at are set independently, so one can be true while the other is null,
    * or the reverse.
    */
   private Boolean archived;
   private String archived_at;
   private String cover_photo;
   /**
    * created_at and archived_at are Strings here, while LmsStudentTrackSummary keeps created_at as
    * a Date, so values from the two classes cannot be compared without parsing.
    */
   private String created_at;
   private String creator_firstname;
   private String creator_lastname;
   private Long id;
   /**
    * Held as given; nothing compares it with the length of any item list.
    */
   private Long item_count;
   private Long level;
   private String name;
   private Long node_id;
   /**
    * Boolean, so a missing value is null rather than false, and an if test on getPublished()
    * throws NullPointerException in that case.
    */
   private Boolean published;
   private Long track_type_id;

   public final Boolean getArchived() {
      return this.archived;
   }

   public final String getArchived_at() {
      return this.archived_at;
   }

   public final String getCover_photo() {
      return this.cover_photo;
   }

   public final String getCreated_at() {
      return this.created_at;
   }

   public final String getCreator_firstname() {
      return this.creator_firstname;
   }

   public final String getCreator_lastname() {
      return this.creator_lastname;
   }

   public final Long getId() {
      return this.id;
   }

   public final Long getItem_count() {
      return this.item_count;
   }

   public final Long getLevel() {
      return this.level;
   }

   public final String getName() {
      return this.name;
   }

   public final Long getNode_id() {
      return this.node_id;
   }

   public final Boolean getPublished() {
      return this.published;
   }

   public final Long getTrack_type_id() {
      return this.track_type_id;
   }

   public final void setArchived(Boolean archived) {
      this.archived = archived;
   }

   public final void setArchived_at(String archived_at) {
      this.archived_at = archived_at;
   }

   public final void setCover_photo(String cover_photo) {
      this.cover_photo = cover_photo;
   }

   public final void setCreated_at(String created_at) {
      this.created_at = created_at;
   }

   public final void setCreator_firstname(String creator_firstname) {
      this.creator_firstname = creator_firstname;
   }

   public final void setCreator_lastname(String creator_lastname) {
      this.creator_lastname = creator_lastname;
   }

   public final void setId(Long id) {
      this.id = id;
   }

   public final void setItem_count(Long item_count) {
      this.item_count = item_count;
   }

   public final void setLevel(Long level) {
      this.level = level;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final void setNode_id(Long node_id) {
      this.node_id = node_id;
   }

   public final void setPublished(Boolean published) {
      this.published = published;
   }

   public final void setTrack_type_id(Long track_type_id) {
      this.track_type_id = track_type_id;
   }
}

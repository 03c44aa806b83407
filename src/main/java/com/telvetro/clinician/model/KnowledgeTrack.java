/*
 * Converts an LMS item into a learning track of sections, each holding ordered track items plus
 * the learner's progress records. The constructor copies the track's fields and wraps each
 * section, which in turn wraps and sorts its items. It then sorts the sections by sort key and,
 * for a sequential track, locks the items after the first incomplete one, across section
 * boundaries. Completion and lock state are read back through Section and TrackItem. Parceling
 * carries only the id.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvetro.clinician.network.json.lms.LmsItem;
import com.telvetro.clinician.network.json.lms.LmsSection;
import com.telvetro.clinician.network.json.lms.LmsStudentTrack;
import com.telvetro.clinician.network.json.lms.LmsStudentTrackItem;
import com.telvetro.clinician.network.json.lms.LmsTrackItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class KnowledgeTrack implements Parcelable {
    public static final Parcelable.Creator<KnowledgeTrack> CREATOR = new Parcelable.Creator<KnowledgeTrack>() {
        public KnowledgeTrack createFromParcel(Parcel in) {
            return new KnowledgeTrack(in);
        }

        public KnowledgeTrack[] newArray(int size) {
            return new KnowledgeTrack[size];
        }
    };
    private long id;
    private String name;
    private String description;
    private int min_score;
    /**
     * Stored as 1 or 0 from the source boolean; isSequential treats any nonzero value as true.
     */
    private int sequential;
    private int favorited;
    private StudentTrack student_track;
    private List<Section> sections;

    public String getDescription() {
        return this.description;
    }

    public long getId() {
        return this.id;
    }

    public int getMinScore() {
        return this.min_score;
    }

    public String getName() {
        return this.name;
    }

    public List<Section> getSections() {
        return this.sections;
    }

    public StudentTrack getStudentTrack() {
        return this.student_track;
    }

    public boolean isSequential() {
        return this.sequential != 0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only the id is written, and the parcel constructor reads only the id, so after a round trip
     * name, description, sections and student_track are null and the ints are 0.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.id);
    }

    public KnowledgeTrack(LmsItem lmsItem) {
        this.id = lmsItem.getTrack().getId();
        this.name = lmsItem.getTrack().getName();
        this.description = lmsItem.getTrack().getDescription();
        this.min_score = lmsItem.getTrack().getMin_score();
        this.sequential = lmsItem.getTrack().getSequential() ? 1 : 0;
        // The LMS track must supply a student track and a section list, since both are used
        // directly here.
        this.student_track = new StudentTrack(lmsItem.getTrack().getStudent_track());
        this.sections = new ArrayList();
        for (LmsSection section : lmsItem.getTrack().getSections()) {
            this.sections.add(new Section(section));
        }
        // Orders sections by ascending sort key; equal keys compare as 0, and because
        // Collections.sort is stable such sections keep their LMS order.
        Collections.sort(this.sections, new Comparator<Section>() {
            public int compare(Section o1, Section o2) {
                if (o1.getSort_key() < o2.getSort_key()) {
                    return -1;
                }
                if (o2.getSort_key() < o1.getSort_key()) {
                    return 1;
                }
                return 0;
            }
        });
        // in a sequential track, every item after the first incomplete one is locked
        if (isSequential()) {
            // Runs after both sorts, so "after" means display order. Example: a section with items
            // a (done), b (not done) and c (done), then a section with d: a and b stay unlocked,
            // while c and d are locked even though c is complete.
            Iterator<Section> it = this.sections.iterator();
            // Carried across sections rather than reset for each one, so a single incomplete item
            // locks every later section too.
            boolean isLocked = false;
            while (it.hasNext()) {
                for (TrackItem item : it.next().track_items) {
                    if (isLocked) {
                        item.locked = 1;
                    } else if (!item.isCompleted()) {
                        isLocked = true;
                    }
                }
            }
        }
    }

    private KnowledgeTrack(Parcel in) {
        this.id = in.readLong();
    }

    public static class Section {
        private long id;
        private String description;
        private String name;
        private int days_to_complete;
        private int sort_key;
        private List<TrackItem> track_items;

        /**
         * Items are wrapped and sorted by ascending sort key, as sections are; a null or empty
         * source list leaves an empty list. days_to_complete is not set here and stays 0.
         */
        public Section(LmsSection lmsSection) {
            this.id = lmsSection.getId();
            this.description = lmsSection.getDesc();
            this.sort_key = lmsSection.getSort_key();
            this.name = lmsSection.getTitle();
            this.track_items = new ArrayList();
            if (lmsSection.getTrack_items() != null && lmsSection.getTrack_items().size() > 0) {
                for (LmsTrackItem item : lmsSection.getTrack_items()) {
                    this.track_items.add(new TrackItem(item));
                }
                Collections.sort(this.track_items, new Comparator<TrackItem>() {
                    public int compare(TrackItem o1, TrackItem o2) {
                        if (o1.getSort_key() < o2.getSort_key()) {
                            return -1;
                        }
                        if (o2.getSort_key() < o1.getSort_key()) {
                            return 1;
                        }
                        return 0;
                    }
                });
            }
        }

        public int getDays_to_complete() {
            return this.days_to_complete;
        }

        public String getDescription() {
            return this.description;
        }

        public long getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public int getSort_key() {
            return this.sort_key;
        }

        public List<TrackItem> getTrack_items() {
            return this.track_items;
        }

        /**
         * True for a section with no items; otherwise true only when every item reports complete.
         */
        public boolean isCompleted() {
            for (TrackItem e : this.track_items) {
                if (!e.isCompleted()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True only when every item is locked, and also true for an empty section; a single
         * unlocked item makes the section unlocked.
         */
        public boolean isLocked() {
            for (TrackItem e : this.track_items) {
                if (!e.isLocked()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Replaces the item list without sorting it again or re-running the lock pass.
         */
        protected void setTrackItems(List<TrackItem> ti) {
            this.track_items = ti;
        }

        /**
         * track_items stays null here, so setTrackItems must be called before isCompleted or
         * isLocked, which iterate it.
         */
        public Section() {
        }
    }

    public static class TrackItem {
        private long id;
        private String name;
        private String type;
        private String description;
        private long type_id;
        private String image_filepath;
        private StudentTrackItem student_track_item;
        private StudentItem student_item;
        private int sort_key;
        private int allow_retake;
        private int optional;
        /**
         * 0 unless the enclosing track's sequential pass sets it to 1; nothing else changes it.
         */
        private int locked;
        private String subscription_error_message;

        /**
         * optional becomes 1 or 0; when track_item_details is missing, description stays null and
         * allow_retake stays 0, and a null allow_retake also becomes 0.
         */
        public TrackItem(LmsTrackItem lmsTrackItem) {
            this.id = lmsTrackItem.getId();
            this.name = lmsTrackItem.getName();
            this.type = lmsTrackItem.getType();
            this.type_id = lmsTrackItem.getType_id();
            this.sort_key = lmsTrackItem.getSort_key();
            this.optional = lmsTrackItem.getOptional() ? 1 : 0;
            this.subscription_error_message = lmsTrackItem.getSubscription_error_message();
            if (lmsTrackItem.getTrack_item_details() != null) {
                this.description = lmsTrackItem.getTrack_item_details().getDescription();
                Integer retake = lmsTrackItem.getTrack_item_details().getAllow_retake();
                this.allow_retake = retake != null ? retake : 0;
            }
            if (lmsTrackItem.getThumbnail() != null) {
                this.image_filepath = lmsTrackItem.getThumbnail();
            }
            // Both progress objects wrap the same LMS student track item, so they share its id and
            // completed_at; only StudentItem adds the completion percentage. The source must
            // supply this item, since both constructors read it directly.
            this.student_track_item = new StudentTrackItem(lmsTrackItem.getStudent_track_item());
            this.student_item = new StudentItem(lmsTrackItem.getStudent_track_item());
        }

        public int getAllow_retake() {
            return this.allow_retake;
        }

        public String getDescription() {
            return this.description;
        }

        public long getId() {
            return this.id;
        }

        public String getImageFilepath() {
            return this.image_filepath;
        }

        public String getName() {
            return this.name;
        }

        public int getOptional() {
            return this.optional;
        }

        /**
         * Returns the stored percentage, or 0 when student_item is null, which only the
         * no-argument constructor leaves it.
         */
        public int getProgress() {
            if (this.student_item != null) {
                return this.student_item.percentage_of_completion;
            }
            return 0;
        }

        public int getSort_key() {
            return this.sort_key;
        }

        public StudentItem getStudent_item() {
            return this.student_item;
        }

        public StudentTrackItem getStudent_track_item() {
            return this.student_track_item;
        }

        public String getSubscriptionErrorMessage() {
            return this.subscription_error_message;
        }

        public String getType() {
            return this.type;
        }

        public long getTypeId() {
            return this.type_id;
        }

        public boolean hasSubscriptionErrorMessage() {
            return this.subscription_error_message != null && this.subscription_error_message.length() > 0;
        }

        public boolean hasThumbnail() {
            return this.image_filepath != null && this.image_filepath.length() > 0;
        }

        /**
         * Course items check the completion date on student_item, all other types the one on
         * student_track_item. As built both dates are the same, but setStudentTrackItem can
         * replace only the latter. A missing record counts as not completed.
         */
        public boolean isCompleted() {
            boolean completed = true;
            if ("Course".equals(this.type)) {
                if (this.student_item == null || this.student_item.getCompletedAt() == null) {
                    completed = false;
                }
                return completed;
            } else if (this.student_track_item == null || this.student_track_item.getCompletedAt() == null) {
                return false;
            } else {
                return true;
            }
        }

        public boolean isDesktopOnly() {
            // True for any type outside these ten names, null included, because each constant is
            // the receiver of its equals call; matching is exact and case-sensitive.
            return (!"Pathology".equals(this.type) && !"Course".equals(this.type) && !"Text and Links".equals(this.type) && !"File".equals(this.type) && !"Video".equals(this.type) && !"CustomCourse".equals(this.type) && !"Attestation".equals(this.type) && !"Event".equals(this.type) && !"Quiz".equals(this.type) && !"Survey".equals(this.type));
        }

        public boolean isLocked() {
            return this.locked != 0;
        }

        public boolean isOptional() {
            return this.optional != 0;
        }

        public boolean isStarted() {
            // Started means a completion percentage above 0, so an item can be completed yet not
            // started when its percentage is 0.
            return this.student_item != null && this.student_item.percentage_of_completion > 0;
        }

        protected void setStudentTrackItem(StudentTrackItem sti) {
            this.student_track_item = sti;
        }

        public TrackItem() {
        }
    }

    protected static class StudentTrackItem {
        private long id;
        private float score;
        private Date completed_at;

        /**
         * Copies only the id and completion date; score is never set and stays 0.
         */
        public StudentTrackItem(LmsStudentTrackItem lmsStudentTrackItem) {
            this.id = lmsStudentTrackItem.getStudent_track_item_id();
            this.completed_at = lmsStudentTrackItem.getCompleted_at();
        }

        protected Date getCompletedAt() {
            return this.completed_at;
        }
    }

    private static class StudentItem {
        private long id;
        private float score;
        private Date completed_at;
        private int percentage_of_completion;

        public StudentItem(LmsStudentTrackItem lmsStudentTrackItem) {
            this.id = lmsStudentTrackItem.getStudent_track_item_id();
            this.completed_at = lmsStudentTrackItem.getCompleted_at();
            // A null percentage from the source becomes 0.
            if (lmsStudentTrackItem.getCompletion_percentage() != null) {
                this.percentage_of_completion = lmsStudentTrackItem.getCompletion_percentage();
            } else {
                this.percentage_of_completion = 0;
            }
        }

        public Date getCompletedAt() {
            return this.completed_at;
        }
    }

    public static class StudentTrack {
        private long id;
        private int completion_percentage;
        private Date completed_at;
        private Date due_date;
        private long assigned_by;

        /**
         * assigned_by is always 0, and completed_at and due_date stay null when the source has
         * none.
         */
        public StudentTrack(LmsStudentTrack lmsStudentTrack) {
            this.id = lmsStudentTrack.getId();
            this.completion_percentage = lmsStudentTrack.getCompletion_percentage();
            if (lmsStudentTrack.getCompleted_at() != null) {
                this.completed_at = lmsStudentTrack.getCompleted_at();
            }
            if (lmsStudentTrack.getDue_date() != null) {
                this.due_date = lmsStudentTrack.getDue_date();
            }
            this.assigned_by = 0L;
        }

        public Date getCompletedAt() {
            return this.completed_at;
        }

        public int getCompletionPercentage() {
            return this.completion_percentage;
        }

        public DateTime getDueDate() {
            return validDate(this.due_date);
        }

        public long getId() {
            return this.id;
        }

        /**
         * Converts a java.util.Date to a Joda DateTime at the same instant in the default time
         * zone; null stays null, so getDueDate returns null when no due date was given.
         */
        public DateTime validDate(Date d) {
            if (d != null) {
                return new DateTime(d.getTime());
            }
            return null;
        }
    }
}

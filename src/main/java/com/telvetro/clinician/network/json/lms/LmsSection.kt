/*
 * Holds one section's title, description, sort key, track items and the student's progress in it.
 */
package com.telvetro.clinician.network.json.lms

class LmsSection {
    /**
     * Readable everywhere but settable only inside this class; starts at 0.
     */
    var id: Long = 0
        private set
    var title: String = ""
    var desc: String = ""
    var sort_key: Int = 0
    var track_items: List<LmsTrackItem>? = null
    var student_section: LmsStudentTrack? = null
}

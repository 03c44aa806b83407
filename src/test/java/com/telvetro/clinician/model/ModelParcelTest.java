/*
 * Round-trips model objects through an Android Parcel and checks what survives: quiz scores and
 * question orders, track item content, a track's creation date and a segment's SCORM id. It also
 * calls ordinary methods on empty questions and modules, copies an answer, and checks that a
 * user's printed form omits its password and access key.
 */
package com.telvetro.clinician.model;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.telvetro.clinician.network.json.lms.LmsTrackItem;
import com.telvetro.clinician.network.json.lms.LmsTrackListItem;
import com.telvetro.clinician.network.json.student_quizzes.JsonGenericQuiz;
import com.telvetro.clinician.network.json.student_quizzes.JsonStudentQuiz;
import com.telvetro.clinician.network.json.v3.courses.Details;
import com.telvetro.clinician.network.json.v3.courses.Structure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What the model keeps when it goes through a parcel (an intent extra or saved state), and its plain edge cases. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelParcelTest {

    /**
     * Writes into a fresh parcel, rewinds to position 0 so the creator reads from the first
     * written byte, then recycles the parcel once the copy exists.
     */
    static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Builds a question whose id equals its sort key, with one correct answer whose id is the
     * question id with 1 appended, so question 1 has answer 11 and question 2 answer 21. Gson
     * accepts the single quotes because fromJson parses leniently.
     */
    static String tf(long id) {
        return "{'item_type':'question','quiz_item_details':{'id':" + id + ",'question_type':2,'sort_key':" + id + ",'optional':false,'answered':true,"
                + "'answers':[{'id':" + id + "1,'question_id':" + id + ",'text':'true','sort_key':1,'correct':true}]}}";
    }

    @Test
    public void aQuizKeepsItsResultAndReviewOrderWhenParcelled() {
        // a shuffled learning assessment; question 2 was answered before question 1, both right
        LmsTrackItem item = new Gson().fromJson("{'id':5,'type':'Quiz','type_id':9,'track_item_details':{'name':'q','min_score':50,"
                + "'shuffle_questions':true,'quiz_items':[" + tf(1) + "," + tf(2) + "]},'student_track_item':{'student_track_item_details':"
                + "{'student_quiz_id':77,'num_correct':2,'score':80,'passed':true,'total':2,'student_question_answers':["
                + "{'question_id':1,'answer_id':11,'text':'1','student_question_answer_id':1,'correct':true,'completed_at':'2024-01-31T10:05:00Z'},"
                + "{'question_id':2,'answer_id':21,'text':'1','student_question_answer_id':2,'correct':true,'completed_at':'2024-01-31T10:01:00Z'}]}}}",
                LmsTrackItem.class);
        // With the third argument true, the score comes from the answers, 2 correct of 2 giving
        // 100, not from the stored score of 80 that the false form reports below.
        Quiz assessment = parcelled(new Quiz(new JsonGenericQuiz(item).getQuiz(), new JsonStudentQuiz(item), true), Quiz.CREATOR);
        assertEquals(100, assessment.getUserScorePercent());
        assertTrue(assessment.isPassingScore());
        assertTrue(assessment.isKTPassingScore());
        // Review order follows answer completion times, 10:01 for question 2 before 10:05 for
        // question 1, while id order puts question 1 first.
        assertEquals(2, assessment.getQuestionsByReviewOrder().get(0).getId());
        assertEquals(1, assessment.getQuestionsByIdOrder().get(0).getId());

        Quiz trackQuiz = parcelled(new Quiz(new JsonGenericQuiz(item).getQuiz(), new JsonStudentQuiz(item), false), Quiz.CREATOR);
        assertEquals(80, trackQuiz.getUserScorePercent());
        // 80 is above min_score 50, so the track form passes too.
        assertTrue(trackQuiz.isPassingScore());
    }

    @Test
    public void trackItemsTracksAndSegmentsKeepTheirContentWhenParcelled() {
        KnowledgeTrackItem pdf = parcelled(KnowledgeTrackRulesTest.details("File", "{\"file_name\":\"notes.pdf\",\"signed_url\":\"u\"}"),
                KnowledgeTrackItem.CREATOR);
        // The file URL and, below, the three test texts must be written to and read back from the
        // parcel.
        assertTrue(pdf.hasPDF());
        assertEquals("u", pdf.getPDF());
        KnowledgeTrackItem test = parcelled(KnowledgeTrackRulesTest.details("Test", "{\"instructions\":\"i\",\"purpose\":\"p\",\"properties\":\"r\"}"),
                KnowledgeTrackItem.CREATOR);
        assertEquals("i p r", test.getInstructions() + " " + test.getPurpose() + " " + test.getProperties());

        StudentKnowledgeTrack track = KnowledgeTrackRulesTest.due(null);
        // due(null) has no due date, so only created_at is compared across the round trip.
        assertEquals(track.getCreatedAt(), parcelled(track, StudentKnowledgeTrack.CREATOR).getCreatedAt());

        Segment scorm = new Segment(new Gson().fromJson("{'id':3,'title':'s','type':'scorm_view','custom_course_id':412}",
                Structure.Module.Segment.class));
        // A scorm_view segment takes custom_course_id 412 as its SCORM id and keeps it through the
        // parcel.
        assertEquals(412, parcelled(scorm, Segment.CREATOR).getScormId());
    }

    @Test
    public void emptyQuestionsAndModulesTakeOrdinaryCalls() {
        Question blank = new Question();
        blank.markTrueFalseQuestionAnswered(true);
        // A question made by the no-argument constructor still records a true/false answer and
        // then holds one the student chose; the free-text call only has to return without
        // throwing.
        assertTrue(blank.hasStudentAnswered());
        assertTrue(blank.getAnswers().get(0).studentChoseAnswer());
        new Question().markFreetextQuestionAnswered("notes");

        Course course = new Course(new Gson().fromJson("{'courseid':1,'title':'C','instructors':[],'related_discipline_ids':[],"
                + "'modules':[{'moduleid':1,'title':'M'}]}", Details.class));
        // A module with only an id and a title gives a course with no survey.
        assertFalse(course.hasSurvey());
    }

    @Test
    public void aCopiedAnswerKeepsItsKeyAndAPrintedUserHidesItsSecrets() {
        Answer answer = new Answer();
        answer.setKeyId(55L);
        Answer copy = new Answer(answer);
        assertEquals(Long.valueOf(55), copy.getKeyId());
        // The copy keeps keyId 55 and compares equal to its source.
        assertEquals(answer, copy);

        User user = new User().setPassword("s3cret-pw");
        user.setAccessKey("ACCESS-42");
        // The printed user is the failure message, so a failure shows the text that contained
        // either value.
        assertFalse(user.toString(), user.toString().contains("s3cret-pw") || user.toString().contains("ACCESS-42"));
    }
}

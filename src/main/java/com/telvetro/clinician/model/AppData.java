package com.telvetro.clinician.model;

import android.content.Context;
import android.util.Log;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.database.DatabaseHelper;
import com.telvetro.clinician.data.ReferenceDataCache;
import com.telvetro.core.etc.FormatUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application-wide model holding courses, knowledge tracks, accreditations, the quiz and the user,
 * and giving access to the locally stored reference data.
 *
 * NOTE: methods that touch the course list, the knowledge track list or the accreditations are synchronized.
 */

@SuppressWarnings ("SynchronizeOnNonFinalField")
public class AppData implements ClinicianApp.Marker
{
    private static final String TAG = FormatUtils.buildLogTag (AppData.class.getSimpleName ());
    private ReferenceDataCache _databaseManager;
    private boolean _courseStartedFromTrack = false;
    private boolean _isLoggedIn = false;
    private List<Course> _courseList = new ArrayList<Course> ();
    // Indexes _courseList by course id; each method that changes one also changes the other under
    // the same lock.
    private Map<Long, Course> _courseMap = new HashMap<Long, Course> ();
    // Set by every course lookup by id or index and by updateCourse; clearMemoryCritical keeps
    // only this course.
    private Course _mruCourse = null;
    private List<StudentKnowledgeTrack> _knowledgeTrackList = new ArrayList<StudentKnowledgeTrack> ();
    private Map<Long, StudentKnowledgeTrack> _knowledgeTrackMap = new HashMap<Long, StudentKnowledgeTrack> ();
    private Quiz _quiz;
    private User _user;

    /* keep track of what we ask for */
    private long _loadedDisciplineId = ClinicianApp.NO_VALUE;
    // The discipline/state pair the accreditation map was loaded for. Until replaceAccreditations
    // runs, only a query for the NO_VALUE pair matches.
    private long _loadedStateId = ClinicianApp.NO_VALUE;
    // Keyed by course id, so each course holds at most one accreditation.
    private Map<Long, Accreditation> _accreditationMap = new HashMap<> ();

    /**
     * Default constructor
     */
    public AppData ()
    {
        // Reads the user from secure prefs, so those prefs must be available before AppData is
        // built.
        _user = User.getFromSharedPrefs (ClinicianApp.getSecurePrefs ());
    }

    /* ************************************************************************************ */
    /* *************************************** Course list ******************************** */
    /* ************************************************************************************ */

    /* keeps only the most recently used course */
    private synchronized void clearMemoryCritical ()
    {
        _courseList.clear ();
        _courseMap.clear ();
        if (_mruCourse != null)
        {
            _courseList.add (_mruCourse);
            _courseMap.put (_mruCourse.getId (), _mruCourse);
        }
        Log.w (TAG, "clearMemoryCritical: just completed");
    }

    /**
     * Add to course list.
     *
     * @param aList the list
     */
    public synchronized void addToCourseList (final Collection<Course> aList)
    {
        // Duplicates are only logged. Both copies stay in the list while the map keeps the last
        // one, so the list can be longer than the map.
        for (final Course c : aList)
        {
            if (_courseMap.containsKey (c.getId ()))
            {
                Log.e (TAG, "*\n*\n* DUPLICATE COURSE " + c.getId () + "\n*\n*");
            }
        }
        _courseList.addAll (aList);
        for (final Course c : aList)
        {
            _courseMap.put (c.getId (), c);
        }
    }

    /**
     * Add to knowledge track list.
     *
     * @param aList the list
     */
    public synchronized void addToKnowledgeTrackList (final Collection<StudentKnowledgeTrack> aList)
    {
        // Same duplicate rule as the course list, adding one item at a time.
        for (final StudentKnowledgeTrack kt : aList)
        {
            if (_knowledgeTrackMap.containsKey (kt.getId ()))
            {
                Log.e (TAG, "*\n*\n* DUPLICATE KNOWLEDGE TRACK " + kt.getId () + "\n*\n*");
            }
            _knowledgeTrackList.add (kt);
            _knowledgeTrackMap.put (kt.getId (), kt);
        }
    }


    /* ************************************************************************************ */
    /* ************************************ Accreditations ******************************** */
    /* ************************************************************************************ */

    public synchronized boolean areAccreditationsAlreadyLoaded (final long discipline, final long state)
    {
        return discipline == _loadedDisciplineId && state == _loadedStateId;
    }

    public boolean courseStartedFromTrack ()
    {
        return _courseStartedFromTrack;
    }

    public synchronized Accreditation getAccreditationForCourse (final long courseId)
    {
        return _accreditationMap.get (courseId);
    }

    // Returns the course's catalog statement. If accreditations for the active pair are loaded,
    // the course has none and a state is active, returns a not-approved message. Otherwise returns
    // "".
    public String getAccreditationMessageById (final long courseId)
    {
        // Goes through ClinicianApp.getAppData(), not necessarily this instance.
        if (Accreditation.haveAccreditations ())
        {
            final Accreditation accreditation = getAccreditationForCourse (courseId);

            if (accreditation != null)
            {
                return accreditation.getCatalogStatement ();
            }
            else
            {
                /* is there a state chosen? */
                if (Accreditation.getActiveState () != ClinicianApp.NO_VALUE)
                {
                    final State state = ClinicianApp.getAppData ().getStateById (Accreditation.getActiveState ());

                    if (state != null)
                    {
                        return ClinicianApp.getFormattedString (R.string.accreditation_not_approved_catalog, state.getAbbreviation ());
                    }
                    else
                    {
                        return ClinicianApp.getStringResource (R.string.accreditation_not_approved);
                    }
                }
            }
        }
        return "";
    }

    public synchronized Course getCourseById (final long courseId)
    {
        // A miss also sets _mruCourse to null, so a failed lookup drops the course
        // clearMemoryCritical would keep.
        _mruCourse = _courseMap.get (courseId);
        return _mruCourse;
    }

    public synchronized Course getCourseByIndex (final int index)
    {
        // An index at or past the end returns null instead of throwing.
        if (index >= _courseList.size ())
        {
            return null;
        }
        _mruCourse = _courseList.get (index);
        return _mruCourse;
    }

    public synchronized int getCourseListSize ()
    {
        return _courseList.size ();
    }

    public synchronized Map<Long, Course> getCourseMap ()
    {
        // Returns the internal map itself, so callers see later changes and any edits they make
        // skip _courseList.
        return _courseMap;
    }

    // Joins instructor names with ", " and skips ids with no instructor in the reference data. It
    // calls getCourseById, so it also moves _mruCourse.
    public String getAllInstructorsById (final long courseId)
    {
        final Course c = getCourseById (courseId);

        if (c == null)
        {
            return "";
        }

        if (c.getInstructors ().size () > 0)
        {
            final StringBuilder sb = new StringBuilder ();

            for (final Long instructorId : c.getInstructors ())
            {

                if (getInstructorById (instructorId) != null)
                {
                    /* do not append if we have zero */
                    if (sb.length () > 0)
                    {
                        sb.append (", ");
                    }
                    sb.append (getInstructorById (instructorId).getName ());
                }
            }
            return sb.toString ();
        }


        return "";
    }

    public Discipline getDisciplineById (long disciplineId)
    {
        return _databaseManager.getDiscipline (disciplineId);
    }

    /**
     * get disciplines. This happens in one of two ways. If a
     * user is logged in, then we go by disciplines filtered by their current subscriptions.
     * Otherwise, we get a list of all of the disciplines currently in the database.
     *
     * @return list of disciplines
     */
    public List<Discipline> getDisciplines ()
    {
        // Stays empty when a logged-in user has no subscription disciplines.
        List<Discipline> disciplineList = Collections.emptyList ();

        if (isLoggedIn ())
        {
            final String[] disciplineIds = _user.getSubscriptionDisciplines ();
            if (disciplineIds != null && disciplineIds.length != 0)
            {
                disciplineList = _databaseManager.getDisciplinesByIds (disciplineIds);
            }
        }
        else
        {
            disciplineList = _databaseManager.getAllDisciplines ();
        }

        /* sort disciplines */
        Collections.sort (disciplineList, new Comparator<Discipline> ()
        {
            @Override
            public int compare (Discipline discipline, Discipline discipline2)
            {
                /* discipline 6 always comes last */
                if (discipline.getId () == Discipline.OTHER_ID)
                {
                    return 1;
                }
                if (discipline2.getId () == Discipline.OTHER_ID)
                {
                    return -1;
                }

                /* otherwise sort alphabetically */
                return discipline.getName ().compareTo (discipline2.getName ());
            }
        });

        return disciplineList;
    }

    public Instructor getInstructorById (long instructorId)
    {
        return _databaseManager.getInstructor (instructorId);
    }

    public List<Instructor> getInstructors ()
    {
        return _databaseManager.getAllInstructors ();
    }

    public synchronized StudentKnowledgeTrack getKnowledgeTrackByIndex (int index)
    {
        if (index >= _knowledgeTrackList.size ())
        {
            return null;
        }
        return _knowledgeTrackList.get (index);
    }

    public synchronized int getKnowledgeTrackListSize ()
    {
        return _knowledgeTrackList.size ();
    }

    public synchronized Quiz getQuiz ()
    {
        return _quiz;
    }

    public State getStateById (long stateId)
    {
        return _databaseManager.getState (stateId);
    }

    public List<State> getStates ()
    {
        return _databaseManager.getAllStates ();
    }

    /**
     * Get the current user
     *
     * @return the current user
     */
    public User getUser ()
    {
        return _user;
    }

    // Must run before any method that uses _databaseManager; later calls keep the first instance.
    public void initDatabase (final Context context)
    {
        /* create a database manager for local tables */
        if (_databaseManager == null)
        {
            //create a new database manager with a new instance of our database tables
            _databaseManager = new ReferenceDataCache (context, new DatabaseHelper (context));
        }
    }

    public boolean isLoggedIn ()
    {
        return _isLoggedIn;
    }

    public void logoutUser ()
    {
        setLoginState (false);
    }

    public void onTrimMemory (String tag, final int level)
    {
        // Only TRIM_MEMORY_COMPLETE drops data; the other levels just log.
        switch (level)
        {
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                Log.w (tag, "trimming memory LEVEL=TRIM_MEMORY_RUNNING_LOW, do nothing");
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                Log.w (tag, "trimming memory LEVEL=TRIM_MEMORY_MODERATE, do nothing");
                /* do nothing */
                break;
            case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                Log.w (tag, "trimming memory LEVEL=TRIM_MEMORY_COMPLETE, clear memory");
                /* dump our lists, can reload if need be */
                clearMemoryCritical ();
                break;
            default:
                Log.i (tag, "trimMemory LEVEL=" + level + ", ignoring" );
                break;

        }

    }

    /**
     * In a single call, replace the all of the accreditations with those in the list.  In addition, set the
     * discipline and state they were loaded for.
     *
     * @param discipline discipline the list was loaded for
     * @param state      state the list was loaded for
     * @param list       list to register
     */
    public synchronized void replaceAccreditations (final long discipline, final long state, final List<Accreditation> list)
    {
        /* empty current list */
        _accreditationMap.clear ();

        /* set key */
        _loadedDisciplineId = discipline;
        // The key and the map change under one lock, so areAccreditationsAlreadyLoaded never sees
        // a key paired with the wrong list.
        _loadedStateId = state;

        /* load list */
        for (final Accreditation a : list)
        {
            // A later entry with the same course id replaces an earlier one.
            _accreditationMap.put (a.getCourseId (), a);
        }
    }

    public synchronized void setCourseList (final Collection<Course> aList)
    {
        _courseList.clear ();
        _courseMap.clear ();
        // addToCourseList locks the same object; Java locks are reentrant, so this nested call
        // does not block.
        addToCourseList (aList);
    }

    public void setCourseStartedFromTrack (boolean fromTrack)
    {
        _courseStartedFromTrack = fromTrack;
    }

    public synchronized void setKnowledgeTrackList (final Collection<StudentKnowledgeTrack> aList)
    {
        _knowledgeTrackList.clear ();
        _knowledgeTrackMap.clear ();
        addToKnowledgeTrackList (aList);
    }


    public void setLoginState (boolean loggedIn)
    {
        _isLoggedIn = loggedIn;
    }

    public synchronized void setQuiz (Quiz quiz)
    {
        _quiz = quiz;
    }

    /**
     * Set a new user as the current user.
     *
     * @param aUser the new user
     */
    public void setUser (User aUser)
    {
        _user = aUser;
        // The new user is written to shared prefs on every set.
        aUser.saveToSharedPrefs ();
    }

    public void updateCache ()
    {
        _databaseManager.refreshIfStale ();
    }

    public synchronized void updateCourse (Course course)
    {
        // Removes the old entry found by id (a new id finds null, which removes nothing), then
        // appends, so an updated course moves to the end of the list.
        _courseList.remove (_courseMap.get (course.getId ()));
        _courseMap.put (course.getId (), course);
        _courseList.add (course);
        _mruCourse = course;
    }
}

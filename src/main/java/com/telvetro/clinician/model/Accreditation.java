/*
 * Builds accreditation records from JSON and keeps the loaded set for one discipline and state in
 * the shared app data. changeAccreditation is the entry point. With two positive ids it either
 * reuses what is already loaded or asks the API and replaces the stored set on success. With any
 * other id it clears the set. Each path reports back through NewAccreditationCallbacks, and the
 * static helpers read or set the active discipline and state held by ClinicianApp, so
 * loadSavedAccreditation reloads for whatever pair is currently active.
 */
package com.telvetro.clinician.model;

import android.util.Log;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.network.json.v2.JsonAccreditation;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

@SuppressWarnings ("UnusedDeclaration")
public class Accreditation
{
    private static final String TAG = FormatUtils.buildLogTag (Accreditation.class.getSimpleName ());

    // onLoadFailure is only reached from a failed request; the already-loaded and cleared paths
    // call onAccreditationLoaded straight away.
    public interface NewAccreditationCallbacks
    {
        public void onAccreditationLoaded ();

        void onLoadFailure (ErrorLoggingCallback.ErrorType type, String message);
    }

    public Accreditation (JsonAccreditation jsonAccreditation)
    {
        _id = jsonAccreditation.getId ();
        _stateId = jsonAccreditation.getStateid ();
        _countryId = jsonAccreditation.getCountryid ();
        _disciplineId = jsonAccreditation.getDisciplineid ();
        _courseId = jsonAccreditation.getCourseid ();
        _approvalStatus = jsonAccreditation.getApprovalstatus ();
        // The JSON gives active as a number; any value above zero counts as active, so 0 and
        // negative values both give false.
        _active = jsonAccreditation.getActive () > 0;
        _approved = jsonAccreditation.is_approved ();
        _pending = jsonAccreditation.is_pending ();
        _contactHours = jsonAccreditation.getContacthours ();
        _statement = jsonAccreditation.getStatement ();
        _catalogStatement = jsonAccreditation.getCourse_catalog_statement ();
        _accreditationMessage = jsonAccreditation.getAccreditation_message ();

        // Without an accrediting body, the body name and image URL stay null.
        if (jsonAccreditation.getAccrediting_body () != null)
        {
            _accreditingBody = jsonAccreditation.getAccrediting_body ().getName ();

            // A malformed image string is swallowed, which leaves the image URL null while the
            // body name is still set.
            try
            {
                _accreditingBodyImageUrl = new URL (jsonAccreditation.getAccrediting_body ().getImage ());
            }
            catch (MalformedURLException e)
            {
                /* do nothing */
            }
        }
    }

    public static void changeAccreditation (final long discipline, final long state, final NewAccreditationCallbacks callbacks)
    {
        // Both ids must be positive to load; for example discipline 3 with state 0 goes to the
        // purge branch, and callers end up with an empty set.
        if (discipline > 0 && state > 0)
        {

            // When the pair matches the last loaded pair the network is skipped, so repeated calls
            // with the same pair return at once.
            if (ClinicianApp.getAppData ().areAccreditationsAlreadyLoaded (discipline, state))
            {
                /* log */
                Log.d (TAG, "Accred:already loaded discipline:" + discipline + " state: " + state);

                /* if we care, tell someone we are good to go. */
                if (callbacks != null)
                {
                    callbacks.onAccreditationLoaded ();
                }
            }
            else
            {
                /* if they are changing, log */
                Log.d (TAG, "Accred:changed now requesting disc:" + discipline + " state: " + state);

                /* we do not have accreditations - now go get them */
                ClinicianApp.getApi ().getAccreditations (discipline, state,
                        new ErrorLoggingCallback<List<Accreditation>> ()
                        {
                            @Override
                            public void success (Response<List<Accreditation>> listResponse)
                            {
                                /* update model */
                                ClinicianApp.getAppData ().replaceAccreditations (discipline, state, listResponse.body ());

                                /* callback for completion */
                                if (callbacks != null)
                                {
                                    callbacks.onAccreditationLoaded ();
                                }
                            }

                            @Override
                            public void genericError (ErrorType errorType, String message)
                            {
                                // The base class does its own error handling first; the listener
                                // is told only afterwards.
                                super.genericError (errorType, message);

                                if (callbacks != null)
                                {
                                    callbacks.onLoadFailure (errorType, message);
                                }
                            }
                        });
            }
        }
        else
        {

            /* log */
            Log.d (TAG, "Accred: no longer set, purge");

            /* reset to empty list, wipe out loaded states */
            ClinicianApp.getAppData ()
                    .replaceAccreditations (-1L, -1L, Collections.<Accreditation>emptyList ());

            /* inform them that we are loaded */
            if (callbacks != null)
            {
                // The purge counts as a finished load with no accreditations. The recorded pair
                // becomes -1, -1, so a later call with positive ids always requests again.
                callbacks.onAccreditationLoaded ();
            }
        }
    }

    public static long getActiveDiscipline ()
    {
        return ClinicianApp.getActiveDisciplineId ();
    }

    public static long getActiveState ()
    {
        return ClinicianApp.getActiveStateId ();
    }

    public static void setActiveDiscipline (long disciplineId)
    {
        ClinicianApp.setActiveDisciplineId (disciplineId);
    }

    public static void setActiveState (long stateId)
    {
        ClinicianApp.setActiveStateId (stateId);
    }

    // Looks up the course in the currently loaded set and returns an empty string, not null, when
    // that course has no accreditation.
    public static String getCatalogString (long courseId)
    {
        if (ClinicianApp.getAppData ().getAccreditationForCourse (courseId) != null)
        {
            return ClinicianApp.getAppData ().getAccreditationForCourse (courseId).getCatalogStatement ();
        }
        else
        {
            return "";
        }
    }

    // True only when the loaded pair equals the active discipline and state, so changing either
    // active id makes this false until changeAccreditation loads for the new pair.
    public static boolean haveAccreditations ()
    {
        return ClinicianApp.getAppData ().areAccreditationsAlreadyLoaded (Accreditation.getActiveDiscipline (), Accreditation.getActiveState ());
    }

    // Uses the active ids, so they must be set first; a non-positive active id clears the set
    // instead of loading.
    public static void loadSavedAccreditation (NewAccreditationCallbacks callbacks)
    {
        changeAccreditation (getActiveDiscipline (), getActiveState (), callbacks);
    }


    private String _accreditationMessage;
    private String _accreditingBody;
    private URL _accreditingBodyImageUrl;
    private int _approvalStatus = -1;
    private boolean _active;
    private boolean _approved;
    private boolean _pending;
    private double _contactHours;
    private String _statement;
    private String _catalogStatement;
    /* fields */
    private long _id = -1;
    private long _stateId = -1;
    private long _countryId = -1;
    private long _disciplineId = -1;
    private long _courseId = -1;

    /* methods */

    public String getAccreditationMessage ()
    {
        return _accreditationMessage;
    }

    public String getAccreditingBody ()
    {
        return _accreditingBody;
    }

    public URL getAccreditingImageUrl ()
    {
        return _accreditingBodyImageUrl;
    }

    public int getApprovalStatus ()
    {
        return _approvalStatus;
    }

    public String getCatalogStatement ()
    {
        return _catalogStatement;
    }

    public double getContactHours ()
    {
        return _contactHours;
    }

    public long getCountryId ()
    {
        return _countryId;
    }

    public long getCourseId ()
    {
        return _courseId;
    }

    public long getDisciplineId ()
    {
        return _disciplineId;
    }

    public long getId ()
    {
        return _id;
    }

    public long getStateId ()
    {
        return _stateId;
    }

    public String getStatement ()
    {
        return _statement;
    }

    public boolean isActive ()
    {
        return _active;
    }

    public boolean isApproved ()
    {
        return _approved;
    }

    public boolean isPending ()
    {
        return _pending;
    }
}

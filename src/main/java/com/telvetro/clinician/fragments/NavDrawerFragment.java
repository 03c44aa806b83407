/*
 * Runs the navigation drawer: it shows either the signed-in user or a guest state, highlights the
 * current section and starts the login flow. onResume reloads the stored user from secure prefs.
 * The first time after device auth it shows an app-updated dialog instead of refreshing the UI,
 * and that dialog's button later switches to guest and opens login. Otherwise updateAuthUi chooses
 * between the guest and user views, and may start one automatic login with stored credentials.
 * Every login is started with request code 255, which onActivityResult checks before it binds the
 * returned user and tells the host, cast to NavigationHost, to close the drawer and show My
 * Courses. The auth button's listener is swapped between login and logout each time the view
 * changes state.
 */
package com.telvetro.clinician.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.activities.ClinicianActivity;
import com.telvetro.clinician.activities.CourseListActivity;
import com.telvetro.clinician.activities.KnowledgeTrackListActivity;
import com.telvetro.clinician.activities.LoginActivitySlides;
import com.telvetro.clinician.model.User;
import com.telvetro.core.fragments.MedBridgeFragment;

public class NavDrawerFragment extends MedBridgeFragment {

    private User user;
    /**
     * Static, so it is shared by every instance of this fragment in the process. It starts true
     * and is only ever set to false, which allows at most one automatic login launch until the
     * process restarts.
     */
    private static boolean autoLoginPending = true;

    /**
     * The host activity must implement this, because logout and a successful login result cast
     * getActivity() to it without a check.
     */
    public interface NavigationHost {
        void showMyCourses();
        boolean closeDrawerIfOpen();
    }

    public enum SectionType
    {
        LIBRARY, MY_COURSES, KNOWLEDGE_TRACKS
    }

    private TextView initialsBubble;
    private TextView fullNameText;
    private TextView emailText;
    private Button myCoursesButton;
    private Button courseLibraryButton;
    private Button knowledgeTracksButton;
    private Button authButton;
    /**
     * Holds the last section passed to highlightSection while the fragment was attached.
     */
    private NavDrawerFragment.SectionType selectedSection;

    //region lifecycle methods

    @Override
    public void onResume()
    {
        super.onResume();
        // The user is reread on every resume, so a login or logout made elsewhere shows up when
        // the drawer returns.
        user = User.getFromSharedPrefs(ClinicianApp.getSecurePrefs());
        // The first-time flag is cleared before the dialog appears, so the dialog shows once. The
        // return skips updateAuthUi; the dialog's button sets the guest state itself.
        if (user != null && ClinicianApp.isDeviceAuthFirstTime()) {
            ClinicianApp.setDeviceAuthFirstTime(false);
            showAppUpdatedDialog();
            return;
        }
        updateAuthUi();
    }

    /**
     * Besides resetting the header, this rebinds the auth button to the login listener, so the
     * button always acts on the state being shown.
     */
    private void showGuestState()
    {
        initialsBubble.setText("");
        initialsBubble.setBackgroundResource(R.drawable.auth_guest_circle);
        fullNameText.setText(R.string.auth_signed_in_as_guest);
        emailText.setText(R.string.auth_please_sign_in);
        authButton.setText(R.string.auth_log_in_button);
        authButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_login_24dp, 0, 0, 0);

        authButton.setOnClickListener(new LoginClickListener());
    }

    private void launchLogin()
    {
        Intent intent = new Intent(ClinicianApp.getAppContext(), LoginActivitySlides.class);
        // Because the fragment's own startActivityForResult is used, the result comes back to this
        // fragment's onActivityResult. There, 255 must match.
        startActivityForResult(intent, 255);
    }

    private void launchLoginWithCredentials()
    {
        Intent intent = new Intent(ClinicianApp.getAppContext(), LoginActivitySlides.class);
        // Dereferences user, so callers reach this only after a non-null check (updateAuthUi) or
        // from the first-time path, which requires a stored user.
        intent.putExtra(LoginActivitySlides.keys.getEmailKey(), user.getEmail());
        intent.putExtra(LoginActivitySlides.keys.getPasswordKey(), user.getPassword());
        startActivityForResult(intent, 255);
    }

    private void updateAuthUi()
    {
        // A stored user is not enough on its own; if app data reports not logged in, the guest
        // view is shown.
        if (user == null || !ClinicianApp.getAppData().isLoggedIn()) {
            showGuestState();
            knowledgeTracksButton.setVisibility(View.GONE);

            // The flag is cleared before launching, so the resume that follows the login screen
            // does not start another automatic login.
            if (autoLoginPending && user != null && user.haveCredentials()) {
                autoLoginPending = false;
                launchLoginWithCredentials();
            }
            return;
        }

        // Signed in: show the user's details, and show the knowledge tracks entry only when the
        // user has any.
        bindUser(user);

        if (user.hasKnowledgeTracks()) {
            knowledgeTracksButton.setVisibility(View.VISIBLE);
        } else {
            knowledgeTracksButton.setVisibility(View.GONE);
        }
    }

    //endregion

    //region activity flow

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater
                .inflate(R.layout.fragment_navigation_drawer, container, false);

        //find bubble view and text view
        initialsBubble = rootView.findViewById(R.id.auth_initials_bubble);
        fullNameText = rootView.findViewById(R.id.auth_text_1);
        emailText = rootView.findViewById(R.id.auth_text_2);

        myCoursesButton = rootView.findViewById(R.id.my_courses_button);
        courseLibraryButton = rootView.findViewById(R.id.course_library_button);
        knowledgeTracksButton = rootView.findViewById(R.id.knowledge_tracks_button);
        authButton = rootView.findViewById(R.id.auth_button);

        //set first section active
        highlightSection(NavDrawerFragment.SectionType.LIBRARY);

        TextView versionNumberTv = rootView.findViewById(R.id.version_number);
        // The version label is built from the version_num format resource and a literal string.
        versionNumberTv.setText(getString(R.string.version_num, "2.5.0"));

        return rootView;
    }

    private class LoginClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            launchLogin();
        }
    }

    private class LogoutClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // getActivity() is only used while attached. The common logout runs first, then a
            // host-specific step: CourseListActivity handles logout, KnowledgeTrackListActivity
            // opens the course library, and any other host is only logged.
            if (isAdded()) {
                ((ClinicianActivity)getActivity()).logOut(true);
                if (getActivity() instanceof CourseListActivity) {
                    ((CourseListActivity)getActivity()).handleLogout();
                } else if (getActivity() instanceof KnowledgeTrackListActivity) {
                    ((KnowledgeTrackListActivity)getActivity()).openCourseLibrary();
                } else {
                    Log.e(logTag, "unrecognized host activity on logout");
                }
                // The drawer switches to guest right away instead of waiting for the next resume.
                showGuestState();
                knowledgeTracksButton.setVisibility(View.GONE);

                ((NavigationHost)getActivity()).closeDrawerIfOpen();
            }
        }
    }

    private void bindUser(User bindUser)
    {
        String firstName, lastName;

        // A null or empty name becomes a single space, so charAt(0) below cannot fail. For
        // example, first "Ann" and last null gives the initials 'A' and ' '.
        if(bindUser.getFirstName() != null && bindUser.getFirstName().length() >= 1) {
            firstName = bindUser.getFirstName();
        } else {
            firstName = " ";
        }
        if (bindUser.getLastName() != null && bindUser.getLastName().length() >= 1) {
            lastName = bindUser.getLastName();
        } else {
            lastName = " ";
        }

        initialsBubble.setText(getResources().getString(R.string.auth_initials,
                firstName.charAt(0), lastName.charAt(0)));
        initialsBubble.setBackgroundResource(R.drawable.auth_user_gradient);
        fullNameText.setText(getResources().getString(R.string.auth_full_name, firstName, lastName));
        emailText.setText(bindUser.getEmail());
        // The auth button becomes a logout button, with its listener replaced to match.
        authButton.setText(R.string.auth_log_out_button);
        authButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logout_24dp, 0, 0, 0);

        authButton.setOnClickListener(new LogoutClickListener());
    }


    public void highlightSection(NavDrawerFragment.SectionType section)
    {
        // When isAdded() is false nothing changes, including selectedSection.
        if (!isAdded()) {
            return;
        }

        selectedSection = section;

        // Every case sets all three buttons: blue text and a blue icon for the chosen one, dark
        // text and a gray or black icon for the others. This way no earlier highlight lingers.
        switch (section) {
            case LIBRARY:
                myCoursesButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark87));
                myCoursesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_grad_gray, 0, 0, 0);
                courseLibraryButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextBlue));
                courseLibraryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_movie_blue, 0, 0,  0);
                knowledgeTracksButton.setTextColor((ContextCompat.getColor(getActivity(), R.color.colorTextDark87)));
                knowledgeTracksButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edu_collection_black54, 0, 0, 0);
                break;
            case MY_COURSES:
                myCoursesButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextBlue));
                myCoursesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_grad_blue, 0, 0, 0);
                courseLibraryButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark87));
                courseLibraryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_movie_black54, 0,  0,  0);
                knowledgeTracksButton.setTextColor((ContextCompat.getColor(getActivity(), R.color.colorTextDark87)));
                knowledgeTracksButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edu_collection_black54, 0, 0, 0);
                break;

            case KNOWLEDGE_TRACKS:
                myCoursesButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark87));
                myCoursesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_grad_gray, 0, 0, 0);
                courseLibraryButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark87));
                courseLibraryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_movie_black54, 0,  0,  0);
                knowledgeTracksButton.setTextColor((ContextCompat.getColor(getActivity(), R.color.colorTextBlue)));
                knowledgeTracksButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edu_collection_blue, 0, 0, 0);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Only a login launched from this fragment that ended with RESULT_OK is handled; a
        // cancelled login leaves the guest view in place. The user comes from app data, not from
        // secure prefs.
        if (requestCode == 255 && resultCode == Activity.RESULT_OK) {
            User user = ClinicianApp.getAppData().getUser();
            bindUser(user);

            if (user.hasKnowledgeTracks()) {
                knowledgeTracksButton.setVisibility(View.VISIBLE);
            } else {
                knowledgeTracksButton.setVisibility(View.GONE);
            }

            // The host navigation calls need the activity, so they run only while attached.
            if (isAdded()) {
                ((NavigationHost)getActivity()).closeDrawerIfOpen();
                ((NavigationHost)getActivity()).showMyCourses();
            }
        }
    }

    //resume auto-login process after dismissing halt screen
    private void resumeGuestSignIn()
    {
        // make sure everything is set to guest sign in after dismissing halt
        getActivity().runOnUiThread(() -> {
            showGuestState();
            knowledgeTracksButton.setVisibility(View.GONE);
            if (autoLoginPending) {
                autoLoginPending = false;
                if (user.haveCredentials()) {
                    launchLoginWithCredentials();
                } else {
                    launchLogin();
                }
            }
        });
    }

    //halt screen dialog
    private void showAppUpdatedDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MBSimpleDialogTheme);
        builder.setTitle(R.string.app_updated_title);
        builder.setMessage(R.string.app_updated_message);
        // Dismissing continues to resumeGuestSignIn; this button is the only way the first-time
        // branch of onResume reaches the login flow.
        builder.setPositiveButton(R.string.course_list_coming_soon_ok, (dialog, which) -> {
            dialog.dismiss();
            resumeGuestSignIn();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //endregion
}

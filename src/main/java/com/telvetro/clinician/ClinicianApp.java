/*
 * Application subclass that keeps a static reference to itself, so static helpers can reach its
 * plain preferences, encrypted preferences, analytics tracker, data store, network manager and
 * session tracker. onCreate builds these in order: the plain preferences and install bookkeeping,
 * then the encrypted store with a one-time copy of user values into it, then analytics, the
 * database, the network manager (which takes the encrypted store and the data store), and last the
 * session tracker. The preference getters and setters check that the instance and its preferences
 * exist and fall back to constants otherwise. Other static accessors dereference the instance
 * directly, so they need onCreate to have run.
 */
package com.telvetro.clinician;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvetro.clinician.etc.AnalyticsTracker;
import com.telvetro.clinician.model.AppData;
import com.telvetro.clinician.model.User;
import com.telvetro.clinician.network.MedBridgeClinicianService;
import com.telvetro.clinician.network.NetworkManager;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.etc.PendoTracker;
import com.telvetro.core.network.DeviceInfo;
import com.telvetro.core.views.SessionTimeoutManager;

import androidx.security.crypto.MasterKey;

import app.resources.storage.prefs.AppPrefs;

import java.io.IOException;
import java.security.GeneralSecurityException;

import java.util.UUID;

public class ClinicianApp extends PendoTracker {
    private static final String TAG = FormatUtils.buildLogTag(ClinicianApp.class.getSimpleName());
    /**
     * Set in the constructor, before onCreate, so static accessors can see the object once the
     * platform creates it; its other fields stay null until onCreate fills them.
     */
    private static ClinicianApp instance;
    private SharedPreferences prefs;
    private AppPrefs securePrefs;
    private AnalyticsTracker analytics;
    private SessionTimeoutManager sessionTracker;
    /**
     * Replaced in onCreate by the stored or newly generated install UUID string.
     */
    private String installUuid = "";

    private static final String key_device_version = "com.telvetro.clinician.version";
    private static final String key_device_auth_enabled = "com.telvetro.clinician.ClinicianApp.key_device_auth_enabled";
    private static final String key_device_auth_first_time = "com.telvetro.clinician.ClinicianApp" +
            ".key_device_auth_first_time";
    private static final String key_device_auth_prompt_again = "com.telvetro.clinician.ClinicianApp" +
            ".key_device_auth_prompt_again";

    private static final String key_device_uuid = "com.telvetro.clinician.install_uuid";
    private static final String key_device_install_stamp = "com.telvetro.clinician.install_time";
    private static final String key_filter_discipline = "com.telvetro.clinician.ClinicianApp.key_filter_discipline";
    private static final String key_filter_state = "com.telvetro.clinician.ClinicianApp.key_filter_state";
    /**
     * Fallback for the getters when no instance or preferences exist. It is also the default for
     * the filter state and install stamp lookups. getLong returns a primitive, so comparing it
     * with this boxed value unboxes it and compares by value.
     */
    public static final Long NO_VALUE = -1L;
    public static final Long DEFAULT_DISCIPLINE = 1L;
    private AppData appData;
    private NetworkManager networkManager;

    public ClinicianApp() {
        instance = this;
    }

    /**
     * Does nothing before onCreate has set prefs. disciplineId must be non-null, because putLong
     * unboxes it.
     */
    public static void setFilterDiscipline(Long disciplineId) {
        if (instance != null && instance.prefs != null) {
            instance.prefs.edit().putLong(key_filter_discipline, disciplineId).apply();
        }
    }

    /**
     * Unlike the guarded getters, this dereferences instance and analytics directly, so onCreate
     * must already have run.
     */
    public static void trackEvent(String category, String action, String label) {
        instance.analytics.trackEvent(instance, category, action, label);
    }

    /**
     * Returns true both when nothing is stored and when preferences are not ready yet.
     */
    public static boolean isDeviceAuthPromptAgain() {
        if (instance != null && instance.prefs != null) {
            return instance.prefs.getBoolean(key_device_auth_prompt_again, true);
        }
        return true;
    }

    public static AnalyticsTracker getAnalytics() {
        if (instance == null) {
            return null;
        }
        return instance.analytics;
    }

    public static AppData getAppData() {
        return instance.appData;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * The two fallbacks differ: with preferences but no stored value it returns DEFAULT_DISCIPLINE
     * (1), and without preferences it returns NO_VALUE (-1).
     */
    public static Long getFilterDiscipline() {
        if (instance != null && instance.prefs != null) {
            return instance.prefs.getLong(key_filter_discipline, DEFAULT_DISCIPLINE);
        }
        return NO_VALUE;
    }

    public static Long getFilterState() {
        if (instance != null && instance.prefs != null) {
            return instance.prefs.getLong(key_filter_state, NO_VALUE);
        }
        return NO_VALUE;
    }

    public static NetworkManager getNetworkManager() {
        return instance.networkManager;
    }

    /**
     * Each alias forwards to an accessor in this class. getActiveDisciplineId and getActiveStateId
     * unbox a Long that is never null, since the getters return either a stored long or a
     * constant.
     */
    public static NetworkManager getApi() { return getNetworkManager(); }
    public static NetworkManager getApiClient() { return getNetworkManager(); }
    public static NetworkManager getClinicianApi() { return getNetworkManager(); }
    public static AppData getDataManager() { return getAppData(); }
    public static AppData getDataCache() { return getAppData(); }
    public static SharedPreferences getPreferences() { return instance.prefs; }
    public static long getActiveDisciplineId() { return getFilterDiscipline(); }
    public static long getActiveStateId() { return getFilterState(); }
    public static void setActiveDisciplineId(long disciplineId) { setFilterDiscipline(disciplineId); }
    public static void setActiveStateId(long stateId) { setFilterState(stateId); }
    /**
     * Video start stops session checking outright, while video stop restarts it only if AppData
     * reports a logged-in user.
     */
    public static void onVideoStarted() { suspendSession(); }
    public static void onVideoStopped() { restoreSession(); }

    /** Lets the session timeout reach the screen in front, and resumes checking for a signed-in user. */
    public static void checkSessionTimeout(SessionTimeoutManager.SessionListener activity) {
        // The listener is registered before checking restarts, and restoreSession may leave
        // checking off when no one is logged in.
        addSessionListener(activity);
        restoreSession();
    }

    public static AppPrefs getSecurePrefs() {
        return instance.securePrefs;
    }

    /**
     * Creates a fresh AppData and initializes its database with this application as context.
     * onCreate calls it on every pass, unlike the null-guarded fields.
     */
    private void initData() {
        appData = new AppData();
        appData.initDatabase(this);
    }

    private void migrateUserPrefs() {
        // Empty values are treated as absent and are not copied into the secure store. The plain
        // entries are removed once copied.
        String email = prefs.getString("com.telvetro.clinician.model.User.email", "");
        String password = prefs.getString("com.telvetro.clinician.model.User.password", "");
        String accessCode = prefs.getString("com.telvetro.clinician.model.User.access_code", "");
        String firstName = prefs.getString("com.telvetro.clinician.model.User.firstname", "");
        String lastName = prefs.getString("com.telvetro.clinician.model.User.lastname", "");
        String supportedDisciplines = prefs.getString("com.telvetro.clinician.model.User.supported_disciplines", "");

        if (!email.isEmpty()) {
            securePrefs.putString("com.telvetro.clinician.model.User.email", email);
        }
        if (!password.isEmpty()) {
            securePrefs.putString("com.telvetro.clinician.model.User.password", password);
        }
        if (!accessCode.isEmpty()) {
            securePrefs.putString("com.telvetro.clinician.model.User.access_code", accessCode);
        }
        if (!firstName.isEmpty()) {
            securePrefs.putString("com.telvetro.clinician.model.User.firstname", firstName);
        }
        if (!lastName.isEmpty()) {
            securePrefs.putString("com.telvetro.clinician.model.User.lastname", lastName);
        }
        if (!supportedDisciplines.isEmpty()) {
            securePrefs.putString("com.telvetro.clinician.model.User.supported_disciplines", supportedDisciplines);
        }
        // The removals run even for keys that were empty or absent, where remove has no effect.
        // The encrypted writes above are issued first, so the plain copies are dropped only after
        // being copied.
        prefs.edit().remove("com.telvetro.clinician.model.User.email").remove("com.telvetro.clinician.model.User.password")
                .remove("com.telvetro.clinician.model.User.access_code").remove("com.telvetro.clinician.model.User.firstname")
                .remove("com.telvetro.clinician.model.User.lastname").remove("com.telvetro.clinician.model.User.supported_disciplines").apply();
    }

    /**
     * onCreate calls this with the stored version (-1 when none) and the current constant. With an
     * empty body, a version change only rewrites the stored value.
     */
    public void onVersionChanged(int oldVersion, int newVersion) {
        // not implemented
    }

    /**
     * Needs onCreate to have created the session tracker.
     */
    public static void refreshSession() {
        instance.sessionTracker.updateLastActivity();
    }

    public static void initAnalytics() {
        instance.analytics.initialize(instance);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Because of this guard, preference setup, install bookkeeping and migration run only
        // while prefs is still null.
        if (prefs == null) {
            prefs = getSharedPreferences("com.telvetro.clinician.primary_shared_prefs", MODE_PRIVATE);

            // update current app version
            if (prefs.getInt(key_device_version, -1) != 72) {
                // pass old and new versions to allow us to handle any upgrades separately.
                onVersionChanged(prefs.getInt(key_device_version, -1), 72);
                // Written after onVersionChanged returns, so the handler still sees the old stored
                // value if it reads preferences.
                prefs.edit().putInt(key_device_version, 72).apply();
            }

            // assign a uuid (or select an assigned one) to this app install
            installUuid = prefs.getString(key_device_uuid, null);
            // On first launch a random UUID is generated, saved and kept in the field; later
            // launches read the same string back.
            if (installUuid == null) {
                UUID uniqueKey = UUID.randomUUID();
                prefs.edit().putString(key_device_uuid, uniqueKey.toString()).apply();
                installUuid = uniqueKey.toString();
            }

            // Passes an app label, fixed version values and the install UUID to DeviceInfo.
            DeviceInfo.logDeviceInfo(
                    "clinician",
                    "2.5.0",
                    String.valueOf(72),
                    installUuid
            );

            // save off time when app was first installed
            if (prefs.getLong(key_device_install_stamp, NO_VALUE) == NO_VALUE) {
                // Written only when no stamp is stored, so it keeps the first launch time in
                // milliseconds since the epoch.
                prefs.edit().putLong(key_device_install_stamp, System.currentTimeMillis()).apply();
            }

            // Key creation failures are rethrown unchecked, so startup stops rather than going on
            // without the encrypted store.
            MasterKey masterKey;
            try {
                masterKey = new MasterKey.Builder(getApplicationContext())
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            } catch (GeneralSecurityException | IOException e) {
                throw new IllegalStateException("master key unavailable", e);
            }

            securePrefs = new AppPrefs(getApplicationContext(), masterKey);
            // move the stored user values into the encrypted prefs once
            if (!securePrefs.getBoolean("com.telvetro.clinician.prefs_encrypted", false)) {
                // The done flag is written only after migrateUserPrefs returns, so an exception
                // inside it leaves the flag false and the copy runs again on the next launch.
                migrateUserPrefs();
                securePrefs.edit().putBoolean("com.telvetro.clinician.prefs_encrypted", true).apply();
            }
        }

        if (analytics == null) {
            // instance is this object, set in the constructor.
            analytics = new AnalyticsTracker(instance);

            // No saved user: clear the device auth first-time flag
            if (User.getFromSharedPrefs(securePrefs) == null) {
                // When the encrypted store holds no saved user, the first-time flag is stored as
                // false.
                setDeviceAuthFirstTime(false);
            }
        }

        // Initialize the database
        initData();

        // Uses the AppData that initData created just above, so that call must come first.
        if (networkManager == null) {
            networkManager = new NetworkManager(
                securePrefs,
                MedBridgeClinicianService.create(),
                appData
            );
        }

        // Recreated on every onCreate call, unlike the null-guarded fields.
        sessionTracker = new SessionTimeoutManager();
    }

    public static void resetDeviceAuth() {
        // Turns device auth off and prompting back on. The last analytics call is not
        // null-guarded, so onCreate must have run.
        ClinicianApp.setDeviceAuthEnabled(false);
        ClinicianApp.setDeviceAuthPromptAgain(true);
        // Both setters above already call getAnalytics(), so the final onBackground call makes a
        // second notification.
        ClinicianApp.getAnalytics().onBackground();
    }

    /**
     * Both getAppData and the tracker are dereferenced without checks. When no user is logged in,
     * checking is left as it is, not stopped.
     */
    public static void restoreSession() {
        // if user is logged in, restore checking
        if (getAppData().isLoggedIn()) {
            instance.sessionTracker.startChecking();
        }
    }

    public static void suspendSession() {
        instance.sessionTracker.stopChecking();
    }

    public static void setFilterState(Long stateId) {
        if (instance != null && instance.prefs != null) {
            instance.prefs.edit().putLong(key_filter_state, stateId).apply();
        }
    }

    public static boolean isDeviceAuthEnabled() {
        if (instance != null && instance.prefs != null) {
            return instance.prefs.getBoolean(key_device_auth_enabled, false);
        }
        return false;
    }

    public static void setDeviceAuthPromptAgain(boolean enabled) {
        if (instance != null && instance.prefs != null) {
            instance.prefs.edit().putBoolean(key_device_auth_prompt_again, enabled).apply();
        }
    }

    /**
     * Defaults to true when nothing is stored but to false when preferences are unavailable,
     * unlike isDeviceAuthPromptAgain, which returns true in both cases.
     */
    public static boolean isDeviceAuthFirstTime() {
        if (instance != null && instance.prefs != null) {
            return instance.prefs.getBoolean(key_device_auth_first_time, true);
        }
        return false;
    }

    /**
     * Along with storing the flag, it notifies analytics: onSessionStart when enabled,
     * onBackground when disabled. Neither happens when preferences are missing.
     */
    public static void setDeviceAuthEnabled(boolean enabled) {
        if (instance != null && instance.prefs != null) {
            instance.prefs.edit().putBoolean(key_device_auth_enabled, enabled).apply();

            if (enabled) {
                ClinicianApp.getAnalytics().onSessionStart();
            } else {
                ClinicianApp.getAnalytics().onBackground();
            }
        }
    }

    public static void setDeviceAuthFirstTime(boolean enabled) {
        if (instance != null && instance.prefs != null) {
            instance.prefs.edit().putBoolean(key_device_auth_first_time, enabled).apply();
        }
    }

    public static String getStringResource(int resourceId) {
        return instance.getApplicationContext().getResources().getString(resourceId);
    }

    /**
     * formatArgs are handed to Resources.getString, which formats them like String.format.
     */
    public static String getFormattedString(int resourceId, Object...formatArgs) {
        return instance.getApplicationContext().getResources().getString(resourceId, formatArgs);
    }

    /**
     * Needs onCreate to have created the session tracker.
     */
    public static void addSessionListener(SessionTimeoutManager.SessionListener listener) {
        instance.sessionTracker.setListener(listener);
    }

    public interface Marker { }
}

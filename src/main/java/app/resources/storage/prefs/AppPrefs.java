package app.resources.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The app's secure preferences: entries are kept encrypted with the master key, in a file of their
 * own, apart from the plain preferences they are migrated from.
 */
public class AppPrefs {
    private static final String FILE_NAME = "com.telvetro.clinician.secure_shared_prefs";
    private final SharedPreferences encrypted;

    public AppPrefs(Context context, MasterKey masterKey) {
        try {
            encrypted = EncryptedSharedPreferences.create(context, FILE_NAME, masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("secure preferences unavailable", e);
        }
    }

    public void putString(String key, String value) {
        encrypted.edit().putString(key, value).apply();
    }

    /** An unset key reads as the empty string. */
    public String getString(String key) {
        return encrypted.getString(key, "");
    }

    public long getLong(String key, long defValue) {
        return encrypted.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return encrypted.getBoolean(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return encrypted.edit();
    }
}

/*
 * Drives device authentication for a host activity. promptDeviceAuth either runs a biometric
 * prompt backed by a signing key in the Android keystore, or opens the system screen that confirms
 * the lock-screen credential. The alert dialogs ask whether to enable device authentication or to
 * go to security settings. Results and user choices go back through DeviceAuthCallbacks, which the
 * host activity itself must implement, because the helper stores it as an Activity and casts it
 * back for each callback. keyguardManager is assigned only in isDeviceSecure, so that check must
 * run before the credential screen is launched.
 */
package com.telvetro.core.etc;

import com.telvetro.clinician.R;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;


import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

public class DeviceAuthHelper {
    private static final String logTag = FormatUtils.buildLogTag(DeviceAuthHelper.class.getSimpleName());
    private Activity activity;
    private BiometricPrompt biometricPrompt;
    private KeyguardManager keyguardManager;

    /**
     * The callbacks object must be an Activity, or this cast throws ClassCastException.
     */
    public DeviceAuthHelper(DeviceAuthCallbacks callbacks) {
        this.activity = (Activity) callbacks;
    }

    /**
     * The biometric path is tried only when isRegistrationSupported returns true. Otherwise the
     * credential screen opens only on a device with a secure lock, and on an insecure device
     * nothing happens.
     */
    public void promptDeviceAuth() {
        if (isRegistrationSupported()) {
            registerDeviceAuth();
        } else if (isDeviceSecure()) {
            launchCredentialConfirm();
        }
    }

    @TargetApi(28)
    private void registerDeviceAuth() {
        Log.i(logTag, "Try registration");
        KeyPair keyPair = null;
        String registrationString = "";
        Signature signature = null;
        try {
            // Generates the key under a fixed alias, then reads it back from the keystore by that
            // alias to initialise a signature. Any failure is rethrown unchecked.
            keyPair = generateKeyPair("medbridge_go_device_auth_key", true);
            registrationString = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.URL_SAFE);
            registrationString = registrationString + ":" + "medbridge_go_device_auth_key" + ":" + "12345";
            signature = createSignature("medbridge_go_device_auth_key");

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Build a biometric prompt
        String message = activity.getString(R.string.device_auth_authenticate) + activity.getString(R.string.app_name);

        // The negative button switches from the biometric sensor to the device credential screen.
        biometricPrompt = new BiometricPrompt.Builder(activity)
                .setDescription(activity.getString(R.string.device_auth_authenticate_enter_credentials))
                .setTitle(message)
                .setNegativeButton(activity.getString(R.string.device_auth_try_pin), activity.getMainExecutor(), (dialogInterface, i) -> {
                    Log.i(logTag, "Other device id clicked");
                    if (dialogInterface != null) dialogInterface.dismiss();
                    launchCredentialConfirm();
                }).build();

        CancellationSignal cancelSignal = createCancelSignal();
        BiometricPrompt.AuthenticationCallback authenticationCallback = createAuthCallback();
        // The prompt carries the initialised signature as its crypto object. The key requires user
        // authentication, so it can sign only after the prompt succeeds.
        if (signature != null) {
            Log.i(logTag, "Show biometric prompt");
            biometricPrompt.authenticate(new BiometricPrompt.CryptoObject(signature), cancelSignal, activity.getMainExecutor(), authenticationCallback);
        }
    }

    /**
     * Depends on keyguardManager having been set by isDeviceSecure. The result arrives in the
     * activity's onActivityResult under request code 43544.
     */
    private void launchCredentialConfirm() {
        String message = activity.getString(R.string.device_auth_authenticate) + activity.getString(R.string.app_name);
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(message, activity.getString(R.string.device_auth_authenticate_enter_credentials));
        activity.startActivityForResult(intent, 43544);
    }

    @TargetApi(28)
    private BiometricPrompt.AuthenticationCallback createAuthCallback() {
        // Only failed and successful attempts reach the host; errors and help messages go no
        // further than the base class.
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            // Reports a biometric that was read but not recognised, while the prompt stays open
            // for another try.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                onAuthFailedHandler();
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                Log.i(logTag, "onAuthenticationSucceeded");
                super.onAuthenticationSucceeded(result);
                onAuthSucceededHandler();
            }
        };
        return callback;
    }

    private CancellationSignal createCancelSignal() {
        // The listener only logs. This signal is passed to authenticate, so the prompt can be
        // cancelled through it.
        CancellationSignal cancelSignal = new CancellationSignal();
        cancelSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                Log.i(logTag, "Canceled");
            }
        });
        return cancelSignal;
    }

    private boolean isRegistrationSupported() {
        return false;
    }

    @TargetApi(28)
    private KeyPair generateKeyPair(String keyAlias, boolean invalidatedByBiometricEnrollment) throws Exception {
        KeyPairGenerator keyPairGenerator = null;
        // The key is created inside AndroidKeyStore as a P-256 elliptic-curve pair usable only for
        // signing. Every use needs user authentication, and when the flag is true the key becomes
        // invalid once a new biometric is enrolled.
        keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
                .build());
        return keyPairGenerator.generateKeyPair();
    }

    private KeyPair loadKeyPair(String keyAlias) throws Exception {
        KeyPair keyPair = null;
        java.security.KeyStore keyStore = null;
        keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before its aliases can be
        // queried.
        keyStore.load(null);
        // An unknown alias yields null rather than an exception.
        if (keyStore.containsAlias(keyAlias)) {
            PublicKey publicKey = keyStore.getCertificate(keyAlias).getPublicKey();
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);
            keyPair = new KeyPair(publicKey, privateKey);
        }
        return keyPair;
    }

    private Signature createSignature(String keyAlias) throws Exception {
        Signature signature = null;
        KeyPair keyPair = loadKeyPair(keyAlias);
        // Returns null when no key exists under the alias, and registerDeviceAuth then shows no
        // prompt.
        if (keyPair != null) {
            signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keyPair.getPrivate());
        }
        return signature;
    }

    private void openSecuritySettings() {
        Log.d(logTag, "user selected to go to settings");
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        activity.startActivity(intent);
    }

    private void openLockScreenSettings() {
        Log.d(logTag, "user going to lock screen settings");
        ((DeviceAuthCallbacks) activity).onOpenLockScreen();
    }

    private void onDeclineEnable(Boolean canDelayPrompt) {
        Log.d(logTag, "decline enable device auth");
        ((DeviceAuthCallbacks) activity).onDeclineEnable(canDelayPrompt);
    }

    private void onEnableAccepted() {
        Log.d(logTag, "enable device auth");
        ((DeviceAuthCallbacks) activity).onEnableDeviceAuth();
    }

    private void onAuthFailedHandler() {
        Log.d(logTag, "authentication failed");
        ((DeviceAuthCallbacks) activity).onAuthFailed();
    }

    private void onAuthSucceededHandler() {
        Log.d(logTag, "authentication succeeded");
        ((DeviceAuthCallbacks) activity).onAuthSucceeded();
    }

    private boolean hasSecuritySettingsActivity() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        // resolveActivityInfo returns null when no activity handles the action, and a non-exported
        // match could not be started from this app.
        ActivityInfo activityInfo = intent.resolveActivityInfo(activity.getPackageManager(), intent.getFlags());
        return activityInfo != null && activityInfo.exported;
    }

    public boolean canOpenSecuritySettings() {
        return hasSecuritySettingsActivity();
    }

    public boolean isDeviceSecure() {
        // A secure lock is reported only when a settings activity for setting a new password can
        // be opened. Otherwise the method returns false without asking the keyguard.
        if (canOpenSecuritySettings()) {
            keyguardManager = (KeyguardManager) activity.getSystemService(Activity.KEYGUARD_SERVICE);
            return keyguardManager.isKeyguardSecure();

        } else {
            return false;
        }
    }

    // -------------- alert dialogs

    public void showEnablePrompt() {
        // The dialog is not cancelable, so the user must pick one of the three buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme);

        builder.setMessage(activity.getString(R.string.device_auth_alert_enable_prompt));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.device_auth_alert_enable_ok), (dialogInterface, i) -> {
            onEnableAccepted();
        });

        // The never-again button passes false to onDeclineEnable and the not-now button passes
        // true.
        builder.setNegativeButton(activity.getString(R.string.device_auth_alert_recommend_device_authentication_never_again), (dialog, which) -> {
            onDeclineEnable(false);
        });

        builder.setNeutralButton(activity.getString(R.string.device_auth_alert_recommend_device_authentication_not_now), (dialog, which) -> {
            onDeclineEnable(true);
        });

        final AlertDialog alert = builder.create();
        // Showing a dialog on a finishing activity fails, so the alert is skipped then.
        if (activity != null && !activity.isFinishing()) {
            alert.show();
        }
    }

    public void showRecommendDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme);

        builder.setMessage(activity.getString(R.string.device_auth_alert_recommend_device_authentication));
        builder.setCancelable(false);
        // Tells the host first, then launches the system screen for setting a new password or
        // lock.
        builder.setPositiveButton(activity.getString(R.string.device_auth_alert_recommend_device_authentication_goto_settings), (dialogInterface, i) -> {
            openLockScreenSettings();
            openSecuritySettings();
        });

        // Uses the same decline values as showEnablePrompt.
        builder.setNegativeButton(activity.getString(R.string.device_auth_alert_recommend_device_authentication_never_again), (dialog, which) -> {
            onDeclineEnable(false);
        });

        builder.setNeutralButton(activity.getString(R.string.device_auth_alert_recommend_device_authentication_not_now), (dialog, which) -> {
            onDeclineEnable(true);
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Implemented by the activity passed to the constructor. Each method is called on the main
     * thread, from a dialog button or from the biometric callback's main executor.
     */
    public interface DeviceAuthCallbacks {
        void onDeclineEnable(boolean canSkip);

        void onOpenLockScreen();

        void onEnableDeviceAuth();

        void onAuthFailed();

        void onAuthSucceeded();
    }
}

package com.telvetro.clinician.etc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvetro.clinician.network.NetworkManager;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

/**
 * Sets up a WebView for compliance or SCORM content and asks the server for the signed-in link
 * to it. The listener gets the link path to load, page start and finish, the user's touches,
 * links the WebView cannot open itself, and errors.
 */
public class ComplianceWebView {

    public interface ComplianceListener {
        void onPrepare();

        void onPageLoaded();

        void onUserTouch();

        void openIntent(Intent intent);

        void onComplianceLoaded(String path);

        void onError(ErrorLoggingCallback.ErrorType errorType, String message);
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public ComplianceWebView(NetworkManager api, ComplianceListener listener, Long id, boolean isTrack, WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPrepare();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageLoaded();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http(s) pages stay in the WebView; mailto:, tel: and other schemes go to the device.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                listener.openIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        webView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                listener.onUserTouch();
            }
            return false;
        });

        api.getComplianceAuthorization(id, isTrack, new ErrorLoggingCallback<String>() {
            @Override
            public void success(Response<String> response) {
                listener.onComplianceLoaded(response.body());
            }

            @Override
            public void genericError(ErrorType errorType, String message) {
                super.genericError(errorType, message);
                listener.onError(errorType, message);
            }
        });
    }
}

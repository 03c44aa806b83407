/*
 * Opens a URL handed in through the intent in a JavaScript-enabled WebView and checks every
 * navigation for the login redirect path. When a URL matches, its last path segment is returned to
 * the caller as the "login_token" extra with RESULT_OK and the screen closes; any other URL loads
 * normally. Cookies are cleared before the page loads, and a missing URL closes the screen
 * straight away.
 */
package com.telvetro.clinician.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.telvetro.clinician.R;

public class SimpleWebViewActivity extends ClinicianActivity
{
    private WebView webView;
    private Toolbar toolbar;

    private View actionBarShadow;

    /**
     * Returns true to stop the WebView from loading a matching URL and false to let it follow the
     * redirect. The token is whatever follows the final '/', so a URL ending in "/abc" yields
     * "abc".
     */
    private boolean handleLoginRedirect(String requestUrl)
    {
        if(requestUrl.contains(LoginActivitySlides.keys.loginRedirectPath()))
        {
            String token = requestUrl.substring(requestUrl.lastIndexOf('/') + 1);
            Log.d(getScreenName(),"Found login token");

            finishWithLoginToken(token);
            return true;
        }
        Log.d(getScreenName(),"NO TOKEN FOUND: following redirecting to:" + requestUrl);
        return false;
    }
    private void finishWithLoginToken(String token)
    {
        // The result reuses the launching intent with the token added to it.
        setResult(RESULT_OK, getIntent().putExtra("login_token", token));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_webview);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("");
        toolbar.setNavigationOnClickListener(new NavigationClickListener());

        // Below Lollipop a separate view draws the toolbar shadow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            actionBarShadow = findViewById(R.id.simple_webview_actionbar_shadow);
            actionBarShadow.setVisibility(View.VISIBLE);
        }

        webView = findViewById(R.id.webview_container);
        webView.getSettings().setJavaScriptEnabled(true);
        // CookieManager is process-wide, so this clears cookies for every WebView in the app
        // before the first load.
        clearCookies(this);
        webView.setWebViewClient(new WebViewClient()
        {
            // The string overload serves platforms before API 24 and the request overload below
            // serves API 24 and later; both route to the same check.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return handleLoginRedirect(url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                Uri url = request.getUrl();
                return handleLoginRedirect(url.toString());
            }
        });

        // Load the desired URL
        String url = getIntent().getStringExtra("com.telvetro.clinician.activities.SimpleWebViewActivity.webview_path");
        // Finishing without calling setResult leaves the caller with RESULT_CANCELED.
        if (url != null)
        {
            webView.loadUrl(url);
        } else
        {
            finish();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy()
    {
        if (webView != null)
        {
            // Destroying the WebView releases its resources, and clearing the field stops later
            // use of the destroyed view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public void onRefreshClick(View view)
    {
        webView.reload();
    }

    public void clearCookies(Context context)
    {
        //Check Android Version is API 22 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {//call API 22 CookieManager functions
            // The null argument means no callback is wanted for the removal; flush then persists
            // the cleared state.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else
        {//call API 21 CookieManager functions
            // Before API 22 the removal is wrapped in a CookieSyncManager sync so that the cleared
            // cookies get written out.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private class NavigationClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    }
}

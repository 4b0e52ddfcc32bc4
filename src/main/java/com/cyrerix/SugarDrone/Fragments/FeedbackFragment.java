/*
 * Hosts a feedback web page in a WebView with JavaScript on and a custom user-agent suffix. The
 * page is loaded on first creation; after recreation the WebView's own saved state is restored
 * instead. After each page finishes loading, the fragment hides the loading and error views and
 * shows the page. It then fills the page's email field and passes a JSON string of app, device and
 * user details to the page's insertValues script. A load error sets isFailed and shows the error
 * view, which stops that injection for later page finishes. A touch listener gives the WebView
 * focus on press or release without consuming the touch.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;

/**
 * Silences the lint warning for the setJavaScriptEnabled(true) call below.
 */
@SuppressLint("SetJavaScriptEnabled")
public class FeedbackFragment extends CBFragment {

    private WebView webView;
    /**
     * Set only to true, and only by onReceivedError.
     */
    private boolean isFailed;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FeedbackFragment.
     */
    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.webview, container, false);

        webView = (WebView) v.findViewById(R.id.webView);

        Utility.disableWebViewAutoCompleteForDevicesThatCrash(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The suffix is appended after a space to the WebView's default user agent.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + getString(R.string.user_agent_suffix));

        // On recreation, onActivityCreated restores the WebView's saved state instead of loading
        // the page again.
        if (savedInstanceState == null) {
            webView.loadUrl(Utility.getAPIDomainForDeviceLocale() + "/seeker/app/feedback?appType=android");
        }

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

                // Runs after every page load, including later navigation inside the page. The view
                // check skips the work once the fragment's view is gone, and a page that failed
                // keeps the error view onReceivedError showed.
                if (getView() != null && !isFailed) {
                    // Empty defaults are used when no user is signed in.
                    String userID = "";
                    String email = "";

                    if (SocratesApp.USER != null) {
                        userID = SocratesApp.USER.getExternalId();
                        email = SocratesApp.USER.getEmail();
                    }

                    View loading = getView().findViewById(R.id.webview_loading);
                    loading.setVisibility(View.GONE);
                    View error = getView().findViewById(R.id.webview_error);
                    error.setVisibility(View.GONE);

                    view.setVisibility(View.VISIBLE);

                    // Example result: {"appVersion":"…", "apiLevel":"19", …, "userId":""};
                    // apiLevel is an int formatted with %s, so it is quoted like the others.
                    String jsonString = "";
                    jsonString += String.format("{\"appVersion\":\"%s\", ", getString(R.string.version_number));
                    jsonString += String.format("\"apiLevel\":\"%s\", ", android.os.Build.VERSION.SDK_INT);
                    jsonString += String.format("\"osVersion\":\"%s\", ", System.getProperty("os.version")+"("+android.os.Build.VERSION.INCREMENTAL+")");
                    jsonString += String.format("\"deviceModel\":\"%s\", ", android.os.Build.DEVICE + ", " + android.os.Build.MODEL + ", " + android.os.Build.PRODUCT);
                    jsonString += String.format("\"lastSyncDate\":\"%s\", ", AppPreferences.getLastSyncDate(getSherlockActivity()));
                    jsonString += String.format("\"hostSite\":\"%s\", ", Utility.getDeviceHostSite());
                    jsonString += String.format("\"language\":\"%s\", ", Utility.getDeviceLanguage());
                    jsonString += String.format("\"userId\":\"%s\"}", userID);

                    // Fill in the page's email field and pass the device details to the page's script
                    String js = String.format("javascript:document.getElementsByName('txtEmail')[0].value = '%s'; javascript:insertValues('%s');", escapeJavaScript(email), escapeJavaScript(jsonString));

                    // evaluateJavascript exists only from KitKat (API 19), so older devices run
                    // the script as a javascript: URL instead.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                        view.loadUrl(js);
                    } else {
                        view.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                SocratesApp.log(s);
                            }
                        });
                    }
                }
            }

            // Showing the error view and setting the flag keeps onPageFinished from hiding that
            // view again.
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                isFailed = true;

                if (getView() != null) {
                    View error = getView().findViewById(R.id.webview_error);
                    View loading = getView().findViewById(R.id.webview_loading);
                    error.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }
            }
        });

        // Gives the WebView initial focus.
        webView.requestFocus(View.FOCUS_DOWN);

        // Returning false leaves the touch for the WebView's own handling, such as scrolling and
        // taps.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        return v;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJavaScript(String value) {
        // A null value returns null, which String.format writes as "null". Backslashes are doubled
        // before quotes are escaped, so the added backslashes are not doubled too; for example,
        // O'Neil becomes O\'Neil.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView saves its history into the fragment's outState, and onActivityCreated reads
        // it back from the same Bundle.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The WebView is restored only on recreation, matching the first-creation-only loadUrl in
        // onCreateView.
        if (webView != null && savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
    }
}

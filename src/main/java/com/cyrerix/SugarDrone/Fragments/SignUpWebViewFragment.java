/*
 * Loads the registration page into a WebView and switches between the loading, error and page
 * views from the WebViewClient callbacks. Settings, the client and the touch listener are all set
 * before loadUrl, so the first load already uses them. The fragment reads no arguments, so every
 * instance opens the same address.
 */
package com.cyrerix.SugarDrone.Fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Utils.Utility;

/**
 * Register tab for host sites that register on the web: shows the site's registration page.
 * JavaScript is enabled for the page's form.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SignUpWebViewFragment extends CBFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.webview, container, false);

        WebView webView = (WebView) v.findViewById(R.id.webView);

        // Applied before anything is loaded; Utility decides which devices it affects.
        Utility.disableWebViewAutoCompleteForDevicesThatCrash(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Keeps the platform's user agent and appends the app's suffix after a space.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + getString(R.string.user_agent_suffix));

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Callbacks can arrive after the fragment's view is gone; getView() is then null
                // and the views are left alone. Otherwise the loading and error views are hidden
                // and the page view is shown.
                if (getView() != null) {
                    getView().findViewById(R.id.webview_loading).setVisibility(View.GONE);
                    getView().findViewById(R.id.webview_error).setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }

            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);

                // Same null guard; the error view replaces the loading indicator, and the WebView
                // itself is not hidden here.
                if (getView() != null) {
                    getView().findViewById(R.id.webview_error).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.webview_loading).setVisibility(View.GONE);
                }
            }
        });

        // The address is the search API domain from Utility, followed by the fixed registration
        // path with appType=android.
        webView.loadUrl(Utility.getAPIDomainForSearch(getSherlockActivity()) + "/seeker/app/register?appType=android");

        // The tab host keeps focus otherwise, so the page's form fields would get no keyboard input.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!v.hasFocus()) {
                    v.requestFocus();
                }
                // Returning false leaves the event to the WebView, so taps and scrolls still work
                // after the focus request.
                return false;
            }
        });

        return v;
    }
}

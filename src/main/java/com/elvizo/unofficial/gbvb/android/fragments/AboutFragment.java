/*
 * Displays a bundled HTML page in a WebView that stays hidden until the page has been themed, then
 * appears after a short delay. The fragment instance is retained across activity recreation, so
 * the WebView state saved into mWebViewState during onPause survives and onCreateView restores it
 * instead of loading the page again. When a page finishes loading, the web client applies the
 * theme's body style and then schedules the reveal; a restored page schedules the reveal directly.
 */
package com.elvizo.unofficial.gbvb.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvizo.unofficial.gbvb.android.R;
import com.elvizo.unofficial.gbvb.android.helpers.SimpleWebViewClient;
import com.elvizo.unofficial.gbvb.android.helpers.ThemeHelper;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * Fragment implementation that shows an about page.
 */
public class AboutFragment extends Fragment {
    /**
     * Local asset URL, used both as the web client's page and as the first load target.
     */
    private static final String ABOUT_URL = "file:///android_asset/www/about.html";
    /**
     * Written by onPause and read by onCreateView; null means no page has been shown yet, so the
     * URL is loaded fresh.
     */
    private Bundle mWebViewState = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment object, and with it mWebViewState, alive when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.about);
    }

    @Override
    public void onPause() {
        super.onPause();
        WebView webView = (WebView) getView().findViewById(R.id.webview);
        if (webView != null) {
            mWebViewState = new Bundle();
            webView.saveState(mWebViewState);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about, container, false);

        WebView webView = (WebView) view.findViewById(R.id.webview);
        if (webView != null) {
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.getSettings().setJavaScriptEnabled(true);
            // Theme styling is applied before the reveal is scheduled, so the page is not shown
            // unstyled.
            webView.setWebViewClient(new SimpleWebViewClient(ABOUT_URL) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    ThemeHelper.applyBodyStyleToWebView(view);
                    showWebViewDelayed(view);
                }
            });

            // A restored page does not wait for the client's callback and is revealed directly.
            if (mWebViewState != null) {
                webView.restoreState(mWebViewState);
                showWebViewDelayed(webView);
            }
            else {
                webView.loadUrl(ABOUT_URL);
            }

            // Hidden until showWebViewDelayed makes it visible.
            webView.setVisibility(View.INVISIBLE);
        }

        View background = view.findViewById(R.id.background);
        if (background != null) {
            // The area behind the page gets the theme's WebView color, so it matches the page
            // while the WebView is still hidden.
            background.setBackgroundColor(ThemeHelper.getWebViewBackgroundColor());
        }

        return view;
    }

    /**
     * Show the WebView after a slight delay.
     *
     * @param webView The WebView to show.
     */
    private void showWebViewDelayed(final View webView) {
        if (webView != null) {
            webView.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The WebView is looked up again when the task runs rather than using
                            // the passed view, so a view recreated within the 250 ms is the one
                            // shown, and nothing happens if the fragment has no view.
                            View view = getView();
                            if (view != null) {
                                view = view.findViewById(R.id.webview);
                            }
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                    },
                    250
            );
        }
    }
}

/*
 * Hosts a WebView that opens the login page given through setUrl and watches each redirect for the
 * callback address that carries the access token, which it hands to the listener. setUrl and
 * setListener must be called before the view is created, because onCreateView starts loading mUrl
 * at once and the WebView client reports straight to mListener. A progress spinner is shown while
 * each page loads and is dismissed when the page finishes or the fragment is destroyed.
 */
package com.allevan.graava.views.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.allevan.graava.R;

/**
 * Instagram login screen. The user inputs their
 * Instagram credentials and we receive an access
 * token back that we can then use for requests
 * to the API.
 */
public class InstagramLoginFragment extends Fragment {
    private static final String TAG = InstagramLoginFragment.class.getSimpleName();

    private OAuthFragmentListener mListener;
    public void setListener(OAuthFragmentListener listener) {
        mListener = listener;
    }

    private WebView mWebView;
    private ProgressDialog mSpinner;
    private RelativeLayout mRootView;

    private String mUrl;
    public void setUrl(String url) {
        mUrl = url;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The spinner, layout and WebView are built only on the first call. Later calls return the
        // same root view, so the page is not loaded again when the fragment's view is recreated.
        if (mWebView == null) {
            mSpinner = new ProgressDialog(getActivity());
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSpinner.setMessage(getContext().getString(R.string.loading));
            mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_instagram_login, container, false);
            mWebView = (WebView) mRootView.findViewById(R.id.instagram_login_view);
            setUpWebView();
            CookieManager cookieManager = CookieManager.getInstance();
            // Removes every stored WebView cookie, so the login page does not see cookies left
            // from an earlier session.
            cookieManager.removeAllCookie();
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that is still showing, so it does not outlive the fragment.
        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Configure our WebView
     */
    private void setUpWebView() {
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new OAuthWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Loading starts here, so mUrl must already be set.
        mWebView.loadUrl(mUrl);
    }


    /**
     * Handles the various redirected URLs
     */
    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Leave out everything after the first '=' so the token is not logged
            int tokenStart = url.indexOf('=');
            // For example, a URL ending in "?code=abc" is logged only up to "?code".
            Log.d(TAG, "Redirecting URL " + (tokenStart < 0 ? url : url.substring(0, tokenStart)));
            boolean callback = false;

            // Only the callback address is intercepted. Returning true stops the WebView from
            // loading it, and false lets every other URL load normally.
            if (url.startsWith("http://oauth-redirect.example/instagram_login_redirect")) {
                callback = true;
                // The token is the text after the first '=' and before any second one. For
                // example, "...#access_token=abc" gives "abc".
                String[] urls = url.split("=");
                mListener.onComplete(urls[1]);
                FlurryAgent.logEvent("Instagram_Login");
            }

            return callback;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "Page error: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Each load error is logged and then passed to the listener as the WebView's
            // description text.
            mListener.onError(description);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "Loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            // The spinner is only shown while the fragment is attached and its activity is not
            // finishing, since showing a dialog then has no live window to attach to.
            if (getActivity() != null && !getActivity().isFinishing()) {
                mSpinner.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "onPageFinished URL: " + url);
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (mSpinner.isShowing()) {
                    mSpinner.dismiss();
                }
            }
        }
    }

    /**
     * The embedding screen implements this interface. onComplete receives the token that was split
     * from the redirect URL.
     */
    public interface OAuthFragmentListener {
        /**
         * Called when token is complete
         *
         * @param token returned by the authentication result
         */
        void onComplete(String token);

        /**
         * Called when login throws an error
         *
         * @param error the error
         */
        void onError(String error);
    }

}

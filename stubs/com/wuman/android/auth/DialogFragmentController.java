/*
 * Stand-in for com.wuman.android.auth.DialogFragmentController (android-oauth-client; the app's build adds
 * disableWebViewCache and removePreviousCookie). Shows the authorization page in a WebView inside a DialogFragment
 * of the given FragmentManager; when the page redirects to getRedirectUri() it takes the code (or error) from the
 * redirect and closes. Closing the dialog cancels the authorization.
 */
package com.wuman.android.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.auth.oauth2.AuthorizationRequestUrl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

public abstract class DialogFragmentController implements AuthorizationDialogController {
    private static final String FRAGMENT_TAG = "oauth_dialog";

    private final FragmentManager fragmentManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CountDownLatch answered;
    private String code;
    private IOException error;
    private boolean cancelled;
    private OAuthDialogFragment dialog;

    public DialogFragmentController(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void requestAuthorization(final AuthorizationRequestUrl authorizationRequestUrl) {
        final String redirectUri;
        try {
            redirectUri = getRedirectUri();
        } catch (IOException e) {
            synchronized (this) {
                answered = new CountDownLatch(0);
                error = e;
            }
            return;
        }
        synchronized (this) {
            answered = new CountDownLatch(1);
            code = null;
            error = null;
            cancelled = false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (removePreviousCookie()) {
                    CookieManager.getInstance().removeAllCookies(null);
                }
                dialog = new OAuthDialogFragment();
                dialog.controller = DialogFragmentController.this;
                dialog.url = authorizationRequestUrl.build();
                dialog.redirectUri = redirectUri;
                fragmentManager.beginTransaction().add(dialog, FRAGMENT_TAG).commitAllowingStateLoss();
            }
        });
    }

    @Override
    public String waitForExplicitCode() throws IOException {
        CountDownLatch latch;
        synchronized (this) {
            latch = answered;
        }
        if (latch == null) {
            throw new IllegalStateException("requestAuthorization was not called");
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new InterruptedIOException("Interrupted while waiting for the authorization");
        }
        synchronized (this) {
            if (error != null) {
                throw error;
            }
            if (cancelled || code == null) {
                throw new CancellationException("User cancelled the authorization");
            }
            return code;
        }
    }

    @Override
    public void stop() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.controller = null;
                    dialog.dismissAllowingStateLoss();
                    dialog = null;
                }
            }
        });
    }

    private synchronized void answer(String code, IOException error, boolean cancelled) {
        if (answered == null || answered.getCount() == 0) {
            return;
        }
        this.code = code;
        this.error = error;
        this.cancelled = cancelled;
        answered.countDown();
    }

    /** The dialog holding the WebView; recreated by the system it has no controller and closes. */
    public static class OAuthDialogFragment extends DialogFragment {
        DialogFragmentController controller;
        String url;
        String redirectUri;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            if (controller == null) {
                dismissAllowingStateLoss();
                return dialog;
            }
            WebView webView = new WebView(getActivity());
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(controller.isJavascriptEnabledForWebView());
            if (controller.disableWebViewCache()) {
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.clearCache(true);
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String loading) {
                    return takeRedirect(loading);
                }

                @Override
                public void onPageStarted(WebView view, String loading, android.graphics.Bitmap favicon) {
                    if (!takeRedirect(loading)) {
                        super.onPageStarted(view, loading, favicon);
                    }
                }
            });
            dialog.setContentView(webView);
            webView.loadUrl(url);
            return dialog;
        }

        private boolean takeRedirect(String loading) {
            if (controller == null || loading == null || !loading.startsWith(redirectUri)) {
                return false;
            }
            Uri uri = Uri.parse(loading);
            String error = uri.getQueryParameter("error");
            if (error != null) {
                controller.answer(null, new IOException("Authorization failed: " + error), false);
            } else {
                controller.answer(uri.getQueryParameter("code"), null, false);
            }
            dismissAllowingStateLoss();
            return true;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (controller != null) {
                controller.answer(null, null, true);
            }
        }
    }
}

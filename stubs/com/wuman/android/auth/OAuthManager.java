/*
 * Stand-in for com.wuman.android.auth.OAuthManager (android-oauth-client). authorizeExplicitly runs on a worker
 * thread: a credential the flow's store still holds is used as it is; otherwise the controller shows the
 * authorization page, and the code it returns is exchanged for a token through the served google-oauth-client
 * flow, which stores the new credential. The callback, if any, gets the future on the handler's thread (the main
 * thread when the handler is null).
 */
package com.wuman.android.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.wuman.android.auth.oauth2.support.VimeoRetryException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

public class OAuthManager {
    private static final long MIN_TOKEN_LIFE_SECONDS = 60;

    private final AuthorizationFlow flow;
    private final AuthorizationDialogController controller;
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "OAuthManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    public interface OAuthCallback<T> {
        void run(OAuthFuture<T> future);
    }

    public interface OAuthFuture<V> {
        /** Blocks until done; not to be called on the main thread before then. */
        V getResult() throws IOException, CancellationException;
    }

    public OAuthManager(AuthorizationFlow flow, AuthorizationDialogController controller) {
        this.flow = flow;
        this.controller = controller;
    }

    public OAuthFuture<Credential> authorizeExplicitly(final String userId, OAuthCallback<Credential> callback,
                                                       Handler handler) {
        Callable<Credential> work = new Callable<Credential>() {
            @Override
            public Credential call() throws IOException {
                Credential stored = flow.loadCredential(userId);
                if (stored != null && stored.getAccessToken() != null
                        && (stored.getRefreshToken() != null || stored.getExpiresInSeconds() == null
                        || stored.getExpiresInSeconds() > MIN_TOKEN_LIFE_SECONDS)) {
                    return stored;
                }
                String redirectUri = controller.getRedirectUri();
                try {
                    controller.requestAuthorization(flow.newAuthorizationUrl().setRedirectUri(redirectUri));
                    String code = controller.waitForExplicitCode();
                    TokenResponse response;
                    try {
                        response = flow.newTokenRequest(code).setRedirectUri(redirectUri).execute();
                    } catch (TokenResponseException e) {
                        if (e.getStatusCode() >= 500) {
                            throw new VimeoRetryException("Token server failed, try again", e);
                        }
                        throw e;
                    }
                    return flow.createAndStoreCredential(response, userId);
                } finally {
                    controller.stop();
                }
            }
        };
        Future<Credential> future = new Future<>(work, callback,
                handler != null ? handler : new Handler(Looper.getMainLooper()));
        executor.execute(future);
        return future;
    }

    private static final class Future<V> extends FutureTask<V> implements OAuthFuture<V> {
        private final OAuthCallback<V> callback;
        private final Handler handler;

        Future(Callable<V> work, OAuthCallback<V> callback, Handler handler) {
            super(work);
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        protected void done() {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run(Future.this);
                    }
                });
            }
        }

        @Override
        public V getResult() throws IOException, CancellationException {
            if (!isDone() && Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Calling getResult() on the main thread before the result is ready can deadlock");
            }
            try {
                return get();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("Interrupted while waiting for the authorization");
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                if (cause instanceof CancellationException) {
                    throw (CancellationException) cause;
                }
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new IOException(cause);
            }
        }
    }
}

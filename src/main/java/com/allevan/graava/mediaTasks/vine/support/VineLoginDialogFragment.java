/*
 * Shows a dialog that asks for a Vine user name and password and sends them through
 * VineAPIHelper.tryVineLoginAsync. The login button or the keyboard's done key starts the attempt;
 * on success the dialog closes and passes the session key to its Delegate. On failure it stays
 * open and shows the error message. Cancel closes the dialog and notifies the delegate. The login
 * result arrives on a network thread, so the UI changes are posted to the UI thread.
 */
package com.allevan.graava.mediaTasks.vine.support;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.allevan.graava.R;

public class VineLoginDialogFragment extends DialogFragment {

    private TextView errorLabel;
    private Button loginButton;
    private EditText usernameText;
    private EditText passwordText;
    private Delegate delegate;

    /**
     * The delegate is kept only in a field and not in the fragment arguments, so a fragment the
     * framework re-creates has a null delegate; the callbacks check for this.
     */
    public static VineLoginDialogFragment newInstance(Delegate delegate) {
        VineLoginDialogFragment f = new VineLoginDialogFragment();
        f.delegate = delegate;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        getActivity().getSharedPreferences(VineLoginDialogFragment.class.getName() + ".Preferences", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vine_login, container, false);
        usernameText = (EditText) v.findViewById(R.id.username);
        passwordText = (EditText) v.findViewById(R.id.password);
        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Starts the login on Enter key-down from a hardware key, or on the IME done
                // action; returning true consumes the event.
                if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    doLogin();
                    return true;
                }
                return false;
            }
        });
        errorLabel = (TextView) v.findViewById(R.id.error);

        Button cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then notifies the delegate, which cancels VineAPIHelper's
                // pending login task.
                dismiss();
                if (delegate != null) {
                    delegate.onVineLoginCancel();
                }
            }
        });
        loginButton = (Button) v.findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(200);
        getDialog().getWindow().setBackgroundDrawable(colorDrawable);

        // Fills in the user name saved by the last successful login, or an empty string if there
        // is none.
        usernameText.setText(VineAPIHelper.getUserName());
        return v;
    }

    private void doLogin() {
        startLogin();
        // The continuation runs on the thread that completed the task, which is OkHttp's worker
        // thread, so finalizeLogin posts its view changes to the UI thread.
        VineAPIHelper.sharedInstance().tryVineLoginAsync(usernameText.getText().toString(), passwordText.getText().toString()).continueWith(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                if (task.isFaulted()) {
                    finalizeLogin(false, task.getError());
                } else {
                    finalizeLogin(true, null);
                    // Dismisses only while the fragment is still attached to an activity.
                    if (isAdded()) {
                        dismiss();
                    }
                    if (delegate != null) {
                        delegate.onVineLoginSuccess(task.getResult());
                    }
                }
                return null;
            }
        });
    }

    /**
     * Disables the login button while a request is pending, so repeated taps do not send more
     * attempts, and hides any earlier error.
     */
    private void startLogin() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginButton.setEnabled(false);
                errorLabel.setVisibility(View.GONE);
            }
        });
    }

    private void finalizeLogin(final boolean success, final Exception error) {
        Activity activity = getActivity();
        // Returns without changes if the fragment has already left its activity, since there is no
        // UI thread to post to.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginButton.setEnabled(true);
                if (!success) {
                    errorLabel.setText(error.getMessage());
                    errorLabel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Implemented by VineAPIHelper, which completes its login task on success and cancels it when
     * the user presses cancel.
     */
    public interface Delegate {
        void onVineLoginSuccess(String sessionId);

        void onVineLoginCancel();
    }
}

/*
 * Drives Google sign-in and hands the result to the rest of the app as a
 * "simple_time.action.login" broadcast. onAttach builds the sign-in client, which requests an ID
 * token and email, gets FirebaseAuth, and reads the preferences. The sign-in button starts the
 * Google sign-in activity; onActivityResult reads the account from the returned Intent and passes
 * it to handleSignInResult. That method broadcasts the token and names and also signs in to
 * Firebase with the same token. The skip link sends a broadcast with only "skipLogin" set. After
 * that, the view follows two preferences through LiveData: "isTryLogin" switches between the
 * progress bar and the button, and a non-empty "loginError" opens a dialog whose callback removes
 * that key again.
 */
package com.jalvifen.simpletime.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.SimpleService;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.TokenManager;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.NetworkHelper;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.BooleanPreferenceLiveData;
import com.jalvifen.simpletime.viewmodel.StringPreferenceLiveData;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

/**
 * Login screen with Google sign-in and a skip link. The outcome goes out as a
 * "simple_time.action.login" broadcast through LocalBroadcastManager. The screen then follows the "isTryLogin" and
 * "loginError" preferences.
 */
public class LoginFragment extends Fragment {

    /**
     * Request code checked in onActivityResult. A result with any other code is ignored there.
     */
    private static final int RC_SIGN_IN = 1;
    /**
     * Tag for the login error dialog, shared by showLoginError and the lookup after recreation.
     */
    private static final String LOGIN_DIALOG = "loginDialog";

    private SharedPreferences prefs = null;
    private BroadcastReceiver networkReceiver;
    private FirebaseAuth firebaseAuth;
    private GoogleSignInClient googleSignInClient;

    /**
     * Built in onAttach. It removes the "loginError" preference, so the error observer is not left
     * holding the same non-empty value.
     */
    private ValueCallback<Bundle> resultCallback;

    private TextView subtitleView;
    private SignInButton signInButton;
    private ProgressBar progressBar;

    private void handleSignInResult(GoogleSignInAccount account) {

        // This method never hides the progress bar again. It changes only through the "isTryLogin"
        // observer in onActivityCreated.
        setProgressVisible(true);

        // Passes the new ID token to TokenManager before it is broadcast.
        TokenManager.getInstance().onTokenCleared(account.getIdToken());

        // The login broadcast is sent only while SimpleService reports it is created. Otherwise
        // the user sees a toast, but the Firebase sign-in below still runs.
        if (SimpleService.isCreated()) {
            Bundle args = new Bundle();
            args.putString("googleToken", account.getIdToken());
            args.putString("googleID", account.getId());
            args.putString("name", account.getGivenName());
            args.putBoolean("skipLogin", false);
            String lastName = account.getFamilyName();
            // A null family name is sent as three underscores, so "lastName" is always a non-null
            // string.
            args.putString("lastName", lastName == null ? "___" : lastName);
            sendLoginBroadcast(args);
        } else {
            CommonUtils.logError("handleSignInResult Service is down!!!!");
            CommonUtils.showToast(getContext(), "Service is down!!!!");
        }

        // account.getIdToken() is passed as the ID token argument, so the sign-in options must request one.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        // The listener is tied to the activity, and the outcome is only logged. Neither branch
        // changes the view or the preferences.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(requireActivity(), (OnCompleteListener<AuthResult>) task -> {
            if (task.isSuccessful()) {
                // Sign in success
                CommonUtils.logError("signInWithCredential:success");
            } else {
                CommonUtils.logError("signInWithCredential:failure " + task.getException());
            }
        });
    }

    private void showLoginError(String message) {
        String tryAgain = getString(R.string.try_again);
        // The message is appended after a space. With an empty message the title is the
        // login-failed text followed by one space.
        String title = getString(R.string.login_failed) + " " + message;
        // Tagged LOGIN_DIALOG so onActivityCreated can find the dialog after recreation and attach
        // resultCallback again.
        AlertDialogFragment.newInstance(title, tryAgain, null, false, resultCallback).show(requireActivity().getSupportFragmentManager(), LOGIN_DIALOG);
    }

    private void setSignInButtonVisible(boolean visible) {
        signInButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void sendLoginBroadcast(Bundle args) {
        Intent intent = new Intent("simple_time.action.login");
        intent.putExtra("args", args);
        // Unlike sendBroadcastSync, sendBroadcast queues delivery and returns at once.
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    private void setupTermsLinks() {
        try {
            String subTitle = getString(R.string.sub_title);
            final String terms = getString(R.string.terms_str);
            final String privacy = getString(R.string.privacy_str);

            SpannableString ss = new SpannableString(subTitle);
            // A null theme resolves the color without theme attributes.
            final int linkColor = getResources().getColor(R.color.link_text, null);

            // Both spans open a web page through ACTION_VIEW. They differ only in the page name
            // put into the format string, and both draw in linkColor.
            ClickableSpan cs1 = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    String url = String.format("https://app-legal.example/%s.html", "terms");
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(webIntent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(linkColor);
                }
            };
            ClickableSpan cs2 = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    String url = String.format("https://app-legal.example/%s.html", "privacy");
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(webIntent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(linkColor);
                }
            };

            // If a phrase is not found in the subtitle, indexOf gives -1 and setSpan throws. The
            // catch below logs it, and the subtitle keeps its layout text with no links.
            int start1 = subTitle.indexOf(terms);
            int end1 = start1 + terms.length();
            ss.setSpan(cs1, start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int start2 = subTitle.indexOf(privacy);
            int end2 = start2 + privacy.length();
            ss.setSpan(cs2, start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            subtitleView.setText(ss);
            // Without LinkMovementMethod, the TextView does not pass taps to
            // ClickableSpan.onClick.
            subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            CommonUtils.logError(e.getMessage());
            e.printStackTrace();
        }
    }

    private void startGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The result returns to onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void skipLogin() {

        // When the service is not created, skipping does nothing and gives no feedback.
        if (SimpleService.isCreated()) {
            Bundle args = new Bundle();
            args.putBoolean("skipLogin", true);
            sendLoginBroadcast(args);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver that onResume registers, through the same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(networkReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("simple_time.action.network_changed");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(networkReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        subtitleView = view.findViewById(R.id.subTitleTextView);
        TextView skipTextView = view.findViewById(R.id.skipTextView);
        progressBar = view.findViewById(R.id.progressBar);
        // The progress bar starts hidden; after that, only setProgressVisible changes it.
        progressBar.setVisibility(View.GONE);

        signInButton = view.findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);

        skipTextView.setOnClickListener(v -> skipLogin());
        signInButton.setOnClickListener(v -> startGoogleSignIn());

        setupTermsLinks();

        // A new receiver is built with each view. onResume, which runs after this, registers it
        // for network change broadcasts.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String val = intent.getAction();
                if (val == null) return;
                switch (val) {
                    case "simple_time.action.network_changed":
                        NetworkHelper.isConnected(requireActivity());
                        break;
                }
            }
        };

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {

            // getResult(ApiException.class) throws on a failed sign-in. The catch shows the status
            // code in a toast and does not touch "isTryLogin" or "loginError".
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // A null account returns with no message.
                if (account == null) return;

                handleSignInResult(account);
            } catch (ApiException e) {
                String message = "Google sign in failed" + e.getMessage();
                CommonUtils.logError(message);

                message = "ApiException: code is " + e.getStatusCode() + " " + e.getMessage();
                CommonUtils.showToast(requireContext(), message);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        prefs = ScheduleHelper.getPreferences(context);

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Requests an ID token for the client ID in the resources, and the email as well.
        builder.requestIdToken(getString(R.string.google_client_id));
        builder.requestEmail();
        googleSignInClient = GoogleSignIn.getClient(context, builder.build());

        firebaseAuth = FirebaseAuth.getInstance();

        resultCallback = bundle -> prefs.edit().remove("loginError").apply();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FirebaseUser currentUser = firebaseAuth.getCurrentUser();

        // The button shows only when no attempt is running and either Firebase has no current user
        // or "isLogin" is false. For example, with a user, "isLogin" true and "isTryLogin" false,
        // it is hidden. The "isTryLogin" observer below sets it again from that key alone whenever
        // it delivers a value.
        boolean isLoggedIn = ScheduleHelper.getPreferences(requireContext()).getBoolean("isLogin", false);
        boolean isTryLogin = ScheduleHelper.getPreferences(requireContext()).getBoolean("isTryLogin", false);
        setSignInButtonVisible(!isTryLogin && (currentUser == null || !isLoggedIn));

        if (savedInstanceState != null) {
            // A restored error dialog has its callback set again, so dismissing it still clears
            // "loginError".
            Fragment dlg = requireActivity().getSupportFragmentManager().findFragmentByTag(LOGIN_DIALOG);
            if (dlg != null) {
                AlertDialogFragment foundDialog = (AlertDialogFragment) dlg;
                foundDialog.setCallback(resultCallback);
            }
        }

        new BooleanPreferenceLiveData(prefs, "isTryLogin", false)
                .observe(getViewLifecycleOwner(), isTrying -> {
                    setProgressVisible(isTrying);
                    setSignInButtonVisible(!isTrying);
                });

        new StringPreferenceLiveData(prefs, "loginError", "")
                .observe(getViewLifecycleOwner(), error -> {
                    if (!error.isEmpty()) {
                        // The error text appears in the dialog only in debug mode; otherwise an
                        // empty message is shown.
                        showLoginError(CommonUtils.DEBUG_MODE ? error : "");
                    }
                });
    }
}

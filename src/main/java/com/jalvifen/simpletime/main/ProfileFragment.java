/*
 * Shows the user's display code, first name and last name from the fragment arguments, with
 * actions to copy the code, edit either name and sign out of Google. Both name edits go through
 * one EditTextDialog whose extra "isLast" flag selects the field; renameCallback updates the local
 * field and views, then broadcasts "request_rename_user" synchronously. Disconnecting asks for
 * confirmation, signs out through a short-lived GoogleApiClient and, on success, sends a
 * synchronous "logout" broadcast. onActivityCreated reattaches callbacks to dialogs restored after
 * recreation; it runs after onCreate and onCreateView have set them.
 */
package com.jalvifen.simpletime.main;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class ProfileFragment extends Fragment {

    private ValueCallback<Bundle> renameCallback;
    private ValueCallback<Bundle> disconnectCallback;

    /**
     * Filled from the arguments in onAttach; a missing key gives 0 or an empty string.
     */
    private int userId;
    private String displayCode;
    private String firstName;
    private String lastName;
    private TextView displayCodeView;
    private TextView userNameView;
    private TextView lastNameView;

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        displayCodeView = root.findViewById(R.id.displayCodeTextView);
        userNameView = root.findViewById(R.id.userNameTextView);
        lastNameView = root.findViewById(R.id.lastNameTextView);
        ImageButton copyCodeButton = root.findViewById(R.id.copyCodeButton);
        ImageButton renameButton = root.findViewById(R.id.renameButton);
        ImageButton editLastNameButton = root.findViewById(R.id.editLastNameButton);

        Button disconnectButton = root.findViewById(R.id.disconnectButton);

        copyCodeButton.setOnClickListener(v -> copyDisplayCode());
        // Tapping a text view forwards to the matching button with performClick, so each action
        // has a single handler.
        displayCodeView.setOnClickListener(v -> copyCodeButton.performClick());
        // The lambdas read firstName and lastName at click time, so the dialog opens with the
        // latest value.
        renameButton.setOnClickListener(v -> showEditNameDialog(false, firstName));
        editLastNameButton.setOnClickListener(v -> showEditNameDialog(true, lastName));
        userNameView.setOnClickListener(v -> renameButton.performClick());
        lastNameView.setOnClickListener(v -> editLastNameButton.performClick());

        // Assigned here, so it exists before onActivityCreated reattaches it to a restored
        // "disconnectDialog".
        disconnectCallback = data -> disconnectGoogle();

        disconnectButton.setOnClickListener(v -> AlertDialogFragment.newInstance(
                getString(R.string.disconnect_message),
                getString(R.string.yes), getString(R.string.no), true, disconnectCallback)
                .show(requireActivity().getSupportFragmentManager(), "disconnectDialog"));

        return root;
    }

    /**
     * Both name dialogs share one tag; the extra Bundle's "isLast" flag, which renameCallback
     * reads back under "data", tells first name from last name. The dialog is set to reject empty
     * input.
     */
    private void showEditNameDialog(boolean isLastName, String nameToEdit) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isLast", isLastName);
        EditTextDialog dialog = EditTextDialog.newInstance(
                getString(R.string.write_user_name), EditTextDialog.InputType.TEXT,
                nameToEdit, bundle, renameCallback);
        dialog.setAllowEmptyString(false);
        dialog.show(requireActivity().getSupportFragmentManager(), EditTextDialog.class.getSimpleName());
    }

    private void copyDisplayCode() {
        copyToClipboard(requireContext(), displayCode);
    }

    private void disconnectGoogle() {
        // Requests email, id, profile and an ID token for the app's client id, and builds a client
        // that carries only the sign-in API.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestIdToken(getString(R.string.google_client_id))
                .build();

        final GoogleApiClient client = new GoogleApiClient.Builder(requireContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build();

        client.connect();
        // The callbacks are registered right after connect(). onConnected unregisters itself
        // first, so sign-out runs once for this client.
        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int i) {
                CommonUtils.showToast(requireContext(), "onConnectionSuspended " + i);
            }

            @Override
            public void onConnected(Bundle bundle) {
                client.unregisterConnectionCallbacks(this);
                Auth.GoogleSignInApi.signOut(client).setResultCallback((ResultCallback<Status>) status -> {
                    // The client is disconnected as soon as the sign-out result arrives, whether
                    // it succeeded or not.
                    client.disconnect();
                    if (status.isSuccess()) {
                        // Signed out: tell the app to log out
                        Intent intent = new Intent("simple_time.action.logout");
                        // sendBroadcastSync runs the registered receivers before it returns.
                        LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
                    } else {
                        // Something went wrong, alert the user.
                        CommonUtils.showToast(requireContext(), "setResultCallback " + status.toString());
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getInt("userID",0);
            displayCode = args.getString("displayID","");
            firstName = args.getString("firstName","");
            lastName = args.getString("lastName","");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Ignores a null result or one without the "data" Bundle. The value is not trimmed; a
        // value over 20 characters, or one equal to the current field, changes nothing, so editing
        // last name "Ruiz" to "Ruiz" returns early. Otherwise the field and views are updated
        // before the rename is broadcast.
        renameCallback = result -> {
            if (result == null) {
                return;
            }
            Bundle data = result.getBundle("data");
            if (null == data) {
                return;
            }
            String name = result.getString("value", "");
            if (name.length() > 20) {
                return;
            }
            if (data.getBoolean("isLast")) {
                if (lastName.equals(name)) {
                    return;
                }
                lastName = name;
            } else {
                if (firstName.equals(name)) {
                    return;
                }
                firstName = name;
            }
            refreshNameViews();
            requestRenameUser();
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (null != savedInstanceState) {
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("disconnectDialog");
            if (null != fragment) {
                ((AlertDialogFragment) fragment).setCallback(disconnectCallback);
            }
            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(EditTextDialog.class.getSimpleName());
            if (null != fragment) {
                ((EditTextDialog) fragment).setCallback(renameCallback);
            }
        }

        // Fills the three text views from the fields; the views exist because onCreateView has
        // already run.
        refreshNameViews();
    }

    private void refreshNameViews() {
        userNameView.setText(firstName);
        lastNameView.setText(lastName);
        displayCodeView.setText(displayCode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.empty_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /* BROADCASTERS SECTION */
    private void requestRenameUser() {
        // No broadcast is sent while either name is empty. A changed first name paired with an
        // empty last name, the default when "lastName" is absent, updates only the screen.
        if (firstName.isEmpty() || lastName.isEmpty()) {
            return;
        }
        Intent intent = new Intent("simple_time.action.request_rename_user");
        Bundle data = new Bundle();
        data.putInt("userID",userId);
        data.putString("name", firstName);
        data.putString("lastName", lastName);
        intent.putExtra("args", data);
        // Delivered synchronously, so the receivers run before this method returns.
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
    }

    private void copyToClipboard(Context context, String text) {
        // Below Honeycomb the older android.text.ClipboardManager takes the plain text; otherwise
        // the text is wrapped in a ClipData labelled "Copied Text". If the service is null, the
        // clipboard is left unchanged.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setText(text);
            }
        } else {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) context.
                            getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Copied Text", text);
                clipboard.setPrimaryClip(clip);
            }
        }
    }
}

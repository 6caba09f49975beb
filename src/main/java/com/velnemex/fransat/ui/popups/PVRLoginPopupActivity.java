/*
 * Lets the user sign the recorder account in or out, filling the fields from the login and
 * password stored in the FreeHelper singleton. The confirm button depends on FreeHelper's
 * connected state. When connected, it disconnects and then refreshes the form. Otherwise it shows
 * a loading overlay and starts a background thread that checks the fields and calls
 * doConnectWithLogin. The outcome is posted back to the UI thread. refreshConnectedState keeps the
 * fields' enabled state and the button label in step with the connection, and it also runs once at
 * startup.
 */
package com.velnemex.fransat.ui.popups;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.velnemex.fransat.util.AccountConnectorHelper;
import com.velnemex.fransat.util.free.FreeHelper;

/**
 * Lets the user connect or disconnect the recorder account through FreeHelper; RESULT_LOGGED_IN is
 * returned only after a successful login.
 */
public class PVRLoginPopupActivity extends PopupActivity {
    /**
     * Has the same value as Activity.RESULT_FIRST_USER, so it differs from RESULT_OK (-1) and
     * RESULT_CANCELED (0). The close button sets no result, so it leaves the default
     * RESULT_CANCELED.
     */
    public static final int RESULT_LOGGED_IN = 1;

    private EditText mEditTextLogin;
    private EditText mEditTextPassword;
    private Button mConnectButton;
    private View mLayoutLoading;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_popup_pvr_login);

        // Close popup listener
        final ImageView closePopupImageView = (ImageView) findViewById(R.id.btnClose);
        closePopupImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Font
        FontManager.getInstance().setFont(this, R.id.textView1, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        FontManager.getInstance().setFont(this, R.id.textViewLogin1, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(this, R.id.textViewLogin2, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        FontManager.getInstance().setFont(this, R.id.textViewPassword1, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(this, R.id.textViewPassword2, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        FontManager.getInstance().setFont(this, R.id.editTextLogin, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        FontManager.getInstance().setFont(this, R.id.editTextPassword, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        FontManager.getInstance().setFont(this, R.id.textViewLoading, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        FontManager.getInstance().setFont(this, R.id.buttonConfirm, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

        // EditText
        mEditTextLogin = (EditText) findViewById(R.id.editTextLogin);
        mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);

        // Button
        mConnectButton = (Button) findViewById(R.id.buttonConfirm);

        // Loading view
        mLayoutLoading = findViewById(R.id.layoutLoading);
        // INVISIBLE rather than GONE keeps the overlay's space in the layout, so showing it does
        // not shift the form.
        mLayoutLoading.setVisibility(View.INVISIBLE);

        final FreeHelper helper = FreeHelper.getInstance();

        // The fields are filled from what the helper has stored, so a connected account shows its
        // credentials in the locked fields.
        mEditTextLogin.setText(helper.getLogin());
        mEditTextPassword.setText(helper.getPassword());

        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The disconnect path shows no overlay, and its callback only refreshes the form,
                // whatever status it reports.
                if (helper.isConnected()) {
                    helper.doDisconnect(new AccountConnectorHelper.AccountConnectorHelperListener() {
                        @Override
                        public void onCompletion(int status) {
                            refreshConnectedState();
                        }
                    });
                } else {
                    // The overlay is shown on the UI thread before the worker starts, and every
                    // branch of the worker hides it again.
                    mLayoutLoading.setVisibility(View.VISIBLE);

                    new Thread() {
                        @Override
                        public void run() {
                            // A null Editable counts as an empty string.
                            String login = (mEditTextLogin.getText() == null)? "" : mEditTextLogin.getText().toString();
                            String password = (mEditTextPassword.getText() == null)? "" : mEditTextPassword.getText().toString();

                            // Both fields must be non-empty. Otherwise the helper is never called
                            // and only the empty-fields alert appears.
                            if (!login.isEmpty() && !password.isEmpty()) {
                                helper.doConnectWithLogin(login, password, new AccountConnectorHelper.AccountConnectorHelperListener() {
                                    @Override
                                    public void onCompletion(final int status) {
                                        // The handling is posted with runOnUiThread because it
                                        // touches views, shows dialogs and calls finish().
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mLayoutLoading.setVisibility(View.INVISIBLE);

                                                // Success closes the popup; the two errors show an
                                                // alert and keep it open for another try. Any other
                                                // status only hides the loading view.
                                                switch (status) {
                                                    case AccountConnectorHelper.COMPLETION_NO_ERROR:
                                                        Toast.makeText(PVRLoginPopupActivity.this, R.string.pvr_popup_no_error, Toast.LENGTH_LONG).show();

                                                        setResult(RESULT_LOGGED_IN);
                                                        finish();
                                                        break;

                                                    // The error branches do not call
                                                    // refreshConnectedState, so the fields stay editable
                                                    // and the user can try again.
                                                    case AccountConnectorHelper.COMPLETION_ERROR_DEFAULT: // Generic
                                                        new AlertDialog.Builder(PVRLoginPopupActivity.this).setCancelable(true).setTitle(android.R.string.dialog_alert_title).setMessage(R.string.pvr_popup_error_generic).setPositiveButton(android.R.string.ok, null).create().show();
                                                        break;

                                                    case AccountConnectorHelper.COMPLETION_ERROR_FAILURE: // Compatibility
                                                        new AlertDialog.Builder(PVRLoginPopupActivity.this).setCancelable(true).setTitle(android.R.string.dialog_alert_title).setMessage(R.string.pvr_popup_error_compatibility).setPositiveButton(android.R.string.ok, null).create().show();
                                                        break;
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLayoutLoading.setVisibility(View.INVISIBLE);

                                        // Alert dialog fields empty
                                        new AlertDialog.Builder(PVRLoginPopupActivity.this).setCancelable(true).setTitle(android.R.string.dialog_alert_title).setMessage(R.string.pvr_popup_error_empty_fields).setPositiveButton(android.R.string.ok, null).create().show();
                                    }
                                });

                            }
                        }
                    }.start();
                }
            }
        });

        refreshConnectedState();
    }

    /**
     * Runs through runOnUiThread so that both onCreate and the helper's callbacks can call it.
     * When connected, the fields lock and the label switches to disconnect, and the next click on
     * the same button takes the disconnect path.
     */
    private void refreshConnectedState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FreeHelper helper = FreeHelper.getInstance();

                if (helper.isConnected()) {
                    mEditTextLogin.setEnabled(false);
                    mEditTextPassword.setEnabled(false);
                    mConnectButton.setText(R.string.pvr_popup_button_disconnect);
                } else {
                    mEditTextLogin.setEnabled(true);
                    mEditTextPassword.setEnabled(true);
                    mConnectButton.setText(R.string.pvr_popup_button_connect);
                }
            }
        });
    }
}

/*
 * Shows a pop-up where the user types a pairing code, and reports the outcome to the
 * ResultReceiver passed in the launching intent. The caller also supplies the layout to inflate.
 * Confirming by button or keyboard "done" sends either the code or an empty-code error. Leaving by
 * back, by the close button or by any other finishing exit sends a cancellation. The mResultSent
 * flag lets onDestroy tell whether a result has already gone out, so that a cancellation is added
 * only when nothing was sent.
 */
package com.velnemex.fransat.util.zapping;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.core.FontManager;

/**
 * Pop-up that asks a Code to pair your device with your TV
 */
public class CodePairingActivity extends Activity {

    private EditText mEditPairingCode;
    private ResultReceiver mReceiver;

    public static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
    public static final String EXTRA_LAYOUT_ID = "EXTRA_LAYOUT_ID";
    /**
     * Bundle key holding the typed code; it is filled only for NO_ERROR results.
     */
    public static final String RESULT_PAIRING_CODE = "RESULT_PAIRING_CODE";

    public static final int NO_ERROR = 0;
    /**
     * Sent with an empty bundle when the field was empty at confirmation.
     */
    public static final int ERROR_EMPTY_CODE = -1;
    public static final int ERROR_BACK_PRESSED = -2;

    /**
     * Set by every path that sends, so onDestroy does not send a cancellation after a real result.
     */
    private boolean mResultSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must pass a layout that contains every view id looked up below; 0 is only the
        // missing-extra default.
        setContentView(getIntent().getIntExtra(EXTRA_LAYOUT_ID, 0));

        // With no receiver, each exit just finishes and nothing is reported.
        mReceiver = (ResultReceiver) getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);

        mEditPairingCode = (EditText) findViewById(R.id.editTextPairingCode);
        mEditPairingCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    sendCodeAndFinish();
                // Returning false leaves the key event to the default editor handling.
                return false;
            }
        });

        ((Button) findViewById(R.id.buttonConfirm))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendCodeAndFinish();
                    }
                });

        ((ImageView) findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This sends nothing itself; onDestroy reports the cancellation once the activity
                // is finishing.
                finish();
            }
        });

        FontManager.getInstance().setFont(this, R.id.textView1, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        FontManager.getInstance().setFont(this, R.id.textView2, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        FontManager.getInstance().setFont(this, R.id.textView3, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
        FontManager.getInstance().setFont(this, R.id.editTextPairingCode, FontManager.FONT_HELVETICA_NEUE_REGULAR);

        FontManager.getInstance().setFont(this, R.id.buttonConfirm, FontManager.FONT_HELVETICA_NEUE_BOLD);
    }

    private void sendCodeAndFinish() {
        // The text is not trimmed, so "1234" is sent as NO_ERROR with "1234" under
        // RESULT_PAIRING_CODE, a single space also counts as a code, and only an empty field gives
        // ERROR_EMPTY_CODE.
        String pairingCode = mEditPairingCode.getText().toString();
        if (mReceiver != null) {
            Bundle bundle = new Bundle();
            if (pairingCode.length() > 0) {
                bundle.putString(RESULT_PAIRING_CODE, pairingCode);
                mReceiver.send(NO_ERROR, bundle);
            }
            else
                mReceiver.send(ERROR_EMPTY_CODE, bundle);

            mResultSent = true;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (mReceiver != null) {
            // Notify receiver of cancel event
            Bundle bundle = new Bundle();
            mReceiver.send(ERROR_BACK_PRESSED, bundle);
            mResultSent = true;
        }
        // The flag set above makes onDestroy skip its own cancellation after this back press.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers every exit that sent nothing, such as the close button; a pop-up recreated on a
        // rotation is not finishing and reports nothing.
        if (isFinishing() && !mResultSent && mReceiver != null) {
            // No result was sent yet, so send a cancellation now.
            Bundle bundle = new Bundle();
            mReceiver.send(ERROR_BACK_PRESSED, bundle);
            mResultSent = true;
        }
    }
}

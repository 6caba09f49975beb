/*
 * Shows a popup where the user adjusts the start and end of a recording for one program airing
 * taken from the intent, then submits it. The start and end are two mutable Date fields, set from
 * the airing's start and runtime in seconds. Four buttons move them in five-minute steps, and
 * updateTimes redraws both after each change. Confirming sends offsets from the airing's own
 * bounds through the FreeHelper singleton when it reports a connection. Otherwise it opens the
 * login popup, and onActivityResult retries on a logged-in result. The confirm button stays
 * disabled from the tap until success closes the popup, a failure is reported, or the login
 * returns any other code.
 */
package com.velnemex.fransat.ui.popups;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.velnemex.fransat.util.PVRHelper;
import com.velnemex.fransat.util.free.FreeHelper;

import java.util.Date;

public class PVRRecordPopupActivity extends PopupActivity {
	/**
	 * Intent key for the serialized airing. onCreate dereferences the extra directly, so any
	 * intent that starts this popup must carry it.
	 */
	public static final String EXTRA_PROGRAM_AIRING = "extraProgramAiring";
	private static final String TAG = "PVRRecordPopupActivity";
	/**
	 * Step used by every time button: 1000 ms × 60 × 5 = 300000 ms, five minutes. It is also the
	 * smallest gap that the start-more and end-less buttons allow between start and end.
	 */
	private static final long TIME_DELTA = 1000 * 60 * 5;
	/**
	 * Request code that onActivityResult matches to recognise the login popup's result.
	 */
	private static final int REQUEST_FREE_LOGIN = 1;
	private TVProgramAiring mAiring;
	/**
	 * These dates are edited in place by the time buttons, while mAiring is left untouched, so
	 * recordProgramAiring can measure offsets against the original airing.
	 */
	private Date mStartDate;
	private Date mEndDate;
	private PVRHelper mPVRHelper;
	private Button mConfirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_pvr_record);
		
		// This helper is only asked about recurrence support here; the recording itself goes
		// through FreeHelper.getInstance() again in recordProgramAiring.
		mPVRHelper = FreeHelper.getInstance();
		
		ImageView btnClose = (ImageView) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		
		FontManager.getInstance().setFont(this, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewProgramTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textView1, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.textView2, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.textView3, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.textViewStartTime, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewEndTime, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewRecurrence, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.buttonConfirm, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		
		mAiring = (TVProgramAiring) getIntent().getSerializableExtra(EXTRA_PROGRAM_AIRING);
		TextView tv = (TextView) findViewById(R.id.textViewProgramTitle);
		Log.v(TAG, "tv = " + tv);
		Log.v(TAG, "mAiring = " + mAiring);
		tv.setText(mAiring.title.toUpperCase());
		
		// Airing start and runtime are in seconds while Date takes milliseconds; the end is start
		// plus runtime, e.g. start 3600 and runtime 1800 give 5400000 ms.
		mStartDate = new Date(mAiring.start * 1000L);
		mEndDate = new Date((mAiring.start + mAiring.runtime) * 1000L);
		
		// View.setAlpha exists only from API level 11 (Honeycomb), so older devices hide the
		// recurrence rows instead of dimming them to 30% when recurrence is unsupported.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			if (! mPVRHelper.supportsRecurrence()) {
				findViewById(R.id.textView3).setAlpha(0.3f);
				findViewById(R.id.textViewRecurrence).setAlpha(0.3f);
			} else {
				findViewById(R.id.textView3).setAlpha(1.0f);
				findViewById(R.id.textViewRecurrence).setAlpha(1.0f);
			}
		} else {
			if (! mPVRHelper.supportsRecurrence()) {
				findViewById(R.id.textView3).setVisibility(View.INVISIBLE);
				findViewById(R.id.textViewRecurrence).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.textView3).setVisibility(View.VISIBLE);
				findViewById(R.id.textViewRecurrence).setVisibility(View.VISIBLE);
			}
		}
		
		Button buttonStartLess = (Button) findViewById(R.id.buttonStartLess);
		buttonStartLess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Moving the start earlier has no lower bound.
				long startTime = mStartDate.getTime();
				startTime -= TIME_DELTA;
				
				mStartDate.setTime(startTime);
				updateTimes();
			}
		});
		
		Button buttonStartMore = (Button) findViewById(R.id.buttonStartMore);
		buttonStartMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				long startTime = mStartDate.getTime();
				startTime += TIME_DELTA;
				
				// Refuses a step that would leave less than one delta before the end. With start
				// 20:00 and end 20:10, one press gives 20:05, which equals end minus delta and is
				// allowed; the next press would give 20:10, so the start stays at 20:05.
				if (startTime > mEndDate.getTime() - TIME_DELTA)
					startTime = mStartDate.getTime();
				
				mStartDate.setTime(startTime);
				updateTimes();
			}
		});
		
		Button buttonEndLess = (Button) findViewById(R.id.buttonEndLess);
		buttonEndLess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				long endTime = mEndDate.getTime();
				endTime -= TIME_DELTA;
				
				// Mirrors the start-more rule: the end may not come within one delta of the start,
				// and a refused step leaves it unchanged.
				if (endTime < mStartDate.getTime() + TIME_DELTA)
					endTime = mEndDate.getTime();
				
				mEndDate.setTime(endTime);
				updateTimes();
			}
		});
		
		Button buttonEndMore = (Button) findViewById(R.id.buttonEndMore);
		buttonEndMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Extending the end has no upper bound.
				long endTime = mEndDate.getTime();
				endTime += TIME_DELTA;
				mEndDate.setTime(endTime);
				updateTimes();
			}
		});
		
		mConfirmButton = (Button) findViewById(R.id.buttonConfirm);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled before the request so repeated taps can't submit twice. It is
				// re-enabled only on failure or on a non-login result, while success finishes the
				// popup.
				mConfirmButton.setEnabled(false);
				recordProgramAiring();
			}
		});
		
		// Initial display of both times; each button handler calls updateTimes again after editing
		// a date.
		updateTimes();
	}
	
	/**
	 * Formats both dates with the same program_time_format resource into their text views.
	 */
	private void updateTimes() {
		((TextView) findViewById(R.id.textViewStartTime)).setText(DateFormat.format(getResources().getString(R.string.program_time_format), mStartDate));
		((TextView) findViewById(R.id.textViewEndTime)).setText(DateFormat.format(getResources().getString(R.string.program_time_format), mEndDate));
	}
	
	private void recordProgramAiring() {
		final FreeHelper freeHelper = FreeHelper.getInstance();
		
		if (freeHelper.isConnected()) {
			// Offsets are in seconds from the airing's start and end, and negative means earlier.
			// For example, two presses of start-less give (start*1000 − 600000)/1000 − start =
			// −600. The dates only move by whole seconds, so the division loses nothing.
			long startOffset = (mStartDate.getTime() / 1000) - mAiring.start;
			long endOffset = (mEndDate.getTime() / 1000) - (mAiring.start + mAiring.runtime);
			
			// The completion is handled through runOnUiThread before any toast, finish or button
			// change, since the listener's calling thread is not fixed here.
			freeHelper.registerProgramAiring(mAiring, startOffset, endOffset, new PVRHelper.PVRHelperListener() {
				public void onCompletion(final boolean success) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (success) {
								Toast.makeText(PVRRecordPopupActivity.this, R.string.record_ok, Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(PVRRecordPopupActivity.this, R.string.record_failed, Toast.LENGTH_LONG).show();
								// Marking the helper disconnected sends the next confirm through
								// the login popup first.
								freeHelper.setConnected(false);
								mConfirmButton.setEnabled(true);
							}
						}
					});
				}
			
			 });
		 
		} else {
			// The confirm button stays disabled while the login popup is shown; onActivityResult
			// then retries or re-enables it.
			Intent intent = new Intent(this, PVRLoginPopupActivity.class);
			startActivityForResult(intent, REQUEST_FREE_LOGIN);
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_FREE_LOGIN) {
			// Only a logged-in result retries the recording. Any other code, including a cancel,
			// just lets the user confirm again.
			if (resultCode == PVRLoginPopupActivity.RESULT_LOGGED_IN) {
				recordProgramAiring();
			} else {
				mConfirmButton.setEnabled(true);
			}
		}
	}

}

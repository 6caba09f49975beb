/*
 * Base activity that forwards its lifecycle and activity results to the Facebook UiLifecycleHelper
 * and the TwitterHelper singleton, and offers two sharing actions to subclasses.
 * publishFacebookStory posts a Bundle to the user's feed; if the publish_actions permission is
 * missing it asks for it, keeps the Bundle and posts again from onSessionStateChange once the
 * session reopens with an updated token while resumed. showTweetToSend opens a dialog prefilled
 * with a tweet about a program airing or a news item and posts the edited text through
 * TwitterHelper. The shared view field marks a dialog as open until it is sent, cancelled or
 * dismissed.
 */
package com.velnemex.fransat.ui.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVNews;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.util.AnalyticsHelper;
import com.velnemex.fransat.util.ConnectivityUtility;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.fransat.util.TwitterHelper;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;

import twitter4j.TwitterException;

public class PopupActivity extends FragmentActivity {

	private static final String TAG = "PopupActivity" ;
	/**
	 * Holds the inflated popup layout while a tweet dialog is open; every close path sets it back
	 * to null so the next call builds a fresh dialog.
	 */
	public View view;
	private class ViewHolder
	{
		public TextView screenName;
		public EditText txtUserMsg;
		public Button envoyer, annuler;
	}

	// Constants
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");
	/**
	 * Bundle key under which onSaveInstanceState stores mPendingPublishReauthorization.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	// Sub components
	private UiLifecycleHelper uiHelper;
	private ConnectivityUtility connectivityUtility;

	// Facebook attributes
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// Every Facebook session state change is routed to onSessionStateChange, which
			// subclasses can override.
			onSessionStateChange(session, state, exception);
		}
	};

	protected boolean mIsTablet;
	protected Handler mHandler = new Handler();
	/**
	 * True between onResume and onPause; session callbacks arriving while paused are ignored.
	 */
	private boolean mIsResumed;

	/**
	 * Set when a post had to wait for a permission request; mPublishParams keeps the Bundle to
	 * post once it is granted.
	 */
	private boolean mPendingPublishReauthorization = false;
	private Bundle mPublishParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mIsTablet = getResources().getBoolean(R.bool.is_tablet);
		super.onCreate(savedInstanceState);
		// The helper must exist before the later lifecycle methods forward to it, so it is created
		// here in onCreate.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		connectivityUtility = new ConnectivityUtility(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.getInstance().trackPage(this);
		uiHelper.onResume();
		mIsResumed = true;
		// Re-registered on every resume, so TwitterHelper works with whichever activity of this
		// type is currently in front.
		TwitterHelper.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
		mIsResumed = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results go to both helpers, since either login flow may have started the activity that
		// returned.
		uiHelper.onActivityResult(requestCode, resultCode, intent);
		TwitterHelper.getInstance().onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY,
				mPendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);
	}

	// //// FACEBOOK

	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// Only an opened session whose token was just updated, while a publish is pending,
		// triggers the retry; other states do nothing.
		if (mIsResumed) {
			if (state.isOpened()) {
				// try publishing again after reauthorization
				if (mPendingPublishReauthorization
						&& state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
					mPendingPublishReauthorization = false;
					publishFacebookStory(mPublishParams);
				}
			} else if (state.isClosed()) {
			}
		}
	}

	/**
	 * True when every element of subset is found in superset; an empty subset gives true. Example:
	 * ["publish_actions"] against ["email"] gives false.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	public void publishFacebookStory(Bundle params) {
		// A null Bundle does nothing and leaves any earlier pending parameters as they were.
		if (params != null) {
			mPublishParams = params;
			Session session = Session.getActiveSession();
			List<String> permissions = session.getPermissions();
			// When the permission is missing, the request is made and the method returns; the post
			// happens later from onSessionStateChange.
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				mPendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			}

			Request.Callback requestCallback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					Log.d(TAG, "onCompleted(" + response + ")");
					Log.d(TAG, "response.getGraphObject(): "
							+ response.getGraphObject());
					final FacebookRequestError error = response.getError();
					if (error != null) {
						Log.e(TAG, "Facebook post error: " + error);
						// Error code 506 gets the facebook_post_duplicate message; every other
						// error gets the generic failure message.
						if (error.getErrorCode() == 506) {
							Toast.makeText(getApplicationContext(), R.string.facebook_post_duplicate, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.facebook_post_failed,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.facebook_post_done, Toast.LENGTH_LONG)
								.show();
					}
				}
			};
			// The request runs asynchronously, so the in-progress toast shows at once and the
			// callback shows the result toast later.
			Request request = new Request(session, "me/feed", params,
					HttpMethod.POST, requestCallback);
			new RequestAsyncTask(request).execute();
			Toast.makeText(getApplicationContext(),
					R.string.facebook_post_in_progress, Toast.LENGTH_SHORT)
					.show();
		}
	}

	// // TWITTER

	public void showTweetToSend(final TVProgramAiring airing, final TVNews news) {
		// The dialog is built on the UI thread, so this method can be called from any thread.
		runOnUiThread(new Runnable() {

			// Kept as fields so the send listener can reuse the same values when it re-formats the
			// edited text.
			String title;
			String channel;
			String date;
			String time;
			String message;

			@Override
			public void run() {
				final AlertDialog dialog = new AlertDialog.Builder(
						PopupActivity.this).create();
				String format;
				if (airing != null) {
					title = airing.title;
					channel = airing.channel.name;
					// airing.start is in seconds and is multiplied by 1000 for Date; for example,
					// 1000 becomes 1,000,000 ms.
					date = DateFormat
							.format(getResources().getString(
									R.string.program_date_format), new Date(
									airing.start * 1000L)).toString();
					time = DateFormat
							.format(getResources().getString(
									R.string.program_time_format), new Date(
									airing.start * 1000L)).toString();
					// Picks the message by time. With start 100, runtime 50 and now 120, the end
					// (150) is not before now and start ≤ 120 < 150, so the current-program text
					// is used.
					if ((airing.start + airing.runtime) < TimeHelper.now()) {
						format = getString(R.string.past_program_twitter_message);
					} else if (airing.start <= TimeHelper.now()
							&& TimeHelper.now() < (airing.start + airing.runtime)) {
						format = getString(R.string.current_program_twitter_message);
					} else {
						format = getString(R.string.next_program_twitter_message);
					}
					// The format receives the title, the channel with a leading #, the date and
					// the time, in that order.
					message = String.format(format, title, "#" + channel, date, time);
				}

				// The shared view is set while a popup is open, so a second call leaves that popup
				// shown with its edited text and listeners.
				if(view == null)
				{
					view = getLayoutInflater().inflate(R.layout.twitter_msg_popup, null, false);
					final ViewHolder holder = new ViewHolder();
					holder.screenName = (TextView) view.findViewById(R.id.screenName);
					holder.txtUserMsg = (EditText) view.findViewById(R.id.txtMsg);
					holder.txtUserMsg.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_disabled_focused_holo_dark));
					holder.envoyer = (Button) view.findViewById(R.id.btnEnvoyer);
					holder.annuler = (Button) view.findViewById(R.id.btnAnnuler);

					if (airing != null) {
						holder.txtUserMsg.setText(message);
					} else {
						// Without an airing the news item is used, so news must not be null in
						// that case.
						holder.txtUserMsg.setText(news.getTitle() + ":\n \ufffd lire sur @tvguidedemo \n" + news.getLink());
					}
					holder.txtUserMsg.requestFocus();

					holder.envoyer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Non-empty text is posted, after it has been adjusted as follows.
							if(!"".equals(holder.txtUserMsg.getText().toString()))
							{
								String tmp = holder.txtUserMsg.getText().toString();
								if (airing != null) {
									// recuperation du contenu si modification
									try {
										// The edited text is formatted again with the airing
										// fields so placeholders left in it are filled; if that
										// fails, the text is posted as typed.
										tmp = String.format(tmp, title, channel, date, time);
									} catch (IllegalFormatException e) {
										// A percent sign the user typed is text, not a format.
									}
									// The text is posted unchanged when it matches the generated
									// message ignoring case or already contains the channel name;
									// otherwise a mention and the channel hashtag are appended.
									if (tmp.equalsIgnoreCase(message)) {
										TwitterHelper.getInstance().postMessage(tmp);
									} else if(tmp.contains(channel)){
										TwitterHelper.getInstance().postMessage(tmp);
									} else {
										TwitterHelper.getInstance().postMessage(tmp + " avec @tvguidedemo sur #" + channel);
									}
								}
								else {
									TwitterHelper.getInstance().postMessage(tmp + " avec @tvguidedemo");
								}

								dialog.dismiss();
								view = null;
							}
							else
							{
								// Empty text posts the generated message for an airing; for a news
								// item the dialog just closes.
								if (airing != null) {
									TwitterHelper.getInstance().postMessage(message);
								}
								dialog.dismiss();
								view = null;
							}
						}
					});

					holder.annuler.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							view = null;
						}
					});

					// If the screen name lookup fails, the stack trace is printed and the
					// screenName label keeps its layout text.
					try {
						TwitterHelper.getInstance().setCurrentActivity(PopupActivity.this);
						holder.screenName.setText("@" + TwitterHelper.getInstance().getTwitter().getScreenName());
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (TwitterException e) {
						e.printStackTrace();
					}
				}
				else
				{
					// A dialog is already open: it is made visible again and no second dialog is
					// created.
					if(view.getVisibility() == View.GONE)
						view.setVisibility(View.VISIBLE);
					return;
				}

				dialog.setView(view);
				// Cancelling, for example with back, also clears view so a later call can open a
				// new popup.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						view = null;
					}
				});
				dialog.show();
			}
		});
	}
}

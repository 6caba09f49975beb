/*
 * Shows a popup for connecting and disconnecting Twitter and Facebook accounts. bindButton reads
 * the live Facebook session and the stored Twitter access token, sets each button's label, and
 * caches the outcome in isTwitterConnected and isFaceBookConnected. The click handlers use those
 * flags to choose between logging out and starting a login activity. Login results come back
 * through onActivityResult. The Twitter branch finishes the OAuth exchange on a background thread
 * and then calls bindButton, which posts its work to the UI thread.
 */
package com.velnemex.fransat.ui.screens.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.velnemex.fransat.ui.popups.FacebookLoginPopupActivity;
import com.velnemex.fransat.util.SettingsHelper;
import com.velnemex.fransat.util.TwitterHelper;
import com.velnemex.fransat.util.TwitterLoginActivity;
import com.facebook.Session;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class SocialPopupActivity extends PopupActivity {
	private TextView txtTitle, txtTitle2;

	/**
	 * Differs from REQUEST_FACEBOOK_LOGIN so onActivityResult can tell the two login screens
	 * apart.
	 */
	private static final int REQUEST_TWITTER_LOGIN = 2000;

	/* Twitter */
	private boolean isTwitterConnected;

	/* Facebook */
	private boolean isFaceBookConnected;

	/* Request codes */
	private static final int REQUEST_FACEBOOK_LOGIN = 1;

	private Button btnViewTwitter;
	private Button btnViewFacebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_social_accounts);

		txtTitle = (TextView) findViewById(R.id.textViewTitle);
		txtTitle2 = (TextView) findViewById(R.id.textViewTitle2);

		FontManager.getInstance().setFont(this, R.id.textViewTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont(this, R.id.textViewTitle2, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

		btnViewTwitter = (Button) findViewById(R.id.btnViewTwitter);
		btnViewFacebook = (Button) findViewById(R.id.btnViewFacebook);

		FontManager.getInstance().setFont(this, R.id.btnViewTwitter, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
		FontManager.getInstance().setFont(this, R.id.btnViewFacebook, FontManager.FONT_HELVETICA_NEUE_MEDIUM);

		((ImageView) findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});

		// Runs before any click is possible, so the flags match the current state. Called from the
		// UI thread, runOnUiThread executes the block at once.
		bindButton();
		btnViewTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isTwitterConnected) {
					TwitterHelper.getInstance().getTwitter().shutdown();
					SettingsHelper.getInstance().setTwitterAccessToken(null);
					// CookieSyncManager.createInstance must precede getInstance, which otherwise
					// throws. removeAllCookie clears every WebView cookie in the app, not only
					// Twitter's.
					CookieSyncManager.createInstance(SocialPopupActivity.this);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					CookieSyncManager.getInstance().sync();

					bindButton();
				} else {
					Intent intent = new Intent(SocialPopupActivity.this, TwitterLoginActivity.class);
					startActivityForResult(intent, REQUEST_TWITTER_LOGIN);
				}
			}
		});
		btnViewFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFaceBookConnected) {
					// isFaceBookConnected is true only when bindButton last found an open active
					// session, so getActiveSession() is expected to be non-null here.
					Session.getActiveSession().closeAndClearTokenInformation();
					bindButton();
				} else {
					Intent intent = new Intent(FransatApplication.getAppContext(), FacebookLoginPopupActivity.class);
					startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_FACEBOOK_LOGIN:
			/* Result returned by the facebook authentication */
			if (resultCode == FacebookLoginPopupActivity.RESULT_LOGGED_IN) {/* Update UI */
				bindButton();
			}
			break;
		case REQUEST_TWITTER_LOGIN:
			// Only RESULT_OK is handled. The returned Intent must be non-null, its data URI must
			// carry oauth_verifier, and its extras must hold the serialized RequestToken under
			// "requestToken".
			if (resultCode == RESULT_OK) {

				Intent intent = data;

				Uri uri = intent.getData();
				final RequestToken requestToken = (RequestToken) intent.getSerializableExtra("requestToken");
				String token = uri.getQueryParameter("oauth_token");
				final String authVerifier = uri.getQueryParameter("oauth_verifier");

				/* Exchange the request token for an access token off the UI thread */
				new Thread() {
					@Override
					public void run() {
						// getOAuthAccessToken makes a network call, hence the separate thread. Any
						// failure is only printed, which leaves the stored token and the buttons
						// unchanged.
						try {

							AccessToken accessToken = TwitterHelper.getInstance().getTwitter()
									.getOAuthAccessToken(requestToken, authVerifier);

							SettingsHelper.getInstance().setTwitterAccessToken(accessToken);

							isTwitterConnected = true;

							bindButton();

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}.start();

			}
			break;
		}
	}

	/**
	 * Can be called from any thread because the view updates are posted with runOnUiThread; the
	 * background Twitter exchange depends on this.
	 */
	public void bindButton() {
		final SocialPopupActivity popup = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Session session = Session.getActiveSession();
				/* Facebook connected or not */
				if ((session == null) || !session.isOpened()) {
					btnViewFacebook.setText(R.string.settings_social_connect);
					popup.isFaceBookConnected = false;
				} else {
					btnViewFacebook.setText(R.string.settings_social_disconnect);
					popup.isFaceBookConnected = true;
				}

				if (SettingsHelper.getInstance().getTwitterAccessToken() == null) {
					btnViewTwitter.setText(R.string.settings_social_connect);
					popup.isTwitterConnected = false;

				} else {
					btnViewTwitter.setText(R.string.settings_social_disconnect);
					popup.isTwitterConnected = true;
				}
			}
		});
	}

}

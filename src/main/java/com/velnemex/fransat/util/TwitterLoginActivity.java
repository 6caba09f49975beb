/*
 * Shows Twitter's authorization page in a WebView and returns the result to TwitterHelper. A
 * worker thread obtains a request token, then the UI thread loads that token's authorization URL.
 * When a page under CALLBACK_URL finishes loading, the activity finishes with RESULT_OK, that
 * page's URI and the request token, which TwitterHelper.onActivityResult exchanges for an access
 * token.
 */
package com.velnemex.fransat.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velnemex.fransat.R;

import twitter4j.auth.RequestToken;

public class TwitterLoginActivity extends Activity {

	private static final String TAG = "TwitterLoginActivity";

	private static final String CALLBACK_URL = "http://www.magazine.example/twitterCallback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_popup_twitter_login);

		new Thread() {
			@Override
			public void run() {
				try {
					// Fetched on a worker thread because it is a network request; the same token
					// is later passed back to the caller.
					final RequestToken requestToken = 
							TwitterHelper.getInstance().getTwitter().getOAuthRequestToken();

					final String fullAuthUrl = requestToken.getAuthorizationURL();

					Log.d(TAG, "Open the following URL and grant access to your account:");
					Log.d(TAG, fullAuthUrl);

					final ProgressBar loadingView = (ProgressBar) findViewById(R.id.progressBar);
					final WebView webView = (WebView) findViewById(R.id.webView);
					// WebView must be touched on the UI thread; the activity's handler runs this even
					// before the view is attached, when a post on the view could be lost.
					runOnUiThread(new Runnable() {
						@Override
						public void run() { 
							webView.setWebViewClient(new WebViewClient() {   

								// The progress bar stays visible from each page start until that
								// page finishes.
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
									loadingView.setVisibility(View.VISIBLE);
								};

								public void onPageFinished(WebView view, String url) {
									loadingView.setVisibility(View.INVISIBLE);
									// TwitterHelper reads the oauth_token and oauth_verifier query
									// parameters from this page's address.
									if (url.startsWith(CALLBACK_URL)) {
										Intent intent = new Intent();
										intent.setData(Uri.parse(url));
										intent.putExtra("requestToken", requestToken);
										setResult(RESULT_OK, intent);
										finish();
									}
								}

							});   
							webView.loadUrl(fullAuthUrl);  
						}
					});

				} catch (Exception e) {
					// Any failure closes the screen without setting a result, so the caller gets
					// RESULT_CANCELED and its parked work keeps waiting.
					e.printStackTrace();
					finish();
				}			
			}
		}.start();
	}

}

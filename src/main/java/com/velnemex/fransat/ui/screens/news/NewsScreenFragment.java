/*
 * Loads a list of news items and a list of tweets into one screen, with one layout for tablets and
 * another for phones. On tablets both lists load at once, each with its own spinner. On phones the
 * News and Tweets buttons switch between the lists and share one spinner. News comes from saved
 * storage first; refreshNews fetches it from the API when nothing is saved or the user pulls to
 * refresh, and every result goes through displayNews. Tweets load through shareWithTwitter; on a
 * tablet that is not signed in, a button opens the Twitter sign-in page in the WebView. When that
 * page reaches the callback URL, the token exchange runs on a worker thread and then calls
 * shareWithTwitter again. mIsTablet decides which view fields are set, and mCurrentSection decides
 * whether late tweet results are still shown on a phone.
 */
package com.velnemex.fransat.ui.screens.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVNews;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.ScreenFragment;
import com.velnemex.fransat.util.SettingsHelper;
import com.velnemex.fransat.util.TwitterHelper;

import eu.erikw.PullToRefreshListView;

import java.util.List;

import twitter4j.Status;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * NewsScreenFragment
 * Display news list and tweets list.
 * News displays detailed news in a popup activity.
 * Tweets can be interacted with
 */
public class NewsScreenFragment extends ScreenFragment implements AdapterView.OnItemClickListener {

	/**
	 * Log tag, used only by the sign-in steps in twitterLoginPopup.
	 */
	private static final String TAG = "NewsScreenTwitter";
	private PullToRefreshListView listNews;
	private ExpandableListView tweetList;
	/**
	 * Backs the news adapter and is indexed by onItemClick; refreshNews replaces the whole list
	 * and does not change it in place.
	 */
	private List<TVNews> newsList;
	private Button buttonDisplayTweet;
	private WebView webView;
	private View rootView;
	/**
	 * Tablet-only container for the tweet pane; its background changes once the user is signed in.
	 */
	private FrameLayout fl;

    //Progress indicators
    private View mLoadingViewNews;
    /**
     * mLoadingViewNews and mLoadingViewTweets are found only on tablets, and mLoadingView only on
     * phones; the others stay null.
     */
    private View mLoadingViewTweets;
    private View mLoadingView;

    //Current section is News or Tweets
    private enum Section {News, Tweets };
    /**
     * Starts at News; the phone tweet callback checks it so that tweets arriving after a switch
     * back to News are dropped.
     */
    private Section mCurrentSection = Section.News;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_screen_news, container, false);
		listNews = (PullToRefreshListView) rootView.findViewById(R.id.actuList);

		tweetList = (ExpandableListView) rootView.findViewById(R.id.twitterList);
        // A null indicator removes the default expand arrow from each tweet row.
        tweetList.setGroupIndicator(null);

		// pull to refresh
		listNews.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Do work to refresh the list here.
				refreshNews();
			}
		});


		//make sure only one group view is expanded at a time
		tweetList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapses every group except the one just expanded, so at most one tweet shows
				// its action row; with 5 groups, expanding group 2 collapses 0, 1, 3 and 4.
				TweetsListArrayAdapter tweetsAdapter = (TweetsListArrayAdapter) tweetList.getExpandableListAdapter();
				
				for(int i  = 0; i<tweetsAdapter.getGroupCount(); i++){
					if(i != groupPosition){
						tweetList.collapseGroup(i);
					}
				}
				
			}
		});

		// saved news
		newsList = TVNews.getSavedNews();
        // The tablet layout has separate spinners, the WebView and the sign-in button, none of
        // which the phone branch looks up.
        if (mIsTablet) {

            //find controls
            fl = (FrameLayout) rootView.findViewById(R.id.layoutTwitterList);
            webView = (WebView) rootView.findViewById(R.id.webView);
            mLoadingViewNews = rootView.findViewById(R.id.progressBarActuList);
            mLoadingViewTweets = rootView.findViewById(R.id.progressBarTwitterList);
            // Both spinners stay visible until displayNews and displayTweet hide them.
            mLoadingViewNews.setVisibility(View.VISIBLE);
            mLoadingViewTweets.setVisibility(View.VISIBLE);

            buttonDisplayTweet = (Button) rootView.findViewById(R.id.buttonDisplayTweet);
            // Shows whatever saved list exists now; the check below may call displayNews again, or
            // refreshNews, which replaces this adapter.
            displayNews();
            // Tablets start loading tweets right away; phones wait for the Tweets button.
            shareWithTwitter();

        } else {

            //Display proper section
            mLoadingView = rootView.findViewById(R.id.progressBar);
            mLoadingView.setVisibility(View.VISIBLE);
            // Hidden until displayNews makes it visible, so the phone spinner shows alone.
            listNews.setVisibility(View.INVISIBLE);

            Button button = (Button) rootView.findViewById(R.id.buttonNews);
            FontManager.getInstance().setFont((ViewGroup) rootView, R.id.buttonNews, FontManager.FONT_HELVETICA_NEUE_BOLD);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentSection = Section.News;
                    displayNews();
                    setSection();
                }
            });

            button = (Button) rootView.findViewById(R.id.buttonTweets);
            FontManager.getInstance().setFont((ViewGroup) rootView, R.id.buttonTweets, FontManager.FONT_HELVETICA_NEUE_BOLD);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mCurrentSection must be Tweets before shareWithTwitter starts the request,
                    // or the callback's section check would drop the result.
                    mCurrentSection = Section.Tweets;
                    setSection();
                    shareWithTwitter();
                }
            });
        }

        // A null or empty saved list starts an API fetch; otherwise the saved items are shown
        // without a network call.
        if (newsList == null || newsList.size() == 0){
			refreshNews();
		} else {
			displayNews();
		}


		//Set font
		FontManager.getInstance().setFont((ViewGroup) rootView, R.id.textViewScreenTitle, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) rootView, R.id.buttonDisplayTweet, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) rootView, R.id.imageButtonNews, FontManager.FONT_HELVETICA_NEUE_BOLD);
		FontManager.getInstance().setFont((ViewGroup) rootView, R.id.imageButtonTweets, FontManager.FONT_HELVETICA_NEUE_BOLD);

		listNews.setOnItemClickListener(this);

		return rootView;

	}

	/**
	 * Display News list.
	 */
	public void displayNews() {

		// Called from the API callback, which can arrive after the fragment has left its activity.
		if (getActivity() == null) {
			return;
		}

		// Posted to the UI thread because callers include network callbacks.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				WindowManager wm = (WindowManager) FransatApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
				int itemsWidth;

				if (mIsTablet) {
					//Stop progress bar
					mLoadingViewNews.setVisibility(View.INVISIBLE);

					// Two fifths of the display width, divided first with integers: 1283 / 5 =
					// 256, times 2 = 512 pixels.
					itemsWidth = wm.getDefaultDisplay().getWidth()/5*2;
				} else {

					//hide tweet, show news
					tweetList.setVisibility(View.GONE);
					listNews.setVisibility(View.VISIBLE);

					// Stop progress bar
					mLoadingView.setVisibility(View.INVISIBLE);

					//Get window width on phone
					itemsWidth = wm.getDefaultDisplay().getWidth();
				}

				// Ends the pull-to-refresh animation, whether or not a pull started this load.
				listNews.onRefreshComplete();

				// A new adapter is built on every call, so the list always matches the current
				// newsList.
				NewsListArrayAdapter adapter = new NewsListArrayAdapter(getActivity(), newsList, itemsWidth);

				listNews.setAdapter(adapter);

			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// start activity that shows details of the item tapped
		Intent intent = new Intent(getActivity(), NewsDetailsPopupActivity.class);
		// The tapped item and the list's current width go to the details popup.
		intent.putExtra("news", newsList.get(position));
		intent.putExtra("width", listNews.getWidth());
		startActivity(intent);
	}

    //SEGMENTED CONTROL
    public void setSection() {

		// Uses getView(), so it works only after onCreateView has returned; only the phone section
		// buttons call it.
		Button buttonNews = (Button) (getView().findViewById(R.id.buttonNews));
		Button buttonTweets = (Button) (getView().findViewById(R.id.buttonTweets));

		switch (mCurrentSection){
		case News:
			// The selected button gets dark grey text on white, and the other gets grey text on a
			// transparent background.
			buttonNews.setTextColor(Color.parseColor("#555555"));
			buttonNews.setBackgroundColor(getResources().getColor(android.R.color.white));
			buttonTweets.setTextColor(Color.GRAY);
			buttonTweets.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			FontManager.getInstance().setFont((ViewGroup)getView(), 0, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
			break;
		case Tweets:
			buttonNews.setTextColor(Color.GRAY);
			buttonNews.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			buttonTweets.setTextColor(Color.parseColor("#555555"));
			buttonTweets.setBackgroundColor(getResources().getColor(android.R.color.white));
			FontManager.getInstance().setFont((ViewGroup)getView(), 0, FontManager.FONT_HELVETICA_NEUE_MEDIUM);
			break;
		}
	}

	private void refreshNews(){
		//launch API call
		TVNews.news(new Callbacks.NewsCallback() {
			@Override
			public void run(List<TVNews> news) {

				// A failed fetch (null) falls back to saved news, so displayNews still runs and
				// hides the spinners.
				if(news!=null)
					newsList = news;
				else
					newsList = TVNews.getSavedNews();

				displayNews();
			}

		});
	}

	/**
	 * Runs only when a tweet callback has a non-empty list, and builds a fresh adapter with the
	 * "news" type.
	 */
	public void displayTweet(final List<Status> result) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (mIsTablet) {
					mLoadingViewTweets.setVisibility(View.GONE);
				} else {

					//hide news, show tweet and stop progress bar
					listNews.setVisibility(View.GONE);
					// On a phone the news list and the shared spinner are hidden before the tweet
					// list is shown.
					mLoadingView.setVisibility(View.GONE);
					tweetList.setVisibility(View.VISIBLE);
				}

				// Replacing the adapter drops any expanded group from the previous load.
				TweetsListArrayAdapter tweetsAdapter = new TweetsListArrayAdapter(getActivity(), result, "news");
				tweetList.setAdapter(tweetsAdapter);
			}

		});
	}

	// SHOW TWEETER
	private void shareWithTwitter() {

        // Called from the sign-in thread, which may finish after the screen was left.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // On a tablet the choice depends on the sign-in state: signed in loads tweets,
                // otherwise the sign-in button is shown.
                if ( mIsTablet ) {
                    //site twitter ou tweets
                    if (TwitterHelper.getInstance().isConnectedToTwitter()) {
                        fl.setBackgroundResource(R.drawable.background_gris_tweets);

                        buttonDisplayTweet.setVisibility(View.GONE);
                        webView.setVisibility(View.GONE);
                        tweetList.setVisibility(View.VISIBLE);
                        mLoadingViewTweets.setVisibility(View.VISIBLE);

                        // If the result is null or empty, displayTweet is not called and the tweet
                        // spinner stays as it is.
                        TwitterHelper.getInstance().getTweetsJson(new Callbacks.TwitterStatusCallback() {
                            @Override
                            public void run(List<Status> result) {
                                if (result != null && result.size() > 0 && getActivity() != null) {

                                    displayTweet(result);
                                }
                            }
                        });

                    } else {
                        webView.setVisibility(View.GONE);
                        mLoadingViewTweets.setVisibility(View.GONE);
                        buttonDisplayTweet.setVisibility(View.VISIBLE);
                        //Show the Twitter login page
                        buttonDisplayTweet.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                buttonDisplayTweet.setVisibility(View.GONE);
                                webView.setVisibility(View.VISIBLE);
                                tweetList.setVisibility(View.GONE);
                                mLoadingViewTweets.setVisibility(View.VISIBLE);
                                twitterLoginPopup();
                            }
                        });
                    }

                } else {
                    // The phone shows its shared spinner until displayTweet swaps in the tweet
                    // list.
                    listNews.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.VISIBLE);

                    TwitterHelper.getInstance().getTweetsJson(new Callbacks.TwitterStatusCallback() {
                        @Override
                        public void run(List<Status> result) {
                            // On phone the tweets are dropped if the user has switched back to
                            // News or left the screen while the request was running.
                            if (result != null && result.size() > 0 && mCurrentSection == Section.Tweets
                                    && getActivity() != null) {
                                displayTweet(result);
                            }
                        }
                    });
                }
            }
        });
	}

	/**
	 * Getting the request token is a blocking network call in twitter4j, so it runs on a new
	 * thread; the WebView work is posted back with webView.post.
	 */
	private void twitterLoginPopup() {

		Thread thread = new Thread() {
			@Override
			public void run() {
				final WebView webView = (WebView) getActivity().findViewById(R.id.webView);

				try {

					final RequestToken requestToken = TwitterHelper.getInstance().getTwitter().getOAuthRequestToken();

					final String fullAuthUrl = requestToken.getAuthorizationURL();
					Log.d(TAG, "Open the following URL and grant access to your account:");
					Log.d(TAG, fullAuthUrl);

					webView.post(new Runnable() {
						public void run() {

							webView.setWebViewClient(new WebViewClient() {
								@Override
								public void onPageStarted(WebView view, String callbackURL, Bitmap favicon) {
									mLoadingViewTweets.setVisibility(View.VISIBLE);

									if (callbackURL.startsWith("http://www.magazine.example/twitterCallback")) {

										// The Intent only parses the callback URL and carries the
										// request token; both are read back from it at once.
										Intent intent = new Intent();
										intent.setData(Uri.parse(callbackURL));
										intent.putExtra("requestToken",requestToken);

										final Uri uri = intent.getData();
										final RequestToken requestToken = (RequestToken) intent.getSerializableExtra("requestToken");

										// oauthToken is only logged; the verifier and the request
										// token are what the access-token exchange needs.
										String oauthToken = uri.getQueryParameter("oauth_token");
										final String oauthVerifier = uri.getQueryParameter("oauth_verifier");

										Log.d(TAG, "authToken = " + oauthToken);

										// getOAuthAccessToken is a network call, so the exchange
										// runs on another thread.
										Thread thread = new Thread() {
											@Override
											public void run() {
												try {

													AccessToken tmpToken = TwitterHelper.getInstance().getTwitter().getOAuthAccessToken(requestToken, oauthVerifier);

													SettingsHelper.getInstance().setTwitterAccessToken(tmpToken);

												} catch (Exception e) {
													e.printStackTrace();
												}

												// Runs whether the exchange succeeded or not;
												// shareWithTwitter then checks the sign-in state
												// again and shows either the tweets or the button.
												shareWithTwitter();
											}
										};
										thread.start();
									}
									// Runs at the end of every page start, so the spinner is
									// hidden again right after the exchange thread starts.
									mLoadingViewTweets.setVisibility(View.INVISIBLE);
								}

							});

							webView.loadUrl(fullAuthUrl);

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		thread.start();
	}

}

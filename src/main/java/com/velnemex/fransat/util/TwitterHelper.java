/*
 * Runs Twitter operations for the app through one shared helper instance built on twitter4j. Each
 * operation wraps its work in a Runnable; a background thread first probes for a usable access
 * token and, if one works, runs that work on yet another thread, or else parks it in
 * mAfterAuthRunnable and starts TwitterLoginActivity for a result. The hosting activity,
 * registered with setCurrentActivity before any operation, must forward its onActivityResult here;
 * that handler trades the returned verifier for an access token, stores it in SettingsHelper and
 * runs the parked work. Fetched tweets are kept in shared fields and handed to callbacks on
 * background threads.
 */
package com.velnemex.fransat.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterHelper {

	/**
	 * Request code that TwitterLoginActivity is started with; onActivityResult ignores any other
	 * code.
	 */
	private static final int REQUEST_TWITTER_LOGIN = 2000;

	private static final String TAG = "TwitterHelper";

	private Activity mActivity;

	/**
	 * Work parked while the user logs in; each new parking replaces the previous one, and it is
	 * cleared after it has run once.
	 */
	private Runnable mAfterAuthRunnable;

	/**
	 * The two source timelines, their merged newest-first list and the live search results; each
	 * fetch overwrites the previous value.
	 */
	private List<twitter4j.Status> listStatusTelestarapp,listStatusTelestarmag,listStatus,listLiveTweet;
	/**
	 * Maps each lower-cased hashtag found in listLiveTweet to the ids of tweets containing it;
	 * rebuilt on each live fetch.
	 */
	private HashMap<String, List<Long>> hTag;	
    private static TwitterHelper sInstance = null;
	public static TwitterHelper getInstance(){
	      if(sInstance == null){
	    	  sInstance = new TwitterHelper();
	      }
	      return sInstance;
	   }
	private TwitterHelper() {
	}
	
	//
	// Accessing twitter
	//
	public Twitter getTwitter() {
		// A new client is built on every call, so no token state carries over between calls except
		// what SettingsHelper stores.
		Twitter twitter = new TwitterFactory().getInstance();
		try {
			twitter.setOAuthConsumer("", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Used as a probe: when it throws, the saved token is attached; with none saved, the
			// client comes back without one, and the callers' own probes then throw and send them
			// to login.
			twitter.getOAuthAccessToken();
		} catch (Exception e) {
			e.printStackTrace();
			// try to load a saved access token
			AccessToken accessToken = SettingsHelper.getInstance().getTwitterAccessToken();
			if (accessToken != null) {
				twitter.setOAuthAccessToken(accessToken);
			}
		}
		return twitter;
	}

	//
	// Login
	//
	public void setCurrentActivity(Activity activity) {
		mActivity = activity;
	}

	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

		// Only a successful login started by this helper is handled; a cancelled login leaves the
		// parked work in place until another operation replaces it.
		if (requestCode == REQUEST_TWITTER_LOGIN && resultCode == Activity.RESULT_OK) {
			final Uri uri = data.getData();
			final RequestToken requestToken = (RequestToken) data.getSerializableExtra("requestToken");

			// The oauth_token parameter is only logged; the exchange below uses the request token
			// from the extras together with the verifier.
			String authToken = uri.getQueryParameter("oauth_token");
			final String authVerifier = uri.getQueryParameter("oauth_verifier");

			Log.d(TAG, "authToken = " + authToken + ", authVerifier received");

			new Thread() {
				public void run() {
					try {
						// Runs on a worker thread because the exchange is a network call; the
						// token is saved before the parked work runs, so that work's getTwitter()
						// picks it up.
						AccessToken accessToken = getTwitter().getOAuthAccessToken(requestToken, authVerifier);
						SettingsHelper.getInstance().setTwitterAccessToken(accessToken);
						if (mAfterAuthRunnable != null) {
							mAfterAuthRunnable.run();
							mAfterAuthRunnable = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	//
	// Posting a new tweet
	//

	public void postMessage(final String msg) {
		// The actual post. It runs only once a token is known to work, either right away or after
		// login; its toasts go through runOnUiThread because it executes on a worker thread.
		final Runnable r = new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						try {
							getTwitter().updateStatus(msg);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(mActivity, R.string.twitter_post_done, Toast.LENGTH_SHORT).show();
								}
							});
						} catch (TwitterException e) {
							e.printStackTrace();
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(mActivity, R.string.twitter_post_failed, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}.start();
			}
		};

		new Thread() {
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mActivity, R.string.twitter_post_in_progress, Toast.LENGTH_SHORT).show();
					}
				});
				// If the probe throws, no token is usable: the post is parked and the login screen
				// is started on the UI thread.
				try {
					// try to use it
					getTwitter().getOAuthAccessToken();
					r.run();
				} catch (Exception e) {
					e.printStackTrace();
					mAfterAuthRunnable = r;
					// need login
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							Intent intent = new Intent(mActivity, TwitterLoginActivity.class);
							mActivity.startActivityForResult(intent, REQUEST_TWITTER_LOGIN);
						}
					});
				}
			}
		}.start();
	}

    /**
     * The callback runs on the fetch thread only after both timelines have loaded, and it receives
     * the merged list that mixlist builds.
     */
    public void getTweetsJson(final Callbacks.TwitterStatusCallback callback) {
		getTweetTeleStarNews(new Runnable() {
			public void run() {
				mixlist();
				callback.run(listStatus);
			}
		});

	}
	
	/**
	 * Hands the callback both the live tweets and the hashtag map built by getLiveTweet.
	 */
	public void getLiveTweetsJson(final Callbacks.LiveTwitterStatusCallback callback,List<String> queries){
		getLiveTweet(new Runnable() {
			public void run() {
				callback.run(listLiveTweet,hTag);
			}
		},queries);
	}
	/**
	 * The callback always receives true, and only when getAccountSettings succeeds; on failure it
	 * is never called.
	 */
	public void getTwitterAccount(final Callbacks.TwitterAccountCallback callback){
		getTwitterAccess(new Runnable() {
			public void run() {
				callback.run(true);
			}
		});
		
	}
	
	/**
	 * Merges the two timelines into listStatus, keeping the statuses with the 99 newest creation
	 * times, newest first; nothing changes when listStatusTelestarapp is null.
	 */
	public void mixlist() {
		List<Status> mergeList;
		if(listStatusTelestarapp!=null) {
		 mergeList = new ArrayList<Status>();
		mergeList.addAll(listStatusTelestarapp);
		mergeList.addAll(listStatusTelestarmag);

		List<Long> timesList = new ArrayList<Long>();
		List<Long> timesListFinal = new ArrayList<Long>();
		// pour éviter d'avoir trop de tweets on ne garde que les plus récents
		for (Status status : mergeList) {
				timesList.add(status.getCreatedAt().getTime());

		}

		Collections.sort(timesList);
		// Reverse order puts the newest time at index 0.
		Collections.sort(timesList, Collections.reverseOrder());
		
		// Example: with 120 merged statuses only the 99 newest times are kept; with 40, all 40 are
		// kept.
		for (int i = 0; i < 99 && i < timesList.size(); i++) {
				timesListFinal.add(timesList.get(i));
		}

		listStatus = new ArrayList<Status>();
		// Each kept time is matched back to statuses: the first status with that time in each
		// source list is added, so a time found in both lists adds two statuses.
		for (int i = 0; i < timesListFinal.size(); i++) {
			for (int j = 0; j < listStatusTelestarapp.size(); j++) {
				if (timesListFinal.get(i) == listStatusTelestarapp.get(j).getCreatedAt().getTime()) {
					listStatus.add(listStatusTelestarapp.get(j));
					break;
				}
			}
			for (int j = 0; j < listStatusTelestarmag.size(); j++) {
				if (timesListFinal.get(i) == listStatusTelestarmag.get(j).getCreatedAt().getTime()) {
					listStatus.add(listStatusTelestarmag.get(j));
					break;
				}
			}
		}
		}
	}

	public void getTweetTeleStarNews(final Runnable callback) {
		final Runnable r = new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						try {
							// Up to 100 items each from the first page: the timeline of the
							// account named by twitter_tag_telestarmag, and the statuses of that
							// account's list named by twitter_tag_telestarapp, both read from
							// mActivity's resources.
							listStatusTelestarmag = getTwitter().getUserTimeline(mActivity.getResources().getString(R.string.twitter_tag_telestarmag),new Paging(1, 100));
							listStatusTelestarapp = getTwitter().getUserListStatuses(mActivity.getResources().getString(R.string.twitter_tag_telestarmag),
									mActivity.getResources().getString(R.string.twitter_tag_telestarapp), new Paging(1, 100));
							// Called only if both requests succeed; a TwitterException skips it,
							// and callers then get no callback at all.
							callback.run();
						} catch (TwitterException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		};
		new Thread() {
			public void run() {
				try {
					// try to use it
					getTwitter().getOAuthAccessToken();
					r.run();
				} catch (Exception e) {
					e.printStackTrace();
					mAfterAuthRunnable = r;
					// need login
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							Intent intent = new Intent(mActivity, TwitterLoginActivity.class);
							mActivity.startActivityForResult(intent, REQUEST_TWITTER_LOGIN);
						}
					});
				}
			}
		}.start();

	}
	
	/**
	 * The int id is widened to long for retweetStatus; the progress toast, token probe and login
	 * parking follow the same pattern as postMessage.
	 */
	public void reTweet(final int id){
		final Runnable r = new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						try {
							// try to use it
							getTwitter().getOAuthAccessToken();
							getTwitter().retweetStatus(id);
						} catch (TwitterException e) {
							Toast.makeText(mActivity,"retweet failed", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} 
						
					}
				}.start();
			}
		};
		new Thread() {
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mActivity, R.string.twitter_post_in_progress, Toast.LENGTH_SHORT).show();
					}
				});
				try {
					// try to use it
					getTwitter().getOAuthAccessToken();
					r.run();
				} catch (Exception e) {
					e.printStackTrace();
					mAfterAuthRunnable = r;
					// need login
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							Intent intent = new Intent(mActivity, TwitterLoginActivity.class);
							mActivity.startActivityForResult(intent, REQUEST_TWITTER_LOGIN);
						}
					});
				}
			}
		}.start();
	}
	
	public void getLiveTweet(final Runnable callback,final List<String> tag) {
		final Runnable r = new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						
			            // Replaced at the start of every run, so results from earlier fetches are
			            // dropped.
			            listLiveTweet = new ArrayList<Status>();
						try {

							for(String twtag : tag){
								Query query = new Query(twtag);
						           // Each query string returns up to 50 search results, appended
						           // in query order; one failing search skips the callback.
						           query.setCount(50);
						           QueryResult result;
						           result = getTwitter().search(query);
						            listLiveTweet.addAll(result.getTweets());	
							}
							hTag = new HashMap<String,List<Long>>();

							// group tweet ids by lower-cased hashtag
							for(int i=0;i<listLiveTweet.size();i++){
								// Splitting on '#' leaves the text before the first '#' at index
								// 0, so the loop starts at 1. Example: "Live #Foot, #tv!" gives
								// "foot" and "tv".
								String[] subhashtag=listLiveTweet.get(i).getText().split("#");
								for (int j = 1; j < subhashtag.length; j++) {
										String str = subhashtag[j];
										// The tag runs up to the first whitespace or listed
										// punctuation and is lower-cased, so #Foot and #FOOT share
										// one key.
										String hashtag = ((str.split("[\\s,./)(;!:\\n\\t]+"))[0]).toLowerCase();
										// A tweet that uses the same tag twice adds its id twice.
										if(!containTag(new ArrayList<String>(hTag.keySet()),hashtag)){
											hTag.put(hashtag, new ArrayList<Long>());
											hTag.get(hashtag).add(listLiveTweet.get(i).getId());
										}else hTag.get(hashtag).add(listLiveTweet.get(i).getId());
									}
							}
							callback.run();
						} catch (TwitterException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		};
		new Thread() {
			public void run() {
				try {
					// try to use it
					getTwitter().getOAuthAccessToken();
					r.run();
				} catch (Exception e) {
					e.printStackTrace();
					mAfterAuthRunnable = r;
					// need login
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							Intent intent = new Intent(mActivity, TwitterLoginActivity.class);
							mActivity.startActivityForResult(intent, REQUEST_TWITTER_LOGIN);
						}
					});
				}
			}
		}.start();

	}
	
	/**
	 * Case-insensitive linear search; returns false for an empty list.
	 */
	public boolean containTag(List<String> list,String name){
		for(String tag : list){
			if(tag.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	
	public void getTwitterAccess(final Runnable callback) {
		final Runnable r = new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						try {
							// Account settings are fetched only to confirm the token works; the
							// result is discarded.
							getTwitter().getAccountSettings();
							callback.run();
						} catch (TwitterException e) {
							e.printStackTrace();
							
						}
					}
				}.start();
			}
		};
		new Thread() {
			public void run() {
				try {
					// try to use it
					getTwitter().getOAuthAccessToken();
					r.run();
				} catch (Exception e) {
					e.printStackTrace();
					mAfterAuthRunnable = r;
					// need login
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							Intent intent = new Intent(mActivity, TwitterLoginActivity.class);
							mActivity.startActivityForResult(intent, REQUEST_TWITTER_LOGIN);
						}
					});
				}
			}
		}.start();

	}

	/**
	 * Runs the token probe on the caller's thread and returns true only when the probe does not
	 * throw.
	 */
	public boolean isConnectedToTwitter() {
		try {
			getTwitter().getOAuthAccessToken();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}

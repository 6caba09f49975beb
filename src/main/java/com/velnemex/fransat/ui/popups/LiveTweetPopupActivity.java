/*
 * Fetches live tweets for a program airing or a series, keeps the French-language ones, and lets
 * the user narrow them by up to four of the most-used hashtags. onCreate reads the extras, wires
 * the toggles, close, send and list handlers, then calls shareWithTwitter, whose callback stores
 * listAlltweet and tweetResult and hands the first 30 tweets plus the top hashtags to
 * displayTweet. Each toggle flips one tagN flag and calls listTweetFiltred, which reads the flags
 * through getHtagsSelected, intersects id lists from tweetResult and redisplays. displayTweet and
 * displayHtag post to the UI thread, so they may be called from the fetch callback.
 */
package com.velnemex.fransat.ui.popups;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.model.TVSeries;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.velnemex.fransat.ui.screens.news.TweetsListArrayAdapter;
import com.velnemex.fransat.util.TwitterHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import twitter4j.Status;

/**
 * This activity is useful to display news using Twitter4j.
 */
public class LiveTweetPopupActivity extends PopupActivity {
    public static final String EXTRA_TWITTER_TAGS = "twitterTags";
    public static final String EXTRA_PROGRAM_AIRING = "extraProgramAiring";
    public static final String EXTRA_SERIE = "extraSerie";
    private static final String TAG = "LiveTweetActivity";

    ExpandableListView tweetList;
    private ProgressBar mLoadingView;
    private TextView titleNewsPage;
    private TextView hTag1, hTag2, hTag3, hTag4;
    /**
     * The airing takes precedence over the series everywhere both are tested: title, send intent
     * and adapter search type.
     */
    private TVProgramAiring mAiring;
    private TVSeries mSerie;
    /**
     * Tags handed to the Twitter query; when absent or empty and an airing is given,
     * shareWithTwitter fills it from the airing's channel tags.
     */
    private List<String> listTags;
    /**
     * Hashtags ordered by descending tweet count, at most four; displayTweet maps them in order
     * onto hTag1 to hTag4.
     */
    private List<String> hTags;
    /**
     * French-language tweets from the last fetch, in returned order; every filter looks tweet ids
     * up in this list.
     */
    private List<Status> listAlltweet;
    /**
     * Maps each hashtag, stored without a leading '#', to a list of tweet ids; listTweetFiltred
     * intersects these lists to select tweets.
     */
    private HashMap<String, List<Long>> tweetResult;

    /**
     * Selection state of the four hashtag views; the first starts selected, so displayHtag colours
     * hTag1 on first display.
     */
    private boolean tag1 = true, tag2 = false, tag3 = false, tag4 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_live_tweet);
        super.onCreate(savedInstanceState);
        // The extra may be absent, leaving listTags null until shareWithTwitter applies the
        // channel fallback.
        listTags = (List<String>) getIntent().getSerializableExtra(EXTRA_TWITTER_TAGS);
        mAiring = (TVProgramAiring) getIntent().getSerializableExtra(EXTRA_PROGRAM_AIRING);
        mSerie = (TVSeries) getIntent().getSerializableExtra(EXTRA_SERIE);

        Log.d(TAG, "called with airing: " + mAiring);
        Log.d(TAG, "called with serie: " + mSerie);

        tweetList = (ExpandableListView) findViewById(R.id.twitterList);
        // Removes the default expand arrow drawn on each group row.
        tweetList.setGroupIndicator(null);

        mLoadingView = (ProgressBar) findViewById(R.id.progressBar);
        ImageView imageButtonClose = (ImageView) findViewById(R.id.imageBtnClose);

        titleNewsPage = (TextView) findViewById(R.id.titleNewsPage);
        hTag1 = (TextView) findViewById(R.id.titleHtags1);

        FontManager.getInstance().setFont(titleNewsPage, FontManager.FONT_HELVETICA_NEUE_BOLD);
        FontManager.getInstance().setFont(hTag1, FontManager.FONT_HELVETICA_NEUE_BOLD);
        hTag1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tag1) {
                    tag1 = false;
                } else {
                    tag1 = true;
                }
                // Refilters with the new flag; the colours are refreshed inside displayTweet
                // through displayHtag.
                listTweetFiltred();
            }
        });

        hTag2 = (TextView) findViewById(R.id.titleHtags2);
        FontManager.getInstance().setFont(hTag2, FontManager.FONT_HELVETICA_NEUE_BOLD);
        hTag2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tag2) {
                    tag2 = false;
                } else {
                    tag2 = true;
                }
                listTweetFiltred();
            }
        });

        hTag3 = (TextView) findViewById(R.id.titleHtags3);
        FontManager.getInstance().setFont(hTag3, FontManager.FONT_HELVETICA_NEUE_BOLD);
        hTag3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tag3) {
                    tag3 = false;
                } else {
                    tag3 = true;
                }
                listTweetFiltred();
            }
        });

        hTag4 = (TextView) findViewById(R.id.titleHtags4);
        FontManager.getInstance().setFont(hTag4, FontManager.FONT_HELVETICA_NEUE_BOLD);
        hTag4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tag4) {
                    tag4 = false;
                } else {
                    tag4 = true;
                }
                listTweetFiltred();
            }
        });

        // With neither extra the title view keeps its layout text.
        if (mAiring != null) {
            titleNewsPage.setText(mAiring.title.toUpperCase());
        } else if (mSerie != null) {
            titleNewsPage.setText(mSerie.title.toUpperCase());
        }

        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "imageButtonClose clicked");
                LiveTweetPopupActivity.this.finish();
            }
        });

        ImageView btnSendTweet = (ImageView) findViewById(R.id.btnSendTweet);
        btnSendTweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the airing, or else the series, under the same extra keys this activity
                // reads.
                Intent intent = new Intent(LiveTweetPopupActivity.this, TwitterPopupMessage.class);
                if (mAiring != null) {
                    intent.putExtra(EXTRA_PROGRAM_AIRING, mAiring);
                } else if (mSerie != null) {
                    intent.putExtra(EXTRA_SERIE, mSerie);
                }
                startActivity(intent);
            }
        });
        tweetList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Collapses groups, then returns false so the click still goes to the list's
                // default handling.
                for (int i = 0; i < parent.getCount(); i++)
                    parent.collapseGroup(i);
                if (parent.isGroupExpanded(groupPosition))
                    parent.expandGroup(groupPosition);
                return false;
            }
        });
        tweetList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Same collapse-then-fall-through handling as for child clicks.
                for (int i = 0; i < parent.getCount(); i++)
                    parent.collapseGroup(i);
                if (parent.isGroupExpanded(groupPosition))
                    parent.expandGroup(groupPosition);
                return false;
            }
        });
        // Started last, once every view and field the callback touches has been set up.
        shareWithTwitter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads only the airing and series from the launching intent; listTags is not refreshed
        // here.
        mAiring = (TVProgramAiring) getIntent().getSerializableExtra(EXTRA_PROGRAM_AIRING);
        mSerie = (TVSeries) getIntent().getSerializableExtra(EXTRA_SERIE);
    }

    /**
     * The switch shows one view per tag for 1 to 4 tags, filling them in order: with tags [a, b,
     * c], hTag1 gets " #a", hTag2 gets tags.get(1) " #b" and hTag3 gets " #c". Any other size
     * changes no header.
     */
    public void displayTweet(final List<Status> result, final List<String> tags) {
        runOnUiThread(new Runnable() {
            public void run() {
                mLoadingView.setVisibility(View.INVISIBLE);

                switch (tags.size()) {
                    case 1:
                        hTag1.setVisibility(View.VISIBLE);
                        // The leading space and '#' are part of the text; getHtagsSelected and
                        // listTweetFiltred each strip one character to get back the bare tag.
                        hTag1.setText(" #" + tags.get(0));
                        break;

                    case 2:
                        hTag1.setVisibility(View.VISIBLE);
                        hTag1.setText(" #" + tags.get(0));
                        hTag2.setVisibility(View.VISIBLE);
                        hTag2.setText(" #" + tags.get(tags.size() - 1));

                        break;

                    case 3:
                        hTag1.setVisibility(View.VISIBLE);
                        hTag1.setText(" #" + tags.get(0));
                        hTag2.setVisibility(View.VISIBLE);
                        hTag2.setText(" #" + tags.get(tags.size() - 2));
                        hTag3.setVisibility(View.VISIBLE);
                        hTag3.setText(" #" + tags.get(tags.size() - 1));

                        break;

                    case 4:
                        hTag1.setVisibility(View.VISIBLE);
                        hTag1.setText(" #" + tags.get(0));
                        hTag2.setVisibility(View.VISIBLE);
                        hTag2.setText(" #" + tags.get(tags.size() - 3));
                        hTag3.setVisibility(View.VISIBLE);
                        hTag3.setText(" #" + tags.get(tags.size() - 2));
                        hTag4.setVisibility(View.VISIBLE);
                        hTag4.setText(" #" + tags.get(tags.size() - 1));
                        break;

                    default:
                        break;
                }
                // Recolours the four views to match tag1 to tag4 every time the list is redrawn.
                displayHtag();

                // Tells the adapter whether the tweets belong to a program or a series; stays
                // empty when neither extra was given.
                String searchType = "";
                if (mAiring != null) {
                    searchType = "programme";
                } else if (mSerie != null) {
                    searchType = "series";
                }
                // A new adapter is built on each call, so the list shows exactly the tweets passed
                // in.
                TweetsListArrayAdapter tweetListAdapter = new TweetsListArrayAdapter(LiveTweetPopupActivity.this, result, searchType);
                tweetList.setAdapter(tweetListAdapter);
            }
        });
    }

    private void shareWithTwitter() {

        // Only an airing supplies fallback tags, from its channel; a series relies on
        // EXTRA_TWITTER_TAGS.
        if (mAiring != null) {
            List<String> twitterTags = mAiring.channel.twitterTags;
            if (listTags == null || listTags.size() == 0) {
                listTags = new ArrayList<String>();
                listTags.addAll(twitterTags);
            }
        }

        TwitterHelper.getInstance().getLiveTweetsJson(new Callbacks.LiveTwitterStatusCallback() {
            @Override
            public void run(List<Status> result, HashMap<String, List<Long>> HTagTweetResult) {
                // A null or empty result leaves the fields and the view unchanged.
                if (result != null && result.size() > 0) {
                    tweetResult = HTagTweetResult;
                    listAlltweet = new ArrayList<Status>();
                    // Filter all the tweets in French language
                    for (Status tweet : result) {
                        // Language is taken from the tweet's author, compared case-insensitively;
                        // tweets without a user are dropped.
                        if (tweet.getUser() != null && "fr".equalsIgnoreCase(tweet.getUser().getLang()))
                            listAlltweet.add(tweet);
                    }
                    // Counts ids per hashtag, e.g. {a=5, b=2, c=9}; sortByValues orders that
                    // ascending as b, a, c, and the reverse below makes it c, a, b.
                    List<String> keys = new ArrayList<String>(HTagTweetResult.keySet());
                    HashMap<String, Integer> tweetStatOrder = new HashMap<String, Integer>();
                    // Investigate the hTags and sort them in the desc order
                    for (String _keys : keys) {
                        tweetStatOrder.put(_keys, HTagTweetResult.get(_keys).size());
                    }
                    Map<String, Integer> sortedMap = sortByValues(tweetStatOrder);
                    List<String> sortedKeys = new ArrayList<String>(sortedMap.keySet());
                    hTags = new ArrayList<String>();
                    Collections.reverse(sortedKeys);
                    List<Status> listResult = new ArrayList<Status>();
                    // Show only 30 tweets result by default
                    if (listAlltweet.size() > 30) {
                        listResult = listAlltweet.subList(0, 30);
                    } else {
                        listResult = listAlltweet;
                    }
                    // Show the top 4 hTags by default
                    if (sortedKeys.size() > 4) {
                        hTags.addAll(sortedKeys.subList(0, 4));
                        displayTweet(listResult, hTags);
                    } else {
                        hTags.addAll(sortedKeys);
                        displayTweet(listResult, hTags);
                    }
                }
            }
        }, listTags);
    }

    /**
     * Sort the HashMap entries by ascending value
     */
    public static <K extends Comparable, V extends Comparable> Map<K, V> sortByValues(HashMap<K, V> map) {
        // Copies the entries to a list, sorts it with a value comparator and reinserts into a
        // LinkedHashMap so iteration follows ascending value. Collections.sort is stable, so equal
        // values keep the HashMap's iteration order.
        List<Map.Entry<K, V>> entries = new LinkedList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                return a.getValue().compareTo(b.getValue());
            }
        });
        //LinkedHashMap will keep the keys in the order they are inserted
        //which is currently sorted on natural ordering of the values
        Map<K, V> sortedMap = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    /**
     * Highlight the TextView of selected hTags with color
     */
    public void displayHtag() {
        // Selected views get the Twitter blue colour, the rest white; posted to the UI thread like
        // displayTweet.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tag1) {
                    hTag1.setTextColor(getResources().getColor(R.color.bleu_twitter));
                } else {
                    hTag1.setTextColor(Color.WHITE);
                }
                if (tag2) {
                    hTag2.setTextColor(getResources().getColor(R.color.bleu_twitter));
                } else {
                    hTag2.setTextColor(Color.WHITE);
                }
                if (tag3) {
                    hTag3.setTextColor(getResources().getColor(R.color.bleu_twitter));
                } else {
                    hTag3.setTextColor(Color.WHITE);
                }
                if (tag4) {
                    hTag4.setTextColor(getResources().getColor(R.color.bleu_twitter));
                } else {
                    hTag4.setTextColor(Color.WHITE);
                }
            }
        });
    }

    // Retrieve the selected hTags
    public List<String> getHtagsSelected() {
        // Returns selected tags in view order 1 to 4, each being the view text minus its first
        // character, so " #a" becomes "#a"; the '#' is removed later in listTweetFiltred.
        List<String> selectedTags = new ArrayList<String>();
        if (tag1) {
            selectedTags.add(hTag1.getText().toString().substring(1));
        }
        if (tag2) {
            selectedTags.add(hTag2.getText().toString().substring(1));
        }
        if (tag3) {
            selectedTags.add(hTag3.getText().toString().substring(1));
        }
        if (tag4) {
            selectedTags.add(hTag4.getText().toString().substring(1));
        }
        return selectedTags;
    }

    // Filter the tweets by the selected hTags and display them; the first 30 tweets when none is selected
    public List<Status> listTweetFiltred() {
        // Dispatches on how many hashtags are selected and always ends by calling displayTweet
        // with the full hTags headers; the returned list is what was displayed. Needs listAlltweet
        // and tweetResult set by the fetch callback.
        List<Status> selectedTweet = new ArrayList<Status>();

        switch (getHtagsSelected().size()) {
            case 0:
                // No selection restores the default view of the first 30 tweets.
                selectedTweet = listAlltweet.subList(0, Math.min(30, listAlltweet.size()));
                displayTweet(selectedTweet, hTags);
                break;
            case 1:
                // substring(1) drops the '#', turning "#a" into the tweetResult key "a". Tweets
                // are added in the id list's order, and ids with no tweet in listAlltweet, such as
                // non-French ones, are skipped.
                List<Long> first = tweetResult.get(getHtagsSelected().get(0).substring(1));
                for (Long pos : first) {
                    for (Status tweet : listAlltweet) {
                        if (tweet.getId() == pos) {
                            selectedTweet.add(tweet);
                        }
                    }
                }
                displayTweet(selectedTweet, hTags);
                break;

            case 2:
                List<Long> result1 = tweetResult.get(getHtagsSelected().get(0).substring(1));
                List<Long> result2 = tweetResult.get(getHtagsSelected().get(1).substring(1));
                // Keeps tweets whose id is in both lists, e.g. ids [1, 2] and [2, 3] give only the
                // tweet with id 2; the cost is the product of the three sizes.
                for (Long pos1 : result1) {
                    for (Long pos2 : result2) {
                        for (Status tweet : listAlltweet) {
                            if (tweet.getId() == pos2 && tweet.getId() == pos1) {
                                selectedTweet.add(tweet);
                            }
                        }
                    }
                }
                displayTweet(selectedTweet, hTags);

                break;
            case 3:
                List<Long> result1H = tweetResult.get(getHtagsSelected().get(0).substring(1));
                List<Long> result2H = tweetResult.get(getHtagsSelected().get(1).substring(1));
                List<Long> result3H = tweetResult.get(getHtagsSelected().get(2).substring(1));
                // First collects ids present in all three lists, then maps them to tweets in that
                // order.
                List<Long> listFilteredID = new ArrayList<Long>();
                for (Long pos1 : result1H) {
                    for (Long pos2 : result2H) {
                        for (Long pos3 : result3H) {
                            if (pos2.equals(pos3) && pos2.equals(pos1)) {
                                listFilteredID.add(pos2);
                            }
                        }
                    }
                }
                for (int i = 0; i < listFilteredID.size(); i++) {
                    for (Status tweet : listAlltweet) {
                        if (tweet.getId() == listFilteredID.get(i)) {
                            selectedTweet.add(tweet);
                        }
                    }
                }

                displayTweet(selectedTweet, hTags);

                break;
            case 4:

                List<Long> result0H1 = tweetResult.get(getHtagsSelected().get(0).substring(1));
                List<Long> result1H1 = tweetResult.get(getHtagsSelected().get(1).substring(1));
                List<Long> result2H1 = tweetResult.get(getHtagsSelected().get(2).substring(1));
                List<Long> result3H1 = tweetResult.get(getHtagsSelected().get(3).substring(1));
                List<Long> listFilteredID1 = new ArrayList<Long>();
                for (Long pos1 : result1H1) {
                    for (Long pos2 : result2H1) {
                        for (Long pos3 : result3H1) {
                            // An id qualifies when it is in lists two to four by iteration and in
                            // the first by contains, that is in all four.
                            if (pos1.equals(pos2) && pos1.equals(pos3) && result0H1.contains(pos1)) {
                                listFilteredID1.add(pos1);
                            }
                        }
                    }
                }
                for (int i = 0; i < listFilteredID1.size(); i++) {
                    for (Status tweet : listAlltweet) {
                        if (tweet.getId() == listFilteredID1.get(i)) {
                            selectedTweet.add(tweet);
                        }
                    }
                }
                displayTweet(selectedTweet, hTags);
                break;
        }
        // The click handlers ignore this return value; the display has already been updated.
        return selectedTweet;
    }


}

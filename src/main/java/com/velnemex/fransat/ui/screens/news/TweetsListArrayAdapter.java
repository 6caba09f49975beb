/*
 * Supplies the rows of an ExpandableListView of twitter4j statuses, where each tweet is one group
 * with exactly one child. The group row shows the author's name and handle, the text with tappable
 * links, a relative age and the profile image. The child row holds the reply, retweet and favorite
 * buttons. Retweet and favorite go through runTwitterAction, which makes the call on a worker
 * thread, reports the outcome in a Toast and collapses the group on success. Reply opens
 * TwitterPopupMessage with the status. Group and child ids are plain positions in the list passed
 * in.
 */
package com.velnemex.fransat.ui.screens.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVArtwork;
import com.velnemex.fransat.ui.components.TVArtworkImageView;
import com.velnemex.fransat.ui.core.FontManager;
import com.velnemex.fransat.ui.popups.TwitterPopupMessage;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.fransat.util.TwitterHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import twitter4j.Status;
import twitter4j.TwitterException;

/**
 * TweetsListArrayAdapter displays list of tweets in a twitter-like way
 * Each tweet view can be expanded to interact with
 */

public class TweetsListArrayAdapter extends BaseExpandableListAdapter {

	/**
	 * One group per element; its index is both the group position and the group id.
	 */
	private List<twitter4j.Status> mData;
	private Activity activity;
	private String typeTweet;
	/**
	 * Pattern "dd MMMM" gives a two-digit day and the full month name in the default locale, and
	 * is used only for tweets older than a day.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM"); 
	
	public TweetsListArrayAdapter(Activity activity, List<Status> data, String type){
		this.typeTweet = type;
		this.mData = data;
		this.activity=activity;
	}
	
	@Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        View v = convertView;

        // A view is inflated and its holder filled only when there is no recycled view to reuse.
        if (v == null) {
            // Set tweet
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.view_tweet_element, null);
            holder = new GroupViewHolder();

            // Display tweet picture
            holder.previewImageView = (TVArtworkImageView) v.findViewById(R.id.iconApp);
            holder.titleTweet = (TextView) v.findViewById(R.id.tweetTitle);
            holder.textTweet = (TextView) v.findViewById(R.id.tweetText);
            holder.textTime= (TextView) v.findViewById(R.id.tweetTime);
            holder.tweets_separation=(FrameLayout) v.findViewById(R.id.tweets_separation);

            // Set font FontManager
            FontManager.getInstance().setFont(holder.titleTweet, FontManager.FONT_HELVETICA_NEUE_BOLD);
            FontManager.getInstance().setFont(holder.textTweet, FontManager.FONT_HELVETICA_NEUE_REGULAR);
            FontManager.getInstance().setFont(holder.textTime, FontManager.FONT_HELVETICA_NEUE_BOLD);
            v.setTag(holder);

        } else { //to get my holder viewHolder
            holder = (GroupViewHolder) v.getTag();
        }

        // hack - clear out the tweet separation line if selected
        final boolean isSelected =  ((ExpandableListView) parent.findViewById(R.id.twitterList)).isGroupExpanded(groupPosition);
        if (isSelected) holder.tweets_separation.setVisibility(View.INVISIBLE);
        else holder.tweets_separation.setVisibility(View.VISIBLE);

        //Get Name + Nickname
        holder.titleTweet.setText(mData.get(groupPosition).getUser().getName() + "@" + mData.get(groupPosition).getUser().getScreenName());

        // Get Text
        holder.textTweet.setText(Html.fromHtml(mData.get(groupPosition).getText()));
        // Linkify.ALL marks web addresses, email addresses, phone numbers and map addresses; the
        // movement method makes those spans respond to taps.
        Linkify.addLinks(holder.textTweet,Linkify.ALL);
        holder.textTweet.setMovementMethod(LinkMovementMethod.getInstance());

        //Get Tweet date
        long diff =(TimeHelper.now()*1000L)-mData.get(groupPosition).getCreatedAt().getTime();
        String timePast = null;

        // Each threshold is strictly greater than: a 90 000 ms age gives "1 m", exactly 3 600 000
        // ms gives "60 m", and 9 000 000 ms gives "2 h".
        if (diff > 24*60*60*1000) {
            //More than a day
            try{
                Date date = new Date(mData.get(groupPosition).getCreatedAt().getTime());
                timePast = formatter.format(date);

            }catch(Exception e){
                e.printStackTrace();
            }

        }else if (diff > 60*60*1000){
            timePast = String.valueOf(diff/(60*60*1000))+ " h";
        }else if(diff > 60*1000){
            timePast = String.valueOf(diff/(60*1000))+" m";
        }else{
            timePast = String.valueOf(diff/1000)+" s";
        }

        holder.textTime.setText(timePast);

        // set profile image, with a default one
        holder.previewImageView.setArtwork(TVArtwork.artwork(mData.get(groupPosition).getUser().getProfileImageURL(), null),R.drawable.ic_launcher);

        // hack - forward row clicks to the list as item clicks
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ExpandableListView elv = (ExpandableListView) parent;
                int firstVisiblePosition = elv.getFirstVisiblePosition();
                for (int i = 0; i < elv.getChildCount(); i++) {
                    if (elv.getChildAt(i) == v) {
                        firstVisiblePosition += i;
                        break;
                    }
                }
                elv.performItemClick(v, elv.getHeaderViewsCount() + firstVisiblePosition, getGroupId(firstVisiblePosition));
            }
        });

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every tweet has exactly one child, its action row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child has no data object; getChildView reads mData by group position.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        View v = convertView;

        // Inflated with parent and attachToRoot false, so the list's layout params apply.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.view_tweet_child, parent, false);
            holder = new ChildViewHolder();
            holder.lytRepondre = (FrameLayout) v.findViewById(R.id.layoutRepondre);
            holder.lytRetweet = (FrameLayout) v.findViewById(R.id.layoutRetweeter);
            holder.lytFavori = (FrameLayout) v.findViewById(R.id.layoutFavori);

            holder.btRepondre = (Button) v.findViewById(R.id.btRepondre);
            holder.btRetweet = (Button) v.findViewById(R.id.btRetweet);
            holder.btFavori = (Button) v.findViewById(R.id.btFavori);

            FontManager.getInstance().setFont(holder.btRepondre, FontManager.FONT_HELVETICA_NEUE_REGULAR);
            FontManager.getInstance().setFont(holder.btRetweet, FontManager.FONT_HELVETICA_NEUE_REGULAR);
            FontManager.getInstance().setFont(holder.btFavori, FontManager.FONT_HELVETICA_NEUE_REGULAR);
            v.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Listeners are set on every bind so that a recycled view acts on its current
        // groupPosition.
        holder.btFavori.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final long id = mData.get(groupPosition).getId();
                runTwitterAction(new TwitterAction() {
                    public void run() throws TwitterException {
                        TwitterHelper.getInstance().getTwitter().createFavorite(id);
                    }
                }, R.string.tweet_addfavorites_success, R.string.tweet_addfavorites_failed, (ExpandableListView) parent, groupPosition);
            }
        });
        holder.btRetweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final long id = mData.get(groupPosition).getId();
                runTwitterAction(new TwitterAction() {
                    public void run() throws TwitterException {
                        TwitterHelper.getInstance().getTwitter().retweetStatus(id);
                    }
                }, R.string.tweet_retweet_success, R.string.tweet_retweet_failed, (ExpandableListView) parent, groupPosition);
            }
        });
        holder.btRepondre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(activity, TwitterPopupMessage.class);
                // twitter4j Status is Serializable, so the whole status goes in the extra, and the
                // group collapses straight away.
                it.putExtra("estraStatus", (Serializable) mData.get(groupPosition));
                activity.startActivity(it);
                ((ExpandableListView) parent).collapseGroup(groupPosition);

            }
        });



        return v;
    }

    /**
     * Lets runTwitterAction wrap calls that throw the checked TwitterException.
     */
    private interface TwitterAction {
        void run() throws TwitterException;
    }

    /**
     * The Twitter call goes out on its own thread, off the UI thread; its result is shown on the
     * UI thread, and a success also collapses the tweet's group.
     */
    private void runTwitterAction(final TwitterAction action, final int successText, final int failedText,
            final ExpandableListView list, final int groupPosition) {
        TwitterHelper.getInstance().setCurrentActivity(activity);
        new Thread() {
            public void run() {
                try {
                    // Only TwitterException is handled here; the success Toast is posted only
                    // after the call returns.
                    action.run();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, activity.getResources().getString(successText), Toast.LENGTH_SHORT).show();
                            // Only a success collapses the group; after a failure the action row
                            // stays open.
                            list.collapseGroup(groupPosition);
                        }
                    });
                } catch (TwitterException e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, activity.getResources().getString(failedText), Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and each new load builds a new adapter instead of changing mData.
        return true;
    }

    @Override
    public int getGroupCount() {
        // mData must not be null; NewsScreenFragment passes only non-empty lists.
        return mData.size();
    }

    private class ChildViewHolder {
        public FrameLayout lytRepondre;
        public FrameLayout lytRetweet;
        public FrameLayout lytFavori;

        public Button btRepondre;
        public Button btRetweet;
        public Button btFavori;
    }

    private class GroupViewHolder {
        public TVArtworkImageView previewImageView;
        public TextView textTweet;
        public TextView titleTweet;
        public TextView textTime;
        public FrameLayout tweets_separation;

    }
}

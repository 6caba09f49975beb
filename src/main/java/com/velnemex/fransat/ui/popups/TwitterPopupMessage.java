/*
 * Popup activity that lets the user edit and send a tweet about a program airing, a news item or a
 * series, or reply to an existing tweet. onCreate reads the item from the launching intent, shows
 * the signed-in handle, fills a string template from the item and puts the result in the edit box.
 * The Send button either posts the text through TwitterHelper or, for a status, sends a threaded
 * reply on a worker thread and reports the outcome in a toast. Send and Cancel both close the
 * popup.
 */
package com.velnemex.fransat.ui.popups;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVNews;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.model.TVSeries;
import com.velnemex.fransat.ui.core.PopupActivity;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.fransat.util.TwitterHelper;

import java.util.Date;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;

public class TwitterPopupMessage extends PopupActivity {

    /**
     * Intent extra keys read in onCreate. When several item extras are set, the airing wins, then
     * news, then series. The status is used only when none of those three is set.
     */
    public static final String EXTRA_PROGRAM_AIRING = "extraProgramAiring";
    public static final String EXTRA_STATUS = "estraStatus";
    public static final String EXTRA_NEWS = "extraNews";
    public static final String EXTRA_SERIE = "extraSerie";

    private TextView screenName;
    private EditText txtUserMsg;
    private Button envoyer;
    private Button annuler;

    /**
     * title, channel, date and time are the arguments put into the chosen template, and message is
     * the resulting text shown in the edit box.
     */
    private String message;
    private String title;
    private String channel;
    private String date;
    private String time;


    private TVProgramAiring mAiring;
    private TVNews mNews;
    private TVSeries mSerie;
    private Status mStatus;
    private String link;
    private String format;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_msg_popup);

        screenName = (TextView) findViewById(R.id.screenName);
        txtUserMsg = (EditText) findViewById(R.id.txtMsg);
        txtUserMsg.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_disabled_focused_holo_dark));
        envoyer = (Button) findViewById(R.id.btnEnvoyer);
        annuler = (Button) findViewById(R.id.btnAnnuler);
        // Each extra is read on its own and may be null. The if chain below decides which one
        // fills the text.
        mAiring = (TVProgramAiring) getIntent().getSerializableExtra(EXTRA_PROGRAM_AIRING);
        mStatus = (Status) getIntent().getSerializableExtra(EXTRA_STATUS);
        mNews = (TVNews) getIntent().getSerializableExtra(EXTRA_NEWS);
        mSerie = (TVSeries) getIntent().getSerializableExtra(EXTRA_SERIE);

        try {
            TwitterHelper.getInstance().setCurrentActivity(this);
            // If TwitterHelper is not ready or the lookup fails, the exception is only printed and
            // the handle label is left unchanged.
            screenName.setText("@" + TwitterHelper.getInstance().getTwitter().getScreenName());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (TwitterException e) {
            e.printStackTrace();
        }
        if(this.mAiring != null) {
            title = this.mAiring.title;
            channel = this.mAiring.channel.name;
            // start is in seconds, so it is multiplied by 1000 for Date. The long literal makes
            // that product use long arithmetic.
            date = DateFormat.format(this.getResources().getString(R.string.program_date_format), new Date(this.mAiring.start*1000L)).toString();
            time = DateFormat.format(this.getResources().getString(R.string.program_time_format), new Date(this.mAiring.start*1000L)).toString();
            // The template depends on where now falls relative to the airing. For example, with
            // start 1000 and runtime 600, the airing is past when now is 1700 (1600 < 1700),
            // current when now is 1300, and next when now is 900.
            if((this.mAiring.start+this.mAiring.runtime) < TimeHelper.now()) {
                format = getString(R.string.past_program_twitter_message);
            }
            else if((this.mAiring.start <= TimeHelper.now()) && (TimeHelper.now() < (this.mAiring.start+this.mAiring.runtime))) {
                format = getString(R.string.current_program_twitter_message);
            }
            else {
                format = getString(R.string.next_program_twitter_message);
            }
            message = String.format(format, title, channel, date, time);
        }
        else if(this.mNews != null) {
            title = this.mNews.getTitle();
            link = this.mNews.getLink();
            format = getString(R.string.news_twitter_message);
            message = String.format(format, title,link);
        }
        else if(this.mSerie != null) {
            // The first Twitter tag of the series replaces its title whenever the tag list is
            // non-empty.
            if(this.mSerie.twitterTags != null && this.mSerie.twitterTags.size() > 0) {
                title = this.mSerie.twitterTags.get(0);
            }
            else {
                title = this.mSerie.title;
            }
            format = getString(R.string.serie_twitter_message);
            message = String.format(format, title);
        }
        else {
            // When no item is given, as when replying to a status, the box starts empty for the
            // user to type in.
            message = "";
        }


        txtUserMsg.setText(message);
        txtUserMsg.requestFocus();

        envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item extras take precedence over a status here as well. An empty box makes Send
                // do nothing and leaves the popup open.
                if(mAiring != null || mNews != null || mSerie != null) {
                    String txt = txtUserMsg.getText().toString();
                    if(!txt.isEmpty()) {
                        // post the message
                        TwitterHelper.getInstance().setCurrentActivity(TwitterPopupMessage.this);
                        TwitterHelper.getInstance().postMessage(txt);
                        finish();
                    }
                } else if(mStatus != null) {
                    if(!"".equals(txtUserMsg.getText().toString())) {
                        // Reply to the status
                        TwitterHelper.getInstance().setCurrentActivity(TwitterPopupMessage.this);
                        // The reply starts with the author's handle followed by " : " and carries
                        // the original tweet's id, so it threads under that tweet.
                        final StatusUpdate reply = new StatusUpdate("@"+mStatus.getUser().getScreenName()+" : "+txtUserMsg.getText().toString()).inReplyToStatusId(mStatus.getId());
                        // Both outcome strings are resolved here on the UI thread before the popup
                        // finishes. The toast uses the application context, so it can still appear
                        // after this activity is gone.
                        final String success = getResources().getString(R.string.tweet_reponse_success);
                        final String failed = getResources().getString(R.string.tweet_reponse_failed);
                        // The reply goes out on its own thread, off the UI thread; its toast is
                        // shown on the UI thread.
                        new Thread() {
                            public void run() {
                                String result;
                                try {
                                    TwitterHelper.getInstance().getTwitter().updateStatus(reply);
                                    result = success;
                                } catch (TwitterException te) {
                                    result = failed;
                                }
                                final String text = result;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }.start();
                        // The popup closes at once without waiting for the worker, so the toast is
                        // the only report of the result.
                        finish();
                    }
                }
            }
        });

        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // User cancelled
                finish();
            }
        });
    }
}

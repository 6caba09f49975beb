/*
 * Drives the app's Twitter and social-account features end to end under Robolectric, on a
 * phone-sized portrait screen except where one test sets its own landscape tablet qualifiers. Each
 * test calls AppRun.startStandIns, launches MainActivity through AppRun, then clicks through views
 * by id, waiting on each change of the UI with AppRun.waitFor before acting on it. Where an
 * activity asks for a login, signIn finds that activity's request for TwitterLoginActivity, lets
 * AppRun.browse work the login WebView, and passes the login's result back to the activity that
 * asked by hand. What the app posted is checked with tweeted against the JSON tweets held in
 * AppRun.sTwitter.
 */
package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.popups.LiveTweetPopupActivity;
import com.velnemex.fransat.ui.popups.TwitterPopupMessage;
import com.velnemex.fransat.ui.screens.settings.SettingsPhoneAdapter;
import com.velnemex.fransat.util.SettingsHelper;
import com.velnemex.fransat.util.TwitterLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Predicate;

import stubs.TwitterServer;

/**
 * Twitter: signing in when the News tab's tweets are first asked for (in a popup on the phone, in
 * the tab's pane on the tablet), the timeline, a tweet favourited, retweeted and answered; a news
 * item and a later program (from its details) tweeted, the live tweets of a program from its
 * cell; the social accounts of the settings connected and disconnected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class TwitterTest {

    /** Signs in on the login page that an activity opened, and hands the result back to it. */
    static void signIn(Activity from) throws Exception {
        // requestFor below expects a matching request to be queued already, so this first waits
        // until the activity has started something; signIn must therefore be called only after the
        // click that asks for a login.
        assertTrue(AppRun.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        // The request is kept because its intent is what receiveResult uses at the end to tie the
        // result to the startActivityForResult call that made it.
        ShadowActivity.IntentForResult request = requestFor(from, TwitterLoginActivity.class.getName());
        Activity login = AppRun.next(from).get();
        assertTrue(login instanceof TwitterLoginActivity);
        final WebView page = (WebView) login.findViewById(R.id.webView);
        // AppRun.browse acts on the page the login loaded, so it must not run before the WebView
        // has a last loaded URL.
        assertTrue(AppRun.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null));
        AppRun.browse(page);
        // The login finishing shows it has set its result code and intent, which are then read
        // from its shadow.
        assertTrue(login.isFinishing());
        // Robolectric does not carry a result from one activity back to another, so the asking
        // activity's onActivityResult is reached only through this call; without it that screen
        // would never see the sign-in.
        shadowOf(from).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** The activity's next request for a result that starts the named class, past the others. */
    private static ShadowActivity.IntentForResult requestFor(Activity from, String className) {
        // Each getNextStartedActivityForResult call takes a request off the activity's queue, so
        // requests for other classes met on the way are dropped and a later call will not see
        // them.
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(from).getNextStartedActivityForResult();
        } while (!request.intent.getComponent().getClassName().equals(className));
        return request;
    }

    /**
     * The predicate gets each tweet the Twitter server recorded, as a JSONObject; the stream runs
     * while holding the lock of AppRun.sTwitter, and the result is true once any one tweet matches
     * within what waitFor allows.
     */
    static boolean tweeted(Predicate<JSONObject> which) throws InterruptedException {
        return AppRun.waitFor(() -> {
            synchronized (AppRun.sTwitter) {
                return AppRun.sTwitter.tweets.stream().anyMatch(which);
            }
        });
    }

    /** Opens the action row of the first tweet and taps one of its buttons. */
    private static void action(MainActivity main, ExpandableListView tweets, int button) throws Exception {
        // Expanding group 0 shows the first tweet's child row, which holds the favourite, retweet
        // and reply buttons; findViewById on the activity then returns the button from that row.
        tweets.expandGroup(0);
        // The button exists only after the expanded row is laid out, so the click waits until the
        // view is found and shown.
        assertTrue(AppRun.waitFor(() -> main.findViewById(button) != null && main.findViewById(button).isShown()));
        main.findViewById(button).performClick();
    }

    @Test
    public void signInTimelineFavouriteRetweetAndReply() throws Exception {
        AppRun.startStandIns();
        final MainActivity main = (MainActivity) AppRun.launch().get();
        main.findViewById(R.id.frameMenu).findViewById(R.id.buttonNews).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.buttonTweets) != null));
        main.findViewById(R.id.buttonTweets).performClick();
        // On the phone the first request for tweets opens the login as a separate activity, so the
        // sign-in is done and its result handed back to MainActivity.
        signIn(main);

        final ExpandableListView tweets = (ExpandableListView) main.findViewById(R.id.twitterList);
        // The account's own timeline and its list's together: every tweet of the stand-in.
        final int all = AppRun.sTwitter.tweets.size();
        // The list is ready when it has one group per tweet the server holds, as counted just
        // above.
        assertTrue(AppRun.waitFor(() -> tweets.getExpandableListAdapter() != null && tweets.getExpandableListAdapter().getGroupCount() == all));
        // Groups are twitter4j.Status objects; the first one's id is what the favourite, the
        // retweet and the reply below must each point to.
        long first = ((twitter4j.Status) tweets.getExpandableListAdapter().getGroup(0)).getId();
        action(main, tweets, R.id.btFavori);
        // A favourite shows on the server as the tweet with that id now carrying favorited true.
        assertTrue(tweeted(t -> t.optLong("id") == first && t.optBoolean("favorited")));
        action(main, tweets, R.id.btRetweet);
        // A retweet shows as a new tweet whose retweeted_status object carries the first tweet's
        // id.
        assertTrue(tweeted(t -> t.optJSONObject("retweeted_status") != null && t.optJSONObject("retweeted_status").optLong("id") == first));

        action(main, tweets, R.id.btRepondre);
        // Reply opens a TwitterPopupMessage activity where the message is typed into txtMsg and
        // sent with btnEnvoyer.
        Activity reply = AppRun.next(main).get();
        assertTrue(reply instanceof TwitterPopupMessage);
        ((EditText) reply.findViewById(R.id.txtMsg)).setText("Bonne idée");
        reply.findViewById(R.id.btnEnvoyer).performClick();
        // The sent text only has to end with the typed message after " : ", since the app puts its
        // own text before it; in_reply_to_status_id ties it to the first tweet and the author must
        // be the signed-in account TwitterServer.SCREEN_NAME.
        assertTrue(tweeted(t -> t.optLong("in_reply_to_status_id") == first && t.optString("text").endsWith(" : Bonne idée")
                && t.optJSONObject("user").optString("screen_name").equals(TwitterServer.SCREEN_NAME)));
    }

    /**
     * The qualifiers below replace the class's phone ones for this test alone; the News tab then
     * signs in inside MainActivity itself, so there is no login activity and no result to pass
     * back.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void tabletNewsTabSignsInInItsPane() throws Exception {
        AppRun.startStandIns();
        final MainActivity main = (MainActivity) AppRun.launch().get();
        main.findViewById(R.id.frameMenu).findViewById(R.id.buttonNews).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.buttonDisplayTweet) != null
                && main.findViewById(R.id.buttonDisplayTweet).getVisibility() == View.VISIBLE));
        main.findViewById(R.id.buttonDisplayTweet).performClick();
        final WebView page = (WebView) main.findViewById(R.id.webView);
        assertTrue(AppRun.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null));
        // The login page here is the WebView inside MainActivity, browsed in place.
        AppRun.browse(page);
        final ExpandableListView tweets = (ExpandableListView) main.findViewById(R.id.twitterList);
        assertTrue(AppRun.waitFor(() -> tweets.getVisibility() == View.VISIBLE && tweets.getExpandableListAdapter() != null
                && tweets.getExpandableListAdapter().getGroupCount() > 0));
        // Besides the filled list, the sign-in is proven by the access token SettingsHelper now
        // holds.
        assertTrue(SettingsHelper.getInstance().getTwitterAccessToken() != null);
    }

    @Test
    public void newsTweetedAndLiveTweetsOfAProgram() throws Exception {
        AppRun.startStandIns();
        final MainActivity main = (MainActivity) AppRun.launch().get();
        main.findViewById(R.id.frameMenu).findViewById(R.id.buttonNews).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.actuList) != null
                && ((ListView) main.findViewById(R.id.actuList)).getCount() == 3));
        ListView news = (ListView) main.findViewById(R.id.actuList);
        // performItemClick on the first of the three rows opens that news item's details as a new
        // activity.
        news.performItemClick(news.getChildAt(0), 0, 0);
        Activity details = AppRun.next(main).get();
        details.findViewById(R.id.buttonTwitter).performClick();
        signIn(details);
        // Only after the login result does the details activity start the message popup, so this
        // wait must follow signIn.
        assertTrue(AppRun.waitFor(() -> shadowOf(details).peekNextStartedActivity() != null));
        Activity message = AppRun.next(details).get();
        final String text = ((EditText) message.findViewById(R.id.txtMsg)).getText().toString();
        // The prefilled text starts with the item's title and a link built from AppRun.sData.url()
        // plus "/news/"; the text is also the failure message, so a mismatch shows what was
        // prefilled.
        assertTrue(text, text.startsWith("Nouvelle saison pour Les Enquêtes du Midi " + AppRun.sData.url() + "/news/"));
        message.findViewById(R.id.btnEnvoyer).performClick();
        // Sending without edits must post exactly the prefilled text.
        assertTrue(tweeted(t -> t.optString("text").equals(text)));

        main.findViewById(R.id.frameMenu).findViewById(R.id.buttonBuzz).performClick();
        // The Buzz tab is ready once its mosaic holds four cells.
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.layoutMosaic) != null
                && ((ViewGroup) main.findViewById(R.id.layoutMosaic)).getChildCount() == 4));
        // The live-tweet strip of the first cell opens LiveTweetPopupActivity for that program.
        View twitter = ((ViewGroup) main.findViewById(R.id.layoutMosaic)).getChildAt(0).findViewById(R.id.twitter_cartouche_bas);
        twitter.performClick();
        assertTrue(AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Activity live = AppRun.next(main).get();
        assertTrue(live instanceof LiveTweetPopupActivity);
        final ExpandableListView tweets = (ExpandableListView) live.findViewById(R.id.twitterList);
        // AppRun.screenText reads the list's shown text, which must include this tweet once the
        // live tweets have loaded.
        assertTrue(AppRun.waitFor(() -> AppRun.screenText(tweets).contains("En direct sur #M6 en ce moment")));
    }

    @Test
    public void laterProgramTweetedFromItsDetails() throws Exception {
        AppRun.startStandIns();
        final MainActivity main = (MainActivity) AppRun.launch().get();
        // buttonNext shows the grid of later programs, which must fill its eight cells before the
        // third, at index 2, is opened.
        main.findViewById(R.id.buttonNext).performClick();
        final ViewGroup grid = (ViewGroup) main.findViewById(R.id.gridView);
        assertTrue(AppRun.waitFor(() -> grid.getChildCount() == 8));
        grid.getChildAt(2).performClick();
        Activity details = AppRun.next(main).get();
        final View twitter = details.findViewById(R.id.buttonTwitter);
        // The details' Twitter button turns visible only after the details have loaded, so the
        // click waits for it.
        assertTrue(AppRun.waitFor(() -> twitter.getVisibility() == View.VISIBLE));
        twitter.performClick();
        signIn(details);
        assertTrue(AppRun.waitFor(() -> shadowOf(details).peekNextStartedActivity() != null));
        Activity message = AppRun.next(details).get();
        final String text = ((EditText) message.findViewById(R.id.txtMsg)).getText().toString();
        // For a later program the prefilled message begins with this fixed prefix; the rest is not
        // checked.
        assertTrue(text, text.startsWith("À ne pas manquer : "));
        message.findViewById(R.id.btnEnvoyer).performClick();
        assertTrue(tweeted(t -> t.optString("text").equals(text)));
    }

    @Test
    public void socialAccountsConnectedAndDisconnected() throws Exception {
        AppRun.startStandIns();
        final MainActivity main = (MainActivity) AppRun.launch().get();
        main.findViewById(R.id.buttonSettings).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.listViewSettings) != null));
        ((ExpandableListView) main.findViewById(R.id.listViewSettings)).performItemClick(null, SettingsPhoneAdapter.ITEM_SOCIAL, 0);
        // The settings row was clicked by its adapter position, SettingsPhoneAdapter.ITEM_SOCIAL,
        // with a null view, which opens the social accounts screen as a new activity.
        Activity social = AppRun.next(main).get();
        final Button twitter = (Button) social.findViewById(R.id.btnViewTwitter);
        final Button facebook = (Button) social.findViewById(R.id.btnViewFacebook);
        // Both buttons read "Se connecter" while not connected and "Se déconnecter" once
        // connected.
        assertEquals("Se connecter", twitter.getText().toString());
        assertEquals("Se connecter", facebook.getText().toString());

        twitter.performClick();
        signIn(social);
        // After the sign-in the Twitter button flips to disconnect and SettingsHelper holds an
        // access token; pressing it again flips it back and clears the token.
        assertTrue(AppRun.waitFor(() -> twitter.getText().toString().equals("Se déconnecter")));
        assertTrue(SettingsHelper.getInstance().getTwitterAccessToken() != null);
        twitter.performClick();
        assertTrue(AppRun.waitFor(() -> twitter.getText().toString().equals("Se connecter")));
        assertTrue(SettingsHelper.getInstance().getTwitterAccessToken() == null);

        facebook.performClick();
        Activity login = AppRun.next(social).get();
        // The Facebook login activity finishes by itself, so the test waits for that instead of
        // browsing a page.
        assertTrue(AppRun.waitFor(login::isFinishing));
        // The request is looked up by the login's own class name, read from the activity, and its
        // result goes back with no data intent, so only the result code reaches the social screen.
        ShadowActivity.IntentForResult request = requestFor(social, login.getComponentName().getClassName());
        shadowOf(social).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
        assertTrue(AppRun.waitFor(() -> facebook.getText().toString().equals("Se déconnecter")));
        facebook.performClick();
        assertTrue(AppRun.waitFor(() -> facebook.getText().toString().equals("Se connecter")));
    }
}

package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVHttpClient;
import com.velnemex.fransat.ui.popups.FacebookLoginPopupActivity;
import com.velnemex.fransat.ui.screens.news.NewsDetailsPopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The News tab: the RSS list (pulled to reload, kept for offline), a news item's details with its
 * link, mail and Facebook sharing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class NewsTest {

    private static ListView openNews(MainActivity main) throws Exception {
        // The button is looked up inside frameMenu, so the click goes to the menu's own News
        // button.
        main.findViewById(R.id.frameMenu).findViewById(R.id.buttonNews).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.actuList) != null
                && ((ListView) main.findViewById(R.id.actuList)).getCount() == 3));
        return (ListView) main.findViewById(R.id.actuList);
    }

    private static int rssRequests() {
        // The request list is read while holding its lock, the same monitor as any other code that
        // synchronizes on it.
        synchronized (AppRun.sData.requests) {
            return (int) AppRun.sData.requests.stream().filter(r -> r.endsWith(".rss")).count();
        }
    }

    /**
     * Simulates a downward drag from y = 10 through 300 to 500 at a fixed x, 490 pixels in all
     * over 200 ms, which the list takes as a pull to reload.
     */
    private static void pull(ListView list) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    @Test
    public void newsPulledAgainAndKeptForOffline() throws Exception {
        AppRun.startStandIns();
        final MainActivity main = (MainActivity) AppRun.launch().get();
        ListView list = openNews(main);
        // Opening the tab loads the feed once.
        assertEquals(1, rssRequests());
        assertTrue(AppRun.screenText(list).contains("Nouvelle saison pour Les Enquêtes du Midi"));
        // The adapter is kept so the reload can be detected by the list getting a different
        // adapter object.
        final Object shown = list.getAdapter();
        pull(list);
        final ListView pulled = list;
        // A successful pull fetches the feed a second time and replaces the adapter.
        assertTrue(AppRun.waitFor(() -> rssRequests() == 2 && pulled.getAdapter() != shown));

        // With the API host changed, the news shown when the tab opens again must come from what
        // was kept, not from a new fetch.
        TVHttpClient.API_HOST = "http://127.0.0.1:9";
        main.findViewById(R.id.frameMenu).findViewById(R.id.buttonNowOnTV).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.gridView) != null));
        list = openNews(main);
        assertTrue(AppRun.screenText(list).contains("Nouvelle saison pour Les Enquêtes du Midi"));

        // A row that showed a news item with a video, reused for one without, shows no video logo.
        java.util.List<com.velnemex.fransat.model.TVNews> saved = com.velnemex.fransat.model.TVNews.getSavedNews();
        // Giving the first saved item a video enclosure makes its row show the video logo, so the
        // reuse check below starts from a row where the logo is visible.
        saved.get(0).setEnclosureVid("//127.0.0.1:9/video.mp4");
        com.velnemex.fransat.ui.screens.news.NewsListArrayAdapter rows =
                new com.velnemex.fransat.ui.screens.news.NewsListArrayAdapter(main, saved, 360);
        View row = rows.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.logoVid).getVisibility());
        assertEquals(View.GONE, rows.getView(1, row, list).findViewById(R.id.logoVid).getVisibility());
    }

    @Test
    public void newsDetailsLinkMailAndFacebook() throws Exception {
        AppRun.startStandIns();
        final MainActivity main = (MainActivity) AppRun.launch().get();
        ListView list = openNews(main);
        // The second item is opened; the link check below expects its page URL.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Activity details = AppRun.next(main).get();
        assertTrue(details instanceof NewsDetailsPopupActivity);
        String title = ((TextView) details.findViewById(R.id.titleNews)).getText().toString();
        // The page title shows the news title in upper case.
        assertEquals(title.toUpperCase(), ((TextView) details.findViewById(R.id.titleNewsPage)).getText().toString());

        details.findViewById(R.id.buttonNet).performClick();
        Intent link = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(AppRun.sData.url() + "/news/2", link.getDataString());

        details.findViewById(R.id.buttonMail).performClick();
        Intent mail = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail subject joins the app name and the news title with " : ".
        assertEquals(details.getString(R.string.app_name) + " : " + title, mail.getStringExtra(Intent.EXTRA_SUBJECT));

        details.findViewById(R.id.buttonFacebook).performClick();
        Activity login = AppRun.next(details).get();
        assertTrue(login instanceof FacebookLoginPopupActivity);
        // The Facebook login popup finishes by itself. Its result is then passed back to the
        // details screen by hand, since Robolectric does not deliver results between activities on
        // its own.
        assertTrue(AppRun.waitFor(login::isFinishing));
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent, shadowOf(login).getResultCode(), null);
        // The share succeeds once a recorded post carries the news title as its name. The post
        // list is read under its own lock.
        assertTrue(AppRun.waitFor(() -> {
            synchronized (Request.posts) {
                return Request.posts.stream().anyMatch(p -> title.equals(p.getString("name")));
            }
        }));
    }
}

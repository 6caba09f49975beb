package com.velnemex.fransat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;
import com.velnemex.fransat.AppRun;
import com.velnemex.fransat.R;
import com.velnemex.fransat.ui.popups.MediaGalerieActivity;
import com.velnemex.fransat.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.fransat.ui.popups.RediffusionsPopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A program of Now on TV opened in its details popup, then closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ProgramDetailsTest {

    @Test
    public void programDetailsOpenAndClose() throws Exception {
        AppRun.tonightAhead();
        AppRun.startStandIns();
        final MainActivity mMain = (MainActivity) AppRun.launch().get();
        final TwoWayGridView mGrid = (TwoWayGridView) mMain.findViewById(R.id.gridView);
        // Tonight is preselected while it is ahead.
        assertTrue(AppRun.waitFor(() -> mGrid.getChildCount() == 8
                && AppRun.screenText(mGrid.getChildAt(2)).toLowerCase().contains("le dernier train")));
        mGrid.getChildAt(2).performClick();
        // Always true, with the result ignored: the popup is only taken after this call has let
        // the click's work run.
        AppRun.waitFor(() -> true);
        ActivityController<?> details = AppRun.next(mMain);
        final ProgramDetailsPopupActivity popup = (ProgramDetailsPopupActivity) details.get();
        final TextView summary = (TextView) popup.findViewById(R.id.textViewSummary);
        // The summary is loaded after the popup opens, so the test waits for it rather than
        // reading it at once.
        assertTrue(AppRun.waitFor(() -> summary.getText().toString().startsWith("Un inspecteur")));
        assertTrue(AppRun.waitFor(() -> popup.findViewById(R.id.buttonNextAirings).getVisibility() == View.VISIBLE));
        String text = AppRun.screenText(popup.getWindow().getDecorView());
        assertTrue(text, text.contains("LE DERNIER TRAIN"));
        // Either hour is accepted for the airing time.
        assertTrue(text, text.contains("21:00") || text.contains("17:00"));
        assertTrue(text, text.contains("Jean Dupont (L'inspecteur)"));
        assertTrue(text, text.contains("Réalisation : Paul Lefèvre"));

        popup.findViewById(R.id.buttonNextAirings).performClick();
        ActivityController<?> reruns = AppRun.next(popup);
        assertTrue(reruns.get() instanceof RediffusionsPopupActivity);
        ListView airings = (ListView) reruns.get().findViewById(R.id.listViewAirings);
        // The rerun list must hold at least six airings, so position 1 exists.
        assertTrue(airings.getCount() >= 6);
        // Clicked with a null view; the list's click handler is expected to work from the position
        // alone.
        airings.performItemClick(null, 1, 0);
        Activity rerun = AppRun.next(reruns.get()).get();
        assertTrue(rerun instanceof ProgramDetailsPopupActivity);
        // The details opened for a rerun must carry the very airing shown at that list position.
        assertEquals(airings.getItemAtPosition(1), rerun.getIntent().getSerializableExtra("extraProgramAiring"));

        popup.findViewById(R.id.imageButtonClose).performClick();
        // The close button finishes the popup.
        assertTrue(popup.isFinishing());
    }

    /** Opens the details of tonight's prime on the first channel, its program loaded. */
    private static ProgramDetailsPopupActivity prime() throws Exception {
        AppRun.tonightAhead();
        AppRun.startStandIns();
        final MainActivity main = (MainActivity) AppRun.launch().get();
        final TwoWayGridView grid = (TwoWayGridView) main.findViewById(R.id.gridView);
        assertTrue(AppRun.waitFor(() -> grid.getChildCount() == 8
                && AppRun.screenText(grid.getChildAt(2)).toLowerCase().contains("le dernier train")));
        grid.getChildAt(2).performClick();
        final ProgramDetailsPopupActivity popup = (ProgramDetailsPopupActivity) AppRun.next(main).get();
        assertTrue(AppRun.waitFor(() -> popup.findViewById(R.id.buttonNextAirings).getVisibility() == View.VISIBLE));
        return popup;
    }

    @Test
    public void mailCarriesSubjectTextAndPicture() throws Exception {
        ProgramDetailsPopupActivity popup = prime();
        popup.findViewById(R.id.buttonMail).performClick();
        Intent mail = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("TF1 : Le Dernier Train", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("LE DERNIER TRAIN"));
        // The mail carries the program's picture as an attached stream besides its subject and
        // text.
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    /**
     * True once any recorded request contains the path. The list is read under its own lock.
     */
    private static boolean requested(String path) {
        synchronized (AppRun.sData.requests) {
            return AppRun.sData.requests.stream().anyMatch(r -> r.contains(path));
        }
    }

    @Test
    public void photosPageByPage() throws Exception {
        ProgramDetailsPopupActivity popup = prime();
        popup.findViewById(R.id.buttonPhotos).performClick();
        Activity gallery = AppRun.next(popup).get();
        assertTrue(gallery instanceof MediaGalerieActivity);
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
        // The gallery holds three pages for this program's photos.
        assertEquals(3, pager.getAdapter().getCount());
        // A page and its neighbour are loaded: the third artwork comes with the second page.
        assertTrue(AppRun.waitFor(() -> requested("/artworks/109/")));
        // The artwork with id 110 must not be fetched before the pager moves.
        assertTrue(!requested("/artworks/110/"));
        pager.setCurrentItem(1);
        assertTrue(AppRun.waitFor(() -> requested("/artworks/110/")));
    }

    @Test
    public void videoPlaysItsSignedStream() throws Exception {
        ProgramDetailsPopupActivity popup = prime();
        popup.findViewById(R.id.buttonVideos).performClick();
        Activity gallery = AppRun.next(popup).get();
        final View play = gallery.findViewById(R.id.buttonPlay);
        // The play button appears only once the video is ready to play, so the test waits before
        // clicking it.
        assertTrue(AppRun.waitFor(() -> play.getVisibility() == View.VISIBLE));
        play.performClick();
        VideoView video = (VideoView) gallery.findViewById(R.id.videoViewMedia);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The video view is given the stream's playlist URL with a ps_t parameter, the signature
        // the test name refers to.
        assertTrue(shadowOf(video).getVideoURIString().contains("/smil:dernier-train.smil/playlist.m3u8?ps_t="));
    }

    @Test
    public void castingNameStartsItsSearch() throws Exception {
        ProgramDetailsPopupActivity popup = prime();
        popup.findViewById(R.id.buttonCasting).performClick();
        Activity casting = AppRun.next(popup).get();
        ListView names = (ListView) casting.findViewById(R.id.actorsList);
        // The casting list shows actor names; the first is the one checked in the details text.
        assertEquals("Jean Dupont", names.getItemAtPosition(0));
        names.performItemClick(null, 0, 0);
        Intent search = shadowOf(casting).getNextStartedActivity();
        // Clicking a name restarts the main activity with the name as the text to search.
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Jean Dupont", search.getStringExtra(Intent.EXTRA_TEXT));
    }
}

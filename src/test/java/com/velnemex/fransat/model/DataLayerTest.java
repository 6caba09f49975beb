/*
 * Exercises the model layer's network calls, the data service's refresh and a few helpers against
 * one TVDataServer that is started once for the whole class. Every test reaches that server
 * through the static TVHttpClient.API_HOST, which is pointed back at it before each test.
 * Asynchronous model calls become plain return values through result(), which blocks until their
 * callback fires. Most assertions pin counts, titles and ids to the data the server returns, so
 * changing that data means changing these numbers too.
 */
package com.velnemex.fransat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.service.DataService;
import com.velnemex.fransat.util.FavoritesHelper;
import com.velnemex.fransat.util.TimeHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubs.TVDataServer;

/**
 * The model's own calls against the stand-in TV data server.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Shared by all tests and created in startServer; its url() is the host every request goes to.
     */
    private static TVDataServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once rather than per test, so every test in the class talks to the same server
        // instance.
        sServer = new TVDataServer();
    }

    @Before
    public void pointAtServer() {
        // Needed before each test because newsAndSavedCopy leaves API_HOST on an unreachable
        // address; without this reset, any test run after it would get only failed calls.
        TVHttpClient.API_HOST = sServer.url();
    }

    /**
     * Runs after the last test, so the server stays up for the whole class.
     */
    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /** Starts an asynchronous call and waits for the one value its callback hands back. */
    @SuppressWarnings("unchecked")
    static <T> T result(Consumer<Consumer<T>> call) throws InterruptedException {
        // Each value is wrapped in a one-element array because LinkedBlockingQueue rejects null. A
        // callback that hands back null, as series.season(7) or a failed TVNews.news does, still
        // counts as an answer and comes back as null.
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        // The model call receives a callback that only queues the value, so it may fire on any
        // thread.
        call.accept(value -> results.add(new Object[] { value }));
        // Waits at most 20 seconds; poll returns null on timeout, which the next line turns into a
        // "no callback" failure rather than a null result.
        Object[] result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        // Unchecked cast: the caller's expected type must match what the model actually passes to
        // the callback, or a ClassCastException is raised at the caller.
        return (T) result[0];
    }

    @Test
    public void lineupsAndActiveBouquet() throws Exception {
        // containsAll lets the server offer other lineups besides these three.
        Map<String, TVChannelLineup> lineups = result(cb -> TVChannelLineup.availableChannelLineups(cb::accept));
        assertTrue(lineups.keySet().containsAll(Arrays.asList("fransat", "tnt", "webtv")));
        // Read after availableChannelLineups has answered, so the active lineup is already known;
        // it is expected to be the fransat one.
        TVChannelLineup fransat = TVChannelLineup.activeInstance();
        assertEquals("fransat", fransat.name);
        assertEquals(6, fransat.channels.size());
        assertEquals("TF1", fransat.channels.get(0).name);
        assertEquals(14, fransat.channels.get(5).zapCode);
        assertEquals(5, lineups.get("tnt").channels.size());
        assertEquals(2, lineups.get("webtv").channels.size());
        // The live stream address is built on whatever host API_HOST held, so it must start with
        // the server's own url.
        assertEquals(sServer.url() + "/live/tf1.m3u8", fransat.channels.get(0).liveStream.toString());
    }

    @Test
    public void dataServiceRefreshThroughBinder() throws Exception {
        // create() starts the service, and its refresh runs on its own, so the test polls the
        // binder instead of waiting for a callback.
        DataService service = Robolectric.buildService(DataService.class).create().get();
        DataService.Binder binder = (DataService.Binder) service.onBind(null);
        long deadline = System.currentTimeMillis() + 30000;
        // Polls every 100 ms for up to 30 seconds; the assertion after the loop reports a timeout.
        while (!binder.isAllDataAvailable() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(binder.isAllDataAvailable());
        TVChannelLineup lineup = TVChannelLineup.activeInstance();
        TVChannel tf1 = lineup.channelForId(1);
        long now = TimeHelper.now();
        TVProgramAiring current = binder.getAiringsNow().get(tf1);
        // The now airing must cover the current second: start is included, the end (start +
        // runtime) is not. E.g. start 1000 and runtime 600 cover 1000 to 1599.
        assertTrue(current.start <= now && now < current.start + current.runtime);
        TVProgramAiring next = binder.getAiringsNext().get(tf1);
        // The next airing must begin exactly where the current one ends, with no gap or overlap.
        assertEquals(current.start + current.runtime, next.start);
        assertEquals(TVProgramAiring.Dayparting.PrimeTime, binder.getAiringsTonight().get(tf1).dayparting);
        assertEquals("Le Dernier Train", binder.getAiringsTonight().get(tf1).title);
        assertEquals("Sept à huit", binder.getAiringsLateNight().get(tf1).title);
        assertEquals(6, binder.getAiringsNow().size());
        assertFalse(binder.getAll48TTTAirings().isEmpty());
        // Each airing in the 48-hour list must be an editorial pick or rated two or three stars.
        for (TVProgramAiring airing : binder.getAll48TTTAirings()) {
            assertTrue(airing.isEditorialPick || airing.editorialRating == TVProgramAiring.EditorialRating.TwoStars
                    || airing.editorialRating == TVProgramAiring.EditorialRating.ThreeStars);
        }
        assertFalse(binder.getAllLast24TTTAirings().isEmpty());
        Map<TVProgramAiring, Integer> buzz = binder.getNowBuzz();
        // Buzz is keyed by the airing objects the binder returns for now, so the lookup goes
        // through getAiringsNow for channel 13.
        assertEquals(Integer.valueOf(3100), buzz.get(binder.getAiringsNow().get(lineup.channelForId(13))));
    }

    @Test
    public void channelDayAndProgramDetails() throws Exception {
        TVChannel tf1 = TVChannelLineup.activeInstance().channelForId(1);
        // Times are in seconds: the day three days from today runs from dayStart to dayStart +
        // 86399, one second short of the next midnight.
        long dayStart = TimeHelper.startOfDay(TimeHelper.now()) + 3 * 86400L;
        List<TVProgramAiring> day = result(cb -> TVProgramAiring.airingsForChannel(tf1, dayStart, dayStart + 86399, cb::accept));
        assertEquals(9, day.size());
        TVProgramAiring prime = null;
        for (TVProgramAiring airing : day) {
            if (airing.programId == 1008) {
                prime = airing;
            }
        }
        // The airing with program id 1008 must start at 21:00 local time, that is dayStart +
        // 75600.
        assertEquals(dayStart + 21 * 3600L, prime.start);
        // Copied to a final variable so the lambda on the next line can capture it.
        final TVProgramAiring airing = prime;
        TVProgram program = result(cb -> airing.program(cb::accept));
        assertEquals("Le Dernier Train", program.title);
        assertTrue(program.summary.startsWith("Un inspecteur"));
        assertEquals("Jean Dupont", program.credits.get("actors").get(0).name);
        assertEquals("Paul Lefèvre", program.credits.get("directors").get(0).name);
        assertEquals(3, program.artworks.size());
        Map<TVChannel, List<TVProgramAiring>> others = result(cb -> program.airingsForChannelLineup(TVChannelLineup.activeInstance(), cb::accept));
        // Airings of the same program across the lineup: at least seven on TF1, the first of them
        // with the same title.
        assertTrue(others.get(tf1).size() >= 7);
        assertEquals("Le Dernier Train", others.get(tf1).get(0).title);
    }

    @Test
    public void search() throws Exception {
        // A lower-case query must still find the channel named "France 2", so channel matching
        // ignores case.
        TVSearch.Result found = result(cb -> TVSearch.results("france 2", TVChannelLineup.activeInstance(), cb::accept));
        assertEquals(1, found.channels.size());
        assertEquals("France 2", found.channels.get(0).name);
        TVSearch.Result byTitle = result(cb -> TVSearch.results("Enquêtes", TVChannelLineup.activeInstance(), cb::accept));
        assertEquals(1, byTitle.series.size());
        assertEquals(501, byTitle.series.get(0).id);
        assertEquals(6, byTitle.airings.size());
        // Airings found by title must come back in order of start time, ties allowed.
        for (int i = 1; i < byTitle.airings.size(); i++) {
            assertTrue(byTitle.airings.get(i - 1).start <= byTitle.airings.get(i).start);
        }
        // A hash in the text is searched for, not taken as the end of the address.
        assertEquals(0, ((TVSearch.Result) result(cb -> TVSearch.results("#France 2", TVChannelLineup.activeInstance(), cb::accept))).channels.size());
    }

    @Test
    public void seriesSeasonsAndEpisodes() throws Exception {
        // The first series in the list is the one the title and season assertions below expect.
        List<TVSeries> all = result(cb -> TVSeries.availableTVSeries(cb::accept));
        assertEquals(2, all.size());
        TVSeries series = all.get(0);
        assertEquals("Les Enquêtes du Midi", series.title);
        assertEquals(Arrays.asList(1, 2), series.seasonIDs);
        assertEquals(2, ((List<?>) result(cb -> series.artworks(cb::accept))).size());
        assertEquals(1, ((List<?>) result(cb -> series.videos(cb::accept))).size());
        TVSeason season = result(cb -> series.season(1, cb::accept));
        assertEquals(2, season.episodes.size());
        assertEquals("Le port", season.episodes.get(1).subtitle);
        // A season the series does not have arrives as a null through the callback, not as a
        // missing callback.
        assertNull(result(cb -> series.season(7, cb::accept)));
        List<TVSeriesAiring> airings = result(cb -> series.airings(TVChannelLineup.activeInstance(), cb::accept));
        assertEquals(14, airings.size());
        // The season's airings grouped by channel: two channels carry them.
        Map<TVChannel, List<TVProgramAiring>> episodeAirings = result(cb -> season.airings(TVChannelLineup.activeInstance(), cb::accept));
        assertEquals(2, episodeAirings.size());
    }

    @Test
    public void newsAndSavedCopy() throws Exception {
        List<TVNews> news = result(cb -> TVNews.news(cb::accept));
        assertEquals(3, news.size());
        assertEquals("Nouvelle saison pour Les Enquêtes du Midi", news.get(0).getTitle());
        assertEquals(sServer.url() + "/img/news1.jpg", news.get(0).getEnclosureImg());
        // Polls every 50 ms for up to 5 seconds until the three items have been saved, so the
        // saved copy exists before the network is cut.
        long deadline = System.currentTimeMillis() + 5000;
        while (TVNews.getSavedNews().size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Port 1 on the local host is expected to refuse the connection, making the next call fail
        // while the saved copy is read.
        TVHttpClient.API_HOST = "http://127.0.0.1:1";
        // A failed fetch hands null to its callback.
        assertNull(result(cb -> TVNews.news(cb::accept)));
        List<TVNews> saved = TVNews.getSavedNews();
        assertEquals(3, saved.size());
        assertEquals("Top Chef bat un record d'audience", saved.get(1).getTitle());
        // A saved news without a video has none once reloaded.
        assertEquals("", saved.get(1).getEnclosureVid());
    }

    @Test
    public void dayStartsAtLocalMidnightInSummerTime() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The default zone is JVM-wide, so the previous one is kept and restored in finally for
        // the tests that run later.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Paris"));
        try {
            // 2025-07-01 12:00 in Paris (10:00 UTC) starts at 00:00 in Paris, 22:00 UTC the day before.
            assertEquals(1751320800L, TimeHelper.startOfDay(1751364000L));
            // Tonight starts at 21:05 local time: 1751320800 + 75600 + 300 = 1751396700.
            assertEquals(1751320800L + 21 * 3600 + 300, TimeHelper.tonightForTime(1751364000L));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void catchUpZappingsAudiencesAndBuzz() throws Exception {
        List<TVZapping> zappings = result(cb -> TVZapping.zappings(cb::accept));
        assertEquals(3, zappings.size());
        assertEquals(sServer.url() + "/video/zapping.mp4", zappings.get(0).videoURL.toString());
        // Thumbnails are keyed by their size as a width x height string.
        assertNotNull(zappings.get(0).thumbnails.get("256x144"));
        TVChannelLineup lineup = TVChannelLineup.activeInstance();
        Map<TVProgramAiring, Double> audiences = result(cb -> TVProgramAiringExtended.lastPrimeAudience(lineup, cb::accept));
        // The last prime-time audiences: five airings, each of them in the PrimeTime daypart.
        assertEquals(5, audiences.size());
        for (Map.Entry<TVProgramAiring, Double> entry : audiences.entrySet()) {
            assertEquals(TVProgramAiring.Dayparting.PrimeTime, entry.getKey().dayparting);
        }
        Map<TVProgramAiring, Integer> buzz = result(cb -> TVProgramAiringExtended.last24HBuzz(lineup, cb::accept));
        assertEquals(4, buzz.size());
        // Holds the 3100 also seen as channel 13's now buzz in dataServiceRefreshThroughBinder.
        assertTrue(buzz.containsValue(3100));
    }

    @Test
    public void configFlags() {
        // These flags hold the values the app reads from its configuration: search, LG remote and
        // Cast on, Spideo and TDF fingerprint off.
        TVAppConfig config = TVAppConfig.getInstance();
        assertTrue(config.hasSearchEnabled());
        assertTrue(config.isLGRemoteActive());
        assertTrue(config.isCastActive());
        assertFalse(config.isSpideoActive());
        assertFalse(config.isTDFFingerprintActive());
    }

    @Test
    public void favorites() {
        android.content.Context context = FransatApplication.getAppContext();
        // refreshFavorite toggles a channel id: the first call for an id adds it, a second call
        // for the same id removes it.
        FavoritesHelper.refreshFavorite(context, "2");
        FavoritesHelper.refreshFavorite(context, "13");
        FavoritesHelper.enableFavorites(context);
        assertTrue(FavoritesHelper.isFavoritesEnabled(context));
        // Ids keep the order in which they were added.
        assertEquals(Arrays.asList("2", "13"), FavoritesHelper.getFavoritesIDs(context));
        assertEquals(2, FavoritesHelper.getFavoritesChannelsSizeForActualBouquet(context));
        // Removing both ids again also turns favorites off and leaves the list empty.
        FavoritesHelper.refreshFavorite(context, "2");
        FavoritesHelper.refreshFavorite(context, "13");
        assertFalse(FavoritesHelper.isFavoritesEnabled(context));
        assertTrue(FavoritesHelper.getFavoritesIDs(context).isEmpty());
    }
}
